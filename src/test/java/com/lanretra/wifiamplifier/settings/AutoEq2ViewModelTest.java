/*
 * Tests the auto-EQ view models without any screens. It checks how frequencies map to curve bins
 * and how curve points are interpolated, and how the legacy model stores a measured level. It
 * checks which curve is redrawn when the loudness level changes. It also walks the run's states
 * from speakers through subwoofer, nineteen phase angles and far field, including how an abort
 * resets them.
 */
package com.lanretra.wifiamplifier.settings;

import android.os.Looper;
import android.support.v4.util.Pair;

import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.device.DeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.Disposable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoEq2ViewModelTest {

    @Test
    public void curvePointsAreLogSpacedAndInterpolatedThroughTheirNeighbours() {
        AutoEq2ViewModel model = new AutoEq2ViewModel();
        // 20 Hz is bin 0 and 200 Hz is bin 999, so one decade spans 999 bins; 21 Hz and 201 Hz
        // fall in bins 22 and 1002.
        assertArrayEquals(new int[] {0, 22, 999, 1002},
                new int[] {model.binIndexOf(20), model.binIndexOf(21), model.binIndexOf(200), model.binIndexOf(201)});
        // At t 0 the result is the second point and at t 1 the third; with symmetric neighbours, t
        // 0.5 gives the midpoint 5.
        assertEquals(-3, model.cubicInterpolate(7, -3, 5, 1, 0), 0);
        assertEquals(5, model.cubicInterpolate(7, -3, 5, 1, 1), 1e-6);
        assertEquals(5, model.cubicInterpolate(0, 0, 10, 10, .5f), 1e-6);
    }

    @Test
    public void theLegacyModelStoresLevelsBelowFullScale() {
        AutoEqViewModel legacy = new AutoEqViewModel();
        legacy.collecting = true;
        legacy.state = AutoEqViewModel.LegacyEqState.SATELLITE_NF;
        float[] quiet = new float[8000];
        // A sine of amplitude 1000 with 100 cycles in 8000 samples, fed while the legacy model
        // collects in its SATELLITE_NF state.
        for (int i = 0; i < quiet.length; i++) quiet[i] = (float) (1000 * Math.sin(2 * Math.PI * 100 * i / 8000.0));
        legacy.sampleListener.onSamples(quiet);
        // Its level at the 100 Hz bin must lie more than 20 dB below zero.
        assertTrue(legacy.satelliteCurve[legacy.binIndexOf(100)] < -20);
    }

    @Test
    public void theSubLevelRaisesTheSubCurveOnScreen() {
        AutoEq2ViewModel model = new AutoEq2ViewModel();
        model.setController(DeviceController.getInstance(RuntimeEnvironment.getApplication()));
        List<Integer> redrawn = new CopyOnWriteArrayList<>();
        Disposable capture = model.beginCapture().subscribe(redrawn::add);
        // Two steps reach SUB_NF, as the next test shows.
        model.advanceStep();
        model.advanceStep();
        Arrays.fill(model.subCurve, -30);
        DeviceState level = new DeviceState();
        level.setLoudnessLevel(6);
        redrawn.clear();
        // A 0042 event carrying loudness level 6, sent after the redraw log is cleared so that
        // only the redraws it causes are counted.
        model.onDeviceEvent(Pair.create("0042", level));
        // Half a second of main-looper time lets the posted redraws run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        capture.dispose();
        // The live curve (0) aside, the first curve redrawn is the sub curve, while it rises.
        assertEquals(2, (int) redrawn.stream().filter(curve -> curve != 0).findFirst().get());
    }

    @Test
    public void aRunGoesSpeakersSubNineteenAnglesFarFieldAndAnAbortResetsIt() {
        AutoEq2ViewModel model = new AutoEq2ViewModel();
        model.setController(DeviceController.getInstance(RuntimeEnvironment.getApplication()));
        List<String> statuses = new ArrayList<>();
        model.observeStatusText().subscribe(statuses::add);
        DeviceState done = new DeviceState();
        done.setGeneratorState(DeviceState.GeneratorState.GENERATOR_DONE_PLAYING);

        model.advanceStep();
        assertEquals(AutoEq2ViewModel.EqState.SATELLITE_NF, model.getState());
        assertTrue(model.isRunning());
        assertFalse(model.getButtonState().first);
        model.advanceStep();
        assertEquals(AutoEq2ViewModel.EqState.SUB_NF, model.getState());
        model.advanceStep();
        assertEquals(AutoEq2ViewModel.EqState.FF_PHASE_ADJUSTMENT, model.getState());
        // Each done-playing report moves the phase adjustment on by 10°, from 10° up to 180°.
        for (int angle = 1; angle < 19; angle++) {
            model.onDeviceEvent(Pair.create("0177", done));
            assertEquals("ADJUSTING PHASE AT ANGLE " + angle * 10 + "°", statuses.get(statuses.size() - 1));
        }
        // The nineteenth report ends the sweep and moves to the far-field step.
        model.onDeviceEvent(Pair.create("0177", done));
        assertEquals(AutoEq2ViewModel.EqState.FF, model.getState());
        assertEquals("PLACE PHONE AT THE LISTENING POSITION", statuses.get(statuses.size() - 1));
        model.advanceStep();
        assertEquals("MEASURING FAR FIELD", model.getStatusText());

        model.abort();
        assertEquals(AutoEq2ViewModel.EqState.NOT_RUNNING, model.getState());
        assertFalse(model.isRunning());
        assertEquals("GO", model.getButtonState().second);
        // After an abort, only the first of the seven step flags stays set.
        assertArrayEquals(new boolean[] {true, false, false, false, false, false, false}, model.getSteps());
        // The abort request is reported once and then cleared.
        assertTrue(model.consumeAbortRequest());
        assertFalse(model.consumeAbortRequest());

        // A run stopped between angles starts again from the first one.
        for (int step = 0; step < 3; step++) model.advanceStep();
        model.onDeviceEvent(Pair.create("0177", done));
        model.abort();
        // The restart reports angle 0°, not the angle reached before the abort.
        for (int step = 0; step < 3; step++) model.advanceStep();
        assertEquals("ADJUSTING PHASE AT ANGLE 0°", model.getStatusText());
    }
}
