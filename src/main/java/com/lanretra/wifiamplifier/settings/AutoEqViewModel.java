/*
 * Turns microphone blocks into dB spectra for an automatic EQ measurement. Each block is
 * resampled, windowed and transformed, peak-held while collecting, and spread over a 1000-point
 * log-frequency curve from 20 to 200 Hz. Redraws go out on progressSubject as a pair of a curve
 * index and the array to draw. In the near-field and far-field states the averaged curve is also
 * copied into the matching stored curve. The package-private state and collecting fields decide
 * what each block updates.
 */
package com.lanretra.wifiamplifier.settings;

import android.arch.lifecycle.ViewModel;
import android.support.v4.util.Pair;

import io.reactivex.subjects.PublishSubject;

import com.lanretra.wifiamplifier.audio.Fft;
import com.lanretra.wifiamplifier.audio.SampleListener;

import java.util.Arrays;

public class AutoEqViewModel extends ViewModel {
    /**
     * Scratch fields the listener overwrites on every block.
     */
    double samples[], imaginary[], binHz;
    float pcm[];
    int bin;
    float blendValue;
    int binSpan;

    /**
     * Observable Subjects
     */
    private final PublishSubject<Pair<Integer,float[]>> progressSubject = PublishSubject.create();
    final PublishSubject<String> statusSubject = PublishSubject.create();
    final PublishSubject<Pair<Boolean,String>> labelSubject = PublishSubject.create();
    final PublishSubject<LegacyEqState> stateSubject = PublishSubject.create();
    final PublishSubject<Boolean> runningSubject = PublishSubject.create();
    final PublishSubject<Pair<Integer,Boolean>> checkSubject = PublishSubject.create();

    private int floorDb = -80;

    // Curve data
    private final float[] result = new float[1000];
    private final int[] bandFrequencies = {20, 21, 23, 25, 26, 28, 30, 32, 35, 37, 40, 43, 46, 49, 53, 57, 61, 65, 70, 75, 80, 86, 92, 98, 106, 113, 121, 130, 139, 149, 160, 171, 184, 197};
    int fftSize = 1024;
    Fft fft = new Fft(fftSize);
    float[] magnitudesDb = new float[1000];

    /**
     * Log-frequency copy of accumulated for the current pass. Emitted pairs carry this array
     * itself, while the stored curves get copies.
     */
    float[] averagedCurve = new float[1000];
    float[] accumulated = new float[1000 * 4];
    {
        // The peak hold starts at the floor, so levels below 0 dB are kept.
        Arrays.fill(accumulated, floorDb);
    }
    double[] window = null;
    boolean collecting = false;
    LegacyEqState state = LegacyEqState.NOT_RUNNING;
    LegacyEqState lastState = LegacyEqState.NOT_RUNNING;
    int crossover = 40;

    int phaseStep = 19;

    float[] satelliteCurve = new float[1000];
    float[] subCurve = new float[1000];
    float[] farFieldCurve = new float[1000];
    float[] blendedCurve = new float[1000];

    private boolean animating = false;
    private boolean paused  = false;
    private boolean aborting = false;
    private boolean autoStep = false;

    SampleListener sampleListener = input -> {
        pcm = input;
        // Step of 8000 / 1024 = 7.8125 samples per output point, so a block needs at least 7994
        // samples.
        binHz = 8000.0 / fftSize;
        samples = new double[fftSize];
        for (double i = 0; i < samples.length; i++) {
            int b1 = (int) (binHz * i);
            double bw = binHz * i - b1;
            double r1 = pcm[b1] / 32768.0;
            double r2 = pcm[b1 + 1] / 32768.0;
            samples[(int) i] = r1 * (1 - bw) + r2 * bw;
        }
        if (window == null) {
            window = fft.getWindow();
        }
        samples = multiplyElementwise(samples, window);
        imaginary = new double[fftSize];
        for (int i = 0; i < fftSize; i++) {
            imaginary[i] = 0;
        }
        magnitudesDb = new float[fftSize / 2];
        fft.transform(samples, imaginary);
        for (int i = 0; i < fftSize / 2; i++) {
            // dB relative to fftSize / 2 = 512; zero magnitude gives negative infinity, which the
            // floor clamp turns into -80 on the drawn curve.
            magnitudesDb[i] = (float) (Math.log10(Math.sqrt(Math.pow(samples[i], 2) + Math.pow(imaginary[i], 2)) / ((float) fftSize / 2)) * 20.0);
            if ((collecting)) {
                accumulated[i] = Math.max(accumulated[i], magnitudesDb[i]);
            }
        }
        for (int i = 20; i <= 200; i++) {
            // perform cubic interpolation in dB for 1000 frequency points
            bin = binIndexOf(i);
            // Anchor at binIndexOf(i): 20 Hz is point 0 and 200 Hz is point 999, with the points
            // between filled by cubic interpolation from bins i - 1 to i + 2.
            result[bin] = Math.max(floorDb, magnitudesDb[i]);
            if (collecting) {
                averagedCurve[bin] = accumulated[i];
            }
            binSpan = binIndexOf(i + 1) - bin;
            for (int j = bin + 1; j < bin + binSpan && j < 1000; j++) {
                // interpolate cubically in dB between data points
                blendValue = cubicInterpolate(magnitudesDb[i - 1], magnitudesDb[i], magnitudesDb[i + 1], magnitudesDb[i + 2], (float) (j - bin) / (float) binSpan);
                result[j] = Math.max(floorDb, blendValue);
                blendValue = cubicInterpolate(accumulated[i - 1], accumulated[i], accumulated[i + 1], accumulated[i + 2], (float) (j - bin) / (float) binSpan);
                if (collecting) {
                    averagedCurve[j] = Math.max(floorDb, blendValue);
                }
            }
        }
        if (collecting && !animating) {
            // Index 2 carries satellite, 1 sub and 3 both far-field passes. Each stored curve is
            // replaced by a fresh copy, so later blocks don't change it; the phase pass stores
            // nothing.
            switch (state) {
                case SATELLITE_NF:
                    progressSubject.onNext(Pair.create(2, averagedCurve));
                    this.satelliteCurve = Arrays.copyOf(averagedCurve,averagedCurve.length);
                    break;
                case SUB_NF:
                    progressSubject.onNext(Pair.create(1, averagedCurve));
                    this.subCurve = Arrays.copyOf(averagedCurve,averagedCurve.length);
                    break;
                case FF_PHASE_ADJUSTMENT:
                    progressSubject.onNext(Pair.create(3, averagedCurve));
                    break;
                case FF:
                    progressSubject.onNext(Pair.create(3, averagedCurve));
                    this.farFieldCurve = Arrays.copyOf(averagedCurve,averagedCurve.length);
                    break;
            }
        }
        // Redraw the live curve
        if (!animating) {
            // Index 0 is the live result curve, sent only while no animation runs.
            progressSubject.onNext(Pair.create(0, result));
        }
    };

    /**
     * Steps of the measurement
     */
    public enum LegacyEqState {
        NOT_RUNNING,
        SATELLITE_NF,
        SUB_NF,
        FF,
        FF_PHASE_ADJUSTMENT,
        FINISHED_RUNNING
    }

    public double[] multiplyElementwise(double[] first, double[] second) {
        final double[] ret = new double[first.length];

        for (int i = 0; i < first.length; i++) {
            ret[i] = first[i] * second[i];
        }

        return ret;
    }

    // Get the curve index of a frequency on a logarithmic scale
    public int binIndexOf(int frequency) {
        // Maps 20 Hz to 0 and 200 Hz to 999 on a log10 scale, rounding up; 40 Hz gives 301.
        return (int) Math.ceil((Math.log10((double) frequency / (double) 20) * 999.0));
    }

    /**
     * Smoothly transitions between curve points
     */
    public float cubicInterpolate(float y0, float y1, float y2, float y3, float mu /* in % of range */) {
        // save repeated calculations into variables
        float p = mu * mu;
        // Gives y1 at mu = 0 and y2 at mu = 1, with y0 and y3 shaping the curve between.
        float a = (y3 - y2) - y0 + y1;
        return (a * mu * p) + ((y0 - y1 - a) * p) + ((y2 - y0) * mu) + y1;
    }
}
