/*
 * Runs a guided automatic EQ measurement. Each microphone block becomes a dB spectrum, which is
 * peak-held while the amplifier's test generator plays and is written into one of several
 * 1000-point log-frequency curves chosen by the current EqState. Button presses call advanceStep,
 * which moves the state machine and switches the amplifier channel. Device events subscribed in
 * start() report generator progress, loudness and EQ band gains, and onDeviceEvent turns those
 * into presets sent back to the device and into curve animations. Each redraw goes out on
 * progressSubject as an index into getCurves(), and the sample listener, animateCurve and the
 * event handler share the curve arrays and the collecting and animating flags.
 */
package com.lanretra.wifiamplifier.settings;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.arch.lifecycle.ViewModel;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import com.lanretra.wifiamplifier.audio.Fft;
import com.lanretra.wifiamplifier.audio.MicrophoneInput;
import com.lanretra.wifiamplifier.audio.SampleListener;
import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.device.DeviceState;

import java.util.Arrays;

/**
 * View model of the automatic EQ measurement.
 */

public class AutoEq2ViewModel extends ViewModel {
    /**
     * Observable Subjects
     */

    private final PublishSubject<Integer> progressSubject = PublishSubject.create();
    private final PublishSubject<String> statusSubject = PublishSubject.create();
    private final PublishSubject<Pair<Boolean,String>> labelSubject = PublishSubject.create();
    private final PublishSubject<EqState> stateSubject = PublishSubject.create();
    private final PublishSubject<Boolean> runningSubject = PublishSubject.create();
    private final PublishSubject<boolean[]> stepsSubject = PublishSubject.create();

    /**
     * Replaced by each beginCapture call and stopped when the stream returned by that call ends.
     */
    private MicrophoneInput capture;
    private CompositeDisposable subscription;

    private DeviceController device;

    /**
     * Lowest level in dB that drawn curves are clamped to, and the value the peak-hold and
     * averaged arrays are refilled with before a pass.
     */
    private int floorDb = -80;

    // Curve data
    private final float[] result = new float[1000];
    /**
     * Band frequencies in Hz, 34 of them. bandGains[i] is read at bandFrequencies[i], and the
     * gains the device returns are placed on the curve in the same order.
     */
    private final int[] bandFrequencies = {20, 21, 23, 25, 26, 28, 30, 32, 35, 37, 40, 43, 46, 49, 53, 57, 61, 65, 70, 75, 80, 86, 92, 98, 106, 113, 121, 130, 139, 149, 160, 171, 184, 197};
    /**
     * 1024 samples per block give 512 magnitude bins and set the resampling step binHz.
     */
    int fftSize = 1024;
    Fft fft = new Fft(fftSize);
    /**
     * Latest block's levels in dB per FFT bin; the listener replaces it with a new fftSize / 2
     * array on every block.
     */
    float[] magnitudesDb = new float[1000];

    /**
     * Log-frequency copy of accumulated for the current pass, which the listener then copies into
     * the curve chosen by state.
     */
    float[] averagedDb = new float[1000];
    /**
     * Peak-hold per FFT bin while collecting. Only the first fftSize / 2 entries are written, and
     * GENERATOR_PLAYING refills it with floorDb before each pass.
     */
    float[] accumulated = new float[1000 * 4];
    double[] samples;
    double[] window = null;
    double[] imaginary;
    float[] pcm;
    int bin;
    float blendValue;
    int binSpan;
    double binHz;

    /**
     * Set true by GENERATOR_PLAYING and false by GENERATOR_OFF or GENERATOR_DONE_PLAYING; it gates
     * the peak-hold and every per-state curve write.
     */
    boolean collecting = false;
    EqState state = EqState.NOT_RUNNING;
    EqState lastState = EqState.NOT_RUNNING;
    /**
     * Crossover in Hz, sent to the device by applyCrossover and used to pick the seven bands
     * around it for the phase preset.
     */
    int crossover = 40;

    /**
     * Remaining phase-adjustment passes, counted down from 19. The angle shown is (19 - phaseStep)
     * * 10, so 19 gives 0° and 1 gives 180°.
     */
    int phaseStep = 19;

    /**
     * Curves 1 to 5 of getCurves(): satellite near field, sub near field, the summed reference,
     * far field and the final blended response, each 1000 log-spaced points from 20 Hz to 200 Hz.
     */
    float[] satelliteCurve = new float[1000];
    float[] subCurve = new float[1000];
    float[] phaseCurve = new float[1000];
    float[] farFieldCurve = new float[1000];
    float[] blendedCurve = new float[1000];

    /**
     * While true, the sample listener still writes curves but emits no progress, so live redraws
     * don't interleave with animation frames.
     */
    private boolean animating = false;
    private boolean running  = false;
    /**
     * Set by abort and cleared by the first consumeAbortRequest call after it.
     */
    private boolean abortRequested = false;
    private boolean autoAdvance = false;

    /**
     * UI State that exposes the status of the UI.
     */
    String statusText = "PLACE PHONE NEAR THE SPEAKER";
    boolean buttonEnabled = true;
    String buttonLabel = "GO";
    /**
     * Seven step flags for the UI. Entry 0 starts true and reset never clears it; advanceStep and
     * onDeviceEvent set and clear the rest.
     */
    boolean[] stepsDone = {true,false,false,false,false,false,false};

    // MICROPHONE INPUT
    SampleListener sampleListener = input -> {
        pcm = input;
        // Step through pcm per output sample is 8000 / 1024 = 7.8125. The last sample reads
        // pcm[7993], so a block needs at least 7994 samples.
        binHz = 8000.0 / fftSize;
        samples = new double[fftSize];
        for (double i = 0; i < samples.length; i++) {
            // Linear interpolation between neighbouring input samples. For i = 3 the position is
            // 23.4375, so b1 = 23 and bw = 0.4375. Dividing by 32768 maps 16-bit full scale into
            // -1 to 1.
            int b1 = (int) (binHz * i);
            double bw = binHz * i - b1;
            double r1 = pcm[b1] / 32768.0;
            double r2 = pcm[b1 + 1] / 32768.0;
            samples[(int) i] = r1 * (1 - bw) + r2 * bw;
        }
        // The window is fetched on the first block and reused for every later one.
        if (window == null) {
            window = fft.getWindow();
        }
        samples = multiplyElementwise(samples, window);
        // The imaginary part starts at zero because the input is real; after transform the code
        // reads the spectrum from samples and imaginary.
        imaginary = new double[fftSize];
        for (int i = 0; i < fftSize; i++) {
            imaginary[i] = 0;
        }
        magnitudesDb = new float[fftSize / 2];
        fft.transform(samples, imaginary);
        for (int i = 0; i < fftSize / 2; i++) {
            // Magnitude is normalised by fftSize / 2 = 512 and converted to dB. A zero magnitude
            // gives negative infinity, which the later Math.max with floorDb turns into -80 on the
            // drawn curve.
            magnitudesDb[i] = (float) (Math.log10(Math.sqrt(Math.pow(samples[i], 2) + Math.pow(imaginary[i], 2)) / ((float) fftSize / 2)) * 20.0);
            if ((collecting)) {
                // Each bin keeps its highest level since GENERATOR_PLAYING refilled accumulated
                // with floorDb.
                accumulated[i] = Math.max(accumulated[i], magnitudesDb[i]);
            }
        }

        // i picks FFT bin i and is also passed to binIndexOf as a frequency. The interpolation
        // reads i - 1 to i + 2, so bins 19 to 202, all within the 512 bins.
        for (int i = 20; i <= 200; i++) {
            // perform cubic interpolation in dB for 1000 frequency points
            bin = binIndexOf(i);
            // Anchor point: binIndexOf(20) = 0, binIndexOf(21) = 22 and binIndexOf(200) = 999, so
            // each i lands on one point and the points between anchors are filled below.
            result[bin] = Math.max(floorDb, magnitudesDb[i]);
            if (collecting) {
                // The anchor takes the peak-hold value directly, without the floor clamp applied
                // to interpolated points.
                averagedDb[bin] = accumulated[i];
                // State decides which stored curve this pass overwrites; FF and
                // FF_PHASE_ADJUSTMENT both write farFieldCurve.
                switch (state) {
                    case SATELLITE_NF:
                        satelliteCurve[bin] = averagedDb[bin];
                        break;
                    case SUB_NF:
                        subCurve[bin] = averagedDb[bin];
                        break;
                    case FF:
                    case FF_PHASE_ADJUSTMENT:
                        farFieldCurve[bin] = averagedDb[bin];
                        break;
                    default:
                        break;
                }
            }
            // Points up to the next anchor. For i = 20 this is 22 - 0 = 22; for i = 200 the next
            // anchor is past 999, and the j < 1000 guard stops the writes.
            binSpan = binIndexOf(i + 1) - bin;
            for (int j = bin + 1; j < bin + binSpan && j < 1000; j++) {
                // interpolate cubically in dB between data points
                blendValue = cubicInterpolate(magnitudesDb[i - 1], magnitudesDb[i], magnitudesDb[i + 1], magnitudesDb[i + 2], (float) (j - bin) / (float) binSpan);
                result[j] = Math.max(floorDb, blendValue);
                // Computed for every point but stored only while collecting.
                blendValue = cubicInterpolate(accumulated[i - 1], accumulated[i], accumulated[i + 1], accumulated[i + 2], (float) (j - bin) / (float) binSpan);
                if (collecting) {
                    averagedDb[j] = Math.max(floorDb, blendValue);
                    switch (state) {
                        case SATELLITE_NF:
                            satelliteCurve[j] = averagedDb[j];
                            break;
                        case SUB_NF:
                            subCurve[j] = averagedDb[j];
                            break;
                        case FF:
                        case FF_PHASE_ADJUSTMENT:
                            farFieldCurve[j] = averagedDb[j];
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Redraw the curve of the current measurement
        if (collecting && !animating) {
            // Values are indexes into getCurves(): 1 satellite, 2 sub and 4 far field. The phase
            // pass also signals 4 because it writes farFieldCurve.
            switch (state) {
                case SATELLITE_NF:
                    progressSubject.onNext(1);
                    break;
                case SUB_NF:
                    progressSubject.onNext(2);
                    break;
                case FF_PHASE_ADJUSTMENT:
                    progressSubject.onNext(4);
                    break;
                case FF:
                    progressSubject.onNext(4);
                    break;
            }
        }
        // Redraw the live curve
        if (!animating) {
            // Index 0 is the live result curve.
            progressSubject.onNext(0);
        }
    };

    public void setController(DeviceController device) {
        // start, stop, abort and the step methods all call the controller directly, so it must be
        // set before any of them.
        this.device = device;
    }

    public Observable<String> observeStatusText() {
        // hide() keeps subscribers from pushing values. PublishSubjects give late subscribers only
        // later values, so the getters supply the current ones.
        return statusSubject.hide();
    }

    public Observable<Pair<Boolean, String>> observeLabel() {return labelSubject.hide();}

    public Observable<EqState> observeState() {
        return stateSubject.hide();
    }

    public Observable<Boolean> observeRunning() {
        return runningSubject.hide();
    }

    public Observable<boolean[]> observeSteps() {
        return stepsSubject.hide();
    }

    /**
     * Getters
     */
    public float[][] getCurves() {
        // Returns the arrays themselves, not copies, in the order the progress indexes use: 0
        // live, 1 satellite, 2 sub, 3 phase, 4 far field, 5 blended.
        return new float[][]{result, satelliteCurve, subCurve, phaseCurve, farFieldCurve, blendedCurve};
    }

    public String getStatusText() {
        return statusText;
    }

    public Pair<Boolean, String> getButtonState() {
        return Pair.create(buttonEnabled, buttonLabel);
    }

    public EqState getState() {
        return state;
    }

    public boolean[] getSteps() {
        // The shared array itself, so the caller sees later changes.
        return stepsDone;
    }

    /**
     * Lifecycle Events
     */
    public void start() {
        // A fresh CompositeDisposable on each start lets start after stop subscribe again; device
        // events are handled on the main thread.
        subscription = new CompositeDisposable();
        subscription.add(device.observeNamedStates().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onDeviceEvent));
    }

    public void stop() {
        // Disposes the device subscription; an unfinished run is aborted, which also resets the
        // device.
        subscription.clear();
        if (running) {
            abort();
        }
    }

    /**
     * Logic
     */

    // Audio input
    public Observable<Integer> beginCapture() {
        // Start the microphone listener
        capture = new MicrophoneInput(sampleListener);
        capture.start();
        // The microphone starts before anyone subscribes; doFinally stops it when the returned
        // stream is disposed or ends.
        return progressSubject.hide().doFinally(() -> capture.stop());
    }

    public void applyCrossover() {
        // Sends the crossover in Hz to the device; advanceStep calls this when a run begins.
        device.setEqBand(crossover);
    }

    /**
     * Commands to the amplifier
     */
    public void resetGenerator() {
        device.resetEqualizer();
    }

    public void setChannel(int channel) {
        // The channel is passed to device.setAutoStandby. advanceStep uses 1 for the satellite
        // pass, 0 for sub, 2 for phase adjustment and 3 for far field.
        device.setAutoStandby(channel);
    }

    /**
     * Auto crossover setting
     */
    public void setCrossover(int crossover) {
        this.crossover = crossover;
    }

    public int getCrossover() {
        return crossover;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public boolean isAutoAdvance() {
        return autoAdvance;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean consumeAbortRequest() {
        // Read-and-clear: returns true once after each abort, then false until the next abort.
        if (abortRequested) {
            abortRequested = false;
            return true;
        }
        return false;
    }

    /**
     * State Machine actions
     */
    public void abort() {
        Log.d("AutoEq2ViewModel", "abortEq");
        abortRequested = true;
        reset();
        // After the local state is cleared, the device equalizer and EQ band are reset too.
        resetGenerator();
        device.resetEqBand();
    }

    public void reset() {
        running = false;
        state = EqState.NOT_RUNNING;
        runningSubject.onNext(running);

        buttonEnabled = true;
        buttonLabel = "GO";
        labelSubject.onNext(Pair.create(buttonEnabled, buttonLabel));

        statusText = "PLACE PHONE NEAR THE SPEAKER";
        statusSubject.onNext(statusText);

        stateSubject.onNext(state);

        // averagedDb returns to the floor, while the displayed curves return to 0 dB.
        Arrays.fill(averagedDb, floorDb);
        for (int i = 0; i < satelliteCurve.length; i++) {
            satelliteCurve[i] = 0f;
            subCurve[i] = 0f;
            phaseCurve[i] = 0f;
            farFieldCurve[i] = 0f;
            blendedCurve[i] = 0f;
        }
        // Trigger redraw of all curves
        progressSubject.onNext(1);
        progressSubject.onNext(2);
        progressSubject.onNext(3);
        progressSubject.onNext(4);
        progressSubject.onNext(5);
        // Reset steps
        for (int i = 1; i < stepsDone.length; i++) {
            // The loop starts at 1, so step 0 stays done.
            stepsDone[i] = false;
        }
        stepsSubject.onNext(stepsDone);

        // The next run's phase adjustment starts again at 0°.
        phaseStep = 19;
    }

    /**
     * A step forward in EQ process
     */
    public void advanceStep() {
        // Each step starts its pass with averagedDb back at the floor.
        Arrays.fill(averagedDb, floorDb);
        switch (state) {
            // Begin EQ
            case NOT_RUNNING:
                // A run begins by applying the crossover and selecting channel 1 before the first
                // generator pass.
                running = true;
                state = EqState.SATELLITE_NF;
                runningSubject.onNext(running);
                statusText = "MEASURING SPEAKER NEAR FIELD";
                statusSubject.onNext(statusText);
                // The button stays disabled until a device event reports the pass done.
                buttonEnabled = false;
                buttonLabel = "GO";
                labelSubject.onNext(Pair.create(buttonEnabled, buttonLabel));

                Log.d("AutoEq2ViewModel", "CROSSOVER IS: "+getCrossover());
                applyCrossover();
                setChannel(1);
                stepsDone[1] = true;
                stepsSubject.onNext(stepsDone);
                break;
            // Speaker Near Field pass over
            case SATELLITE_NF:
                state = EqState.SUB_NF;
                statusText = "MEASURING SUB NEAR FIELD";
                statusSubject.onNext(statusText);
                buttonEnabled = false;
                buttonLabel = "GO";
                labelSubject.onNext(Pair.create(buttonEnabled, buttonLabel));
                setChannel(0);
                stepsDone[2] = true;
                stepsSubject.onNext(stepsDone);
                break;
            // Sub Near Field pass over
            case SUB_NF:
                // SUB_NF goes straight to phase adjustment; FF is only set by onDeviceEvent after
                // the last angle. phaseStep is 19 here, so the status reads 0°.
                state = EqState.FF_PHASE_ADJUSTMENT;
                stepsDone[4] = true;
                stepsSubject.onNext(stepsDone);
                statusText = "ADJUSTING PHASE AT ANGLE " + ((19-phaseStep)*10) + "°";
                statusSubject.onNext(statusText);
                buttonEnabled = false;
                buttonLabel = "GO";
                labelSubject.onNext(Pair.create(buttonEnabled, buttonLabel));
                setChannel(2);

                break;
            // Adjusting phase at an angle
            case FF_PHASE_ADJUSTMENT:
                // State stays FF_PHASE_ADJUSTMENT. onDeviceEvent calls this after each pass with
                // phaseStep already lowered, so 17 shows 20°.
                statusText = "ADJUSTING PHASE AT ANGLE " + ((19-phaseStep)*10) + "°";
                statusSubject.onNext(statusText);
                buttonEnabled = false;
                buttonLabel = "GO";
                labelSubject.onNext(Pair.create(buttonEnabled, buttonLabel));
                setChannel(2);

                break;
            // Far field pass over
            case FF:
                // The phase step flag is handed over to the far-field step.
                stepsDone[4] = false;
                stepsDone[5] = true;
                stepsSubject.onNext(stepsDone);
                stepsSubject.onNext(stepsDone);
                statusText = "MEASURING FAR FIELD";
                statusSubject.onNext(statusText);
                buttonEnabled = false;
                buttonLabel = "GO";
                labelSubject.onNext(Pair.create(buttonEnabled, buttonLabel));
                setChannel(3);
                break;
            case FINISHED_RUNNING:
                // A press after completion starts over from NOT_RUNNING.
                reset();
                break;
        }
    }

    public double[] multiplyElementwise(double[] first, double[] second) {
        // The result has first's length, and second must be at least that long.
        double[] ret = new double[first.length];
        for (int i = 0; i < first.length; i++) {
            ret[i] = first[i] * second[i];
        }
        return ret;
    }

    // Get the curve index of a frequency on a logarithmic scale
    public int binIndexOf(int frequency) {
        // Maps 20 Hz to 0 and 200 Hz to 999 on a log10 scale, rounding up: 40 Hz gives
        // ceil(0.30103 * 999) = ceil(300.73) = 301. Below 20 Hz gives negative indexes and above
        // 200 Hz gives indexes past 999.
        return (int) Math.ceil((Math.log10((double) frequency / (double) 20) * 999.0));
    }

    public void onDeviceEvent(Pair<String, DeviceState> event) {
        DeviceState data = event.second;
        // Event names other than the three handled below are ignored.
        switch (event.first) {
            // Sub loudness level received
            case "0042":
                // The loudness level is used only during SUB_NF, and this handler does not change
                // the state.
                if (state == EqState.SUB_NF) {
                    int gain = data.getLoudnessLevel();
                    float[] gainCurve = new float[1000];
                    float[] diff = new float[1000];
                    float[] perceivedGains = new float[1000];
                    final float animDuration = 1000f;
                    stepsDone[3] = true;
                    stepsSubject.onNext(stepsDone);
                    for (int x = 0; x < 1000; x++) {
                        // The sub curve is shifted by gain dB and floored.
                        gainCurve[x] = Math.max(subCurve[x] + gain, floorDb);
                        // The louder of the two curves at each point, used as the starting point
                        // of the summed-curve animation.
                        diff[x] = Math.max(gainCurve[x], satelliteCurve[x]);
                        // Sums the curves as amplitudes: two curves at -20 dB give 20 * log10(0.1
                        // + 0.1) ≈ -14 dB, about 6 dB above either.
                        perceivedGains[x] = (float) (Math.log10(Math.pow(10, gainCurve[x] / 20.0) + Math.pow(10,satelliteCurve[x]/20.0))*20);
                    }
                    // 1. Apply sub_nf gain by animating to subCurve + getLoudnessLevel
                    animateCurve(animDuration, subCurve, gainCurve, 2, () -> {
                        // 2. Display the perceived curve from both curves (20*log10(10^(1/20)+10^(2/20))))
                        animateCurve(animDuration, diff, perceivedGains, 3, () -> {
                            // Runs after both animations: near-field step flags are cleared, both
                            // near-field curves are emptied and redrawn, and the button is
                            // re-enabled for the far-field part.
                            stepsDone[1] = false;
                            stepsDone[2] = false;
                            stepsSubject.onNext(stepsDone);

                            Arrays.fill(satelliteCurve, 0f);
                            Arrays.fill(subCurve, 0f);
                            progressSubject.onNext(1);
                            progressSubject.onNext(2);

                            statusSubject.onNext("PLACE PHONE AT THE LISTENING POSITION");
                            buttonEnabled = true;
                            buttonLabel = "GO";
                            labelSubject.onNext(Pair.create(buttonEnabled, buttonLabel));
                        });
                    });
                }
                break;
            // Got the EQ response from the amplifier
            case "0048":
                // Gains are accepted only in FF, and the state moves to FINISHED_RUNNING at once,
                // so a repeated event is ignored.
                if (state == EqState.FF) {
                    state = EqState.FINISHED_RUNNING;
                    // gains[i] pairs with bandFrequencies[i], so the array needs at least 34
                    // entries.
                    int[] gains = data.getEqBandGains();
                    for (int i = 0; i < bandFrequencies.length; i++) {
                        // Band anchor: far-field level plus the device's gain for that band.
                        blendedCurve[binIndexOf(bandFrequencies[i])] = farFieldCurve[binIndexOf(bandFrequencies[i])] + gains[i];
                    }
                    // Interpolate between bands
                    for (int i = 0; i < bandFrequencies.length; i++) {
                        int bin = binIndexOf(bandFrequencies[i]);
                        // The last band runs to the end of the curve: 197 Hz sits at 993, the span
                        // is 7, and points 994 to 999 are filled.
                        int binSpan = (i == bandFrequencies.length-1) ?  1000-bin : binIndexOf(bandFrequencies[i+1])-bin;
                        for (int j = bin+1; j < bin+binSpan && j < 1000; j++) {
                            float value;
                            // At the ends of the band list the missing neighbours repeat the
                            // nearest anchor: the first band uses its own value as y0, and the
                            // last two bands repeat the final anchor for y2 and y3.
                            if (i == 0) {
                                // first
                                value = cubicInterpolate(
                                        blendedCurve[binIndexOf(bandFrequencies[i])],
                                        blendedCurve[binIndexOf(bandFrequencies[i])],
                                        blendedCurve[binIndexOf(bandFrequencies[i+1])],
                                        blendedCurve[binIndexOf(bandFrequencies[i+2])],
                                        (((float)j-(float)bin)/(float)binSpan));
                            } else if (i == bandFrequencies.length-1) {
                                // last
                                value = cubicInterpolate(
                                        blendedCurve[binIndexOf(bandFrequencies[i-1])],
                                        blendedCurve[binIndexOf(bandFrequencies[i])],
                                        blendedCurve[binIndexOf(bandFrequencies[i])],
                                        blendedCurve[binIndexOf(bandFrequencies[i])],
                                        (((float)j-(float)bin)/(float)binSpan));
                            } else if (i == bandFrequencies.length-2) {
                                // second to last
                                value = cubicInterpolate(
                                        blendedCurve[binIndexOf(bandFrequencies[i-1])],
                                        blendedCurve[binIndexOf(bandFrequencies[i])],
                                        blendedCurve[binIndexOf(bandFrequencies[i+1])],
                                        blendedCurve[binIndexOf(bandFrequencies[i+1])],
                                        (((float)j-(float)bin)/(float)binSpan));
                            } else {
                                // full interpolation
                                value = cubicInterpolate(
                                        blendedCurve[binIndexOf(bandFrequencies[i-1])],
                                        blendedCurve[binIndexOf(bandFrequencies[i])],
                                        blendedCurve[binIndexOf(bandFrequencies[i+1])],
                                        blendedCurve[binIndexOf(bandFrequencies[i+2])],
                                        (((float)j-(float)bin)/(float)binSpan));
                            }
                            blendedCurve[j] = Math.max(value, floorDb);
                        }
                    }
                    // The target is a copy because every frame overwrites blendedCurve while
                    // reading the target; the animation starts from the far-field curve.
                    animateCurve(1000f, farFieldCurve, Arrays.copyOf(blendedCurve,blendedCurve.length), 5, () -> {
                        state = EqState.FINISHED_RUNNING;
                        runningSubject.onNext(false);
                        buttonEnabled = true;
                        buttonLabel = "GO AGAIN";
                        labelSubject.onNext(Pair.create(buttonEnabled, buttonLabel));
                        statusSubject.onNext("AUTO BLEND COMPLETE");
                        // The run ends only after the blend animation, so running stays true while
                        // it plays.
                        running = false;
                    });
                }
                break;
            case "0177":
                switch (data.getGeneratorState()) {
                    case GENERATOR_OFF:
                        Log.d("AutoEqViewModel", "GENERATOR_OFF");
                        collecting = false;
                        break;
                    case GENERATOR_PLAYING:
                        Log.d("AutoEqViewModel", "GENERATOR_PLAYING");
                        // The peak-hold and averaged data restart at the floor, so each pass
                        // measures from scratch.
                        Arrays.fill(accumulated, floorDb);
                        Arrays.fill(averagedDb, floorDb);
                        collecting = true;
                        break;
                    case GENERATOR_DONE_PLAYING:
                        Log.d("AutoEqViewModel", "GENERATOR_DONE_PLAYING");
                        collecting = false;
                        // COLLECT BAND GAINS
                        short[] bandGains = new short[bandFrequencies.length];
                        short[] bandGainsAtCrossover = new short[7]; // use padding of 3
                        for (int i = 0; i < bandFrequencies.length; i++) {
                            // Band level in tenths of dB as a short, truncated toward zero, so
                            // -23.47 dB gives -234. It is read from accumulated using the band
                            // frequency as the bin index.
                            bandGains[i] = (short) (accumulated[bandFrequencies[i]] * 10);
                            // Matches the band equal to the crossover, or the first band above it
                            // when it lies between two bands, and takes seven bands centred there.
                            // With crossover 40 that is band 10 (40 Hz) and bands 32 to 49 Hz.
                            if (crossover == bandFrequencies[i] || (i > 0 && crossover > bandFrequencies[i-1] && crossover < bandFrequencies[i])) {
                                bandGainsAtCrossover[0] = (short) (accumulated[bandFrequencies[i-3]] * 10);
                                bandGainsAtCrossover[1] = (short) (accumulated[bandFrequencies[i-2]] * 10);
                                bandGainsAtCrossover[2] = (short) (accumulated[bandFrequencies[i-1]] * 10);
                                bandGainsAtCrossover[3] = (short) (accumulated[bandFrequencies[i]] * 10);
                                bandGainsAtCrossover[4] = (short) (accumulated[bandFrequencies[i+1]] * 10);
                                bandGainsAtCrossover[5] = (short) (accumulated[bandFrequencies[i+2]] * 10);
                                bandGainsAtCrossover[6] = (short) (accumulated[bandFrequencies[i+3]] * 10);
                            }
                        }
                        // FILTER ON STATE
                        switch (state) {
                            case SATELLITE_NF:
                                // Preset slots by pass: 2 satellite, 1 sub, 4 phase and 3 far
                                // field.
                                device.setEqPresets(2, bandGains);
                                statusSubject.onNext("PLACE PHONE NEAR THE SUBWOOFER");
                                device.resetEqualizer(); //prepare for next pass
                                buttonEnabled = true;
                                buttonLabel = "GO";
                                labelSubject.onNext(Pair.create(buttonEnabled, buttonLabel));
                                break;
                            case SUB_NF:
                                device.setEqPresets(1, bandGains);
                                // The button stays disabled here; the "0042" animations re-enable
                                // it.
                                device.resetEqualizer();
                                statusSubject.onNext("CALCULATING REFERENCE");
                                break;
                            case FF_PHASE_ADJUSTMENT:
                                device.setEqPresets(4, bandGainsAtCrossover);
                                // After 19 passes phaseStep reaches 0, and the run moves to FF
                                // with the button enabled; otherwise advanceStep starts the next
                                // angle at once.
                                phaseStep--;
                                if (phaseStep == 0) {
                                    statusSubject.onNext("PLACE PHONE AT THE LISTENING POSITION");
                                    device.resetEqualizer(); //prepare for next pass
                                    buttonEnabled = true;
                                    buttonLabel = "GO";
                                    labelSubject.onNext(Pair.create(buttonEnabled, buttonLabel));
                                    phaseStep = 19;// reset for next pass
                                    state = EqState.FF;
                                    break;
                                }
                                // In FF_PHASE_ADJUSTMENT, advanceStep only updates the status,
                                // button and channel and leaves the state unchanged.
                                advanceStep(); // measure the next angle
                                break;
                            case FF: //last pass
                                device.setEqPresets(3, bandGains);
                                device.resetEqualizer();
                                // Final step done; completion waits for the "0048" event.
                                stepsDone[6] = true;
                                stepsSubject.onNext(stepsDone);
                                break;
                        }
                        // Sent after every generator-done event, reflecting any state change
                        // above.
                        stateSubject.onNext(state);
                        break;
                }
                break;
            case "0174":
            case "0176":
            default:
                break;
        }
    }

    // Animates one of the curves from one set of values to another
    public void animateCurve(float duration, float[] from, float[] to, final int target, AnimationDone onDone) {
        // One flag for all animations; it stays set until the final frame clears it.
        animating = true;
        // The animated value runs in ms from 0 to duration, so animatedValue / duration is the
        // linear fraction from 0 to 1.
        final ValueAnimator anim = ValueAnimator.ofFloat(0, duration);
        anim.setDuration((long) duration);
        TimeInterpolator linearInterpolator = new LinearInterpolator();
        TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();
        // Time runs linearly, and the decelerate easing is applied to each point's fraction.
        // Target 2 writes subCurve, 3 writes phaseCurve, 5 writes blendedCurve, and any other
        // target writes nothing.
        anim.setInterpolator(linearInterpolator);
        anim.start();
        anim.addUpdateListener(animation -> {
            float animatedValue = (float) animation.getAnimatedValue();
            for (int i = 0; i < from.length; i++) {
                switch (target) {
                    case 2:
                        subCurve[i] = from[i]
                                + ((to[i] - from[i])
                                * decelerateInterpolator.getInterpolation(animatedValue / duration));
                        break;
                    case 3:
                        phaseCurve[i] = from[i]
                                + ((to[i] - from[i])
                                * decelerateInterpolator.getInterpolation(animatedValue / duration));
                        break;
                    case 5:
                        blendedCurve[i] = from[i]
                                + ((to[i] - from[i])
                                * decelerateInterpolator.getInterpolation(animatedValue / duration));
                        break;
                }
            }
            // Force update of progress subject during animation of curve
            progressSubject.onNext(target);
            // On the frame that reaches the end value, animating clears before onDone runs, so
            // onDone can start another animateCurve, as the "0042" handler does.
            if (animatedValue == duration) {
                animating = false;
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    /**
     * Callback that animateCurve runs once its value reaches the end.
     */
    interface AnimationDone {
        void run();
    }

    /**
     * Smoothly transitions between curve points
     */
    public float cubicInterpolate(float y0, float y1, float y2, float y3, float mu /* in % of range */) {
        // save repeated calculations into variables
        float p = mu * mu;
        // Cubic that gives y1 at mu = 0 and y2 at mu = 1, shaped by y0 and y3. With 0, 0, 1, 1 and
        // mu = 0.5, a = 0 and the result is 0.5.
        float a = (y3 - y2) - y0 + y1;
        return (a * mu * p) + ((y0 - y1 - a) * p) + ((y2 - y0) * mu) + y1;
    }

    /**
     * A run goes NOT_RUNNING, SATELLITE_NF, SUB_NF, FF_PHASE_ADJUSTMENT, FF, FINISHED_RUNNING,
     * which is not the declaration order.
     */
    public enum EqState {
        NOT_RUNNING,
        SATELLITE_NF,
        SUB_NF,
        FF,
        FF_PHASE_ADJUSTMENT,
        FINISHED_RUNNING
    }
}
