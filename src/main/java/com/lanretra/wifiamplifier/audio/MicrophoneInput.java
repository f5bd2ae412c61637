package com.lanretra.wifiamplifier.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/***********************************************************************************************************************
 * MicrophoneInput - listen to the microphone and this class receives the audio in chunks.
 *
 * This Class is used to capture the microphone data, and filter out what lies above 500 Hz by utilizing an IIR Filter.
 * The captured samples are sent out in mini "chunks".
 */

public class MicrophoneInput implements Runnable {

  /**
   * Also sets the buffer lengths: 8000 samples hold one second of history, and 8000/20 = 400
   * samples per read is 50 ms. The filter assumes the same rate via sampleRateHz.
   */
  int sampleRate = 8000;      // Hz
  int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;   // microphone audio source tuned for voice recognition

  final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
  final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

  AudioRecord recorder;
  private Thread thread;
  int readCount;

  int samplesFilled = 0;
  int writePos = 0;
  private volatile boolean running;
  boolean ready = false;

  // buffer definitions
  short[] inputShorts = new short[sampleRate];     // Input Audio Shorts collected via Microphone
  float[] inputFloats = new float[sampleRate];
  short[] historyShorts = new short[sampleRate];   // Input Audio Shorts collected via Microphone
  float[] historyFloats = new float[sampleRate];

  // Recorder buffers
  int bufferSize = computeBufferSize(sampleRate, channelConfig, audioFormat);   // Buffer size for the Recorder
  short[] readBuffer = new short[sampleRate/20];                    // the size of the buffer to read audio from
  float[] filteredBuffer = new float[sampleRate/20];                // filtered buffer will be the same size of read buffer
  short[] outputShorts = new short[inputShorts.length];             // Output Audio Shorts sent to the "listener"
  float[] outputFloats = new float[inputShorts.length];

  private final SampleListener listener;

  /*
   * Low pass IIR second order filter at 500 Hz
   * audio sample rate in Hertz
   * cutoff frequency in Hertz
   * dimensionless unit Q factor
   * filter coefficient variable intermediate
   */
  final double cutoffHz = 500.0;
  final double sampleRateHz = 8000.0;
  /**
   * omega = 2π·500/8000 = π/8 ≈ 0.393 rad. With Q ≈ 0.707, alpha ≈ 0.383/1.414 ≈ 0.271.
   */
  final double omega = 2.0 * Math.PI * (cutoffHz / sampleRateHz);
  final double qFactor = 1.0 / Math.sqrt(2.0);
  final double alpha = Math.sin(omega) / (2.0 * qFactor);

  final double b0 = (1.0 - Math.cos(omega)) / 2.0;
  final double b1 = 1.0 - Math.cos(omega);
  final double b2 = (1.0 - Math.cos(omega)) / 2.0;
  final double a0 = 1.0 + alpha;
  final double a1 = -2.0 * Math.cos(omega);
  final double a2 = 1.0 - alpha;

  final float[] scratch = new float[sampleRate];
  /**
   * The coefficients are divided by a0 (about 1.271), so the difference equation in filter needs
   * no division.
   */
  final float normB0 = (float) (b0 / a0);             // normalized filter coefficient variables
  final float normB1 = (float) (b1 / a0);
  final float normB2 = (float) (b2 / a0);
  final float normA1 = (float) (a1 / a0);
  final float normA2 = (float) (a2 / a0);

  // 2 point "history" variables
  short x1 = 0;                     // input data n-1
  short x2 = 0;                     // input data n-2
  float y1 = 0;                     // output data n-1
  float y2 = 0;                     // output data n-2

  public MicrophoneInput(SampleListener listener) {
    this.listener = listener;
  }

  public void start() {
    // Create recording thread
    if (!running) {
      // running is set before the thread starts, so a second start() does not spawn another
      // thread.
      running = true;
      thread = new Thread(this);
      thread.start();
    }
  }

  public void stop() {
    try {
      // wait for thread to end
      if (running) {
        running = false;
        // Waits until run() leaves its loop and has stopped and released the recorder.
        thread.join();
      }
    } catch (InterruptedException x) {
      Log.v("MicrophoneInput","InterruptedException.", x);
    }
  }

  @Override
  public void run() {
    try {
      this.recorder = new AudioRecord(audioSource ,sampleRate, channelConfig, audioFormat, bufferSize);

      // start recording
      this.recorder.startRecording();

      while (running) {
        // read a 50ms chunk of samples
         readCount = recorder.read(readBuffer, 0, readBuffer.length);

         // use a low pass filter to filter out what lies above 500 Hz
            for (int i = 0; i < readBuffer.length; i++) {
            filteredBuffer[i] = filter((readBuffer[i]));
            }

            // slide the history left by one chunk, then append the new chunk at the end
            System.arraycopy(inputFloats, filteredBuffer.length, outputFloats, 0, inputFloats.length - filteredBuffer.length);
            System.arraycopy(filteredBuffer, 0, outputFloats, outputFloats.length - filteredBuffer.length, filteredBuffer.length);
            inputFloats = outputFloats; // scrolling history

            // Listeners fire only once more than 8000 samples have been counted. That is the 21st
            // chunk (8400), and from then on every chunk.
            samplesFilled = samplesFilled + readCount;

            // Buffer is constantly filling with data ("buffer just slides")
            if (samplesFilled > inputShorts.length) {
              // if inputFloats is full, notify listeners
              listener.onSamples(inputFloats);
            }

      }
      recorder.stop();
      recorder.release();
    } catch (Throwable x) {
      Log.v("MicrophoneInput","Error reading audio", x);
      // The microphone is let go, and start() may try again.
      running = false;
      if (recorder != null) recorder.release();
    }
  }

  // IIR Direct Form I Filter Implementation
  public float filter(short xNew) {

    // x1, x2, y1 and y2 persist across calls, so filtering stays continuous over chunk boundaries
    // and is never reset by stop().
    float yNew =  normB0 * xNew + normB1 * x1 + normB2 * x2 - normA1 * y1 - normA2 * y2;

    // shift the input and output signal history values
    x2 = x1;
    y2 = y1;
    x1 = xNew;
    y1 = yNew;

    return yNew;
  }

  // computeBufferSize - Computes the buffer size for AudioRecord, at least the minimum the device requires.
  private int computeBufferSize(int sampleRate, int channelConfig, int audioFormat) {

    int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

    // getMinBufferSize gives bytes, and a negative error code falls through to 8000. With 16-bit
    // mono, 8000 bytes is 4000 samples, or half a second.
    if (minBufferSize >= sampleRate) {
      return minBufferSize;
    }
    else {
      return sampleRate;
    }
  }
}
