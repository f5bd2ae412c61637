/*
 * Walks the auto-EQ screens through the app against the base class's amplifier. It covers the
 * two-screen setup that picks a crossover and a full run from speaker near field through
 * subwoofer, phase adjustment and far field to the finished blend. It also covers the microphone
 * permission request before the live spectrum is drawn, and the restart offer after leaving
 * interrupts a run. Progress is followed by waiting on the status text, the GO button, and the
 * amplifier's recorded crossover, generator and per-pass gains.
 */
package com.lanretra.wifiamplifier.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.db.chart.view.LineChartView;
import com.lanretra.wifiamplifier.AppTestBase;
import com.lanretra.wifiamplifier.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutoEqTest extends AppTestBase {

    /** The setup's two screens; the size chosen is the crossover of the run it opens. */
    private AutoEqFragment setUpRun(SettingsActivity settings, int sizeProgress) throws Exception {
        settle();
        View config = show(settings, R.id.action2, AutoEqConfigFragment.class).getView();
        config.findViewById(R.id.pos_btn).performClick();
        assertEquals(View.GONE, config.findViewById(R.id.screen_1).getVisibility());
        assertEquals(View.VISIBLE, config.findViewById(R.id.screen_2).getVisibility());
        slide(config.findViewById(R.id.size_seeker), sizeProgress);
        // The label shows the slider value plus 40 Hz, so progress 60 gives 100Hz.
        assertEquals(sizeProgress + 40 + "Hz", text(config, R.id.label2));
        config.findViewById(R.id.pos_btn2).performClick();
        return shown(settings, AutoEqFragment.class);
    }

    @Test
    public void theSetupOpensTheRunWithTheChosenCrossover() throws Exception {
        AutoEqFragment run = setUpRun(settings(), 60);
        assertEquals(100, run.getArguments().getInt("crossover_key"));
        run.getView().findViewById(R.id.go_btn).performClick();
        // GO sends the chosen crossover to the amplifier and sets its signal channel to 1.
        waitFor(() -> amplifier.crossover == 100 && amplifier.signalChannel == 1);
    }

    @Test
    public void goWalksTheStepsToTheBlend() throws Exception {
        // Each test signal from the amplifier lasts 500 ms.
        amplifier.signalMillis = 500;
        SettingsActivity settings = settings();
        View run = setUpRun(settings, 40).getView();
        // Robolectric takes up to a second a frame to make the chart's 6000 touch regions, while
        // the app reads the generator's state when it handles each report. Off the window the chart
        // still takes every curve but is not drawn, so reports are handled as promptly as on a phone.
        LineChartView chart = run.findViewById(R.id.linechart);
        ((ViewGroup) chart.getParent()).removeView(chart);
        Button go = run.findViewById(R.id.go_btn);
        assertEquals("PLACE PHONE NEAR THE SPEAKER", text(run, R.id.status_text));

        go.performClick();
        assertEquals("MEASURING SPEAKER NEAR FIELD", text(run, R.id.status_text));
        waitFor(() -> text(run, R.id.status_text).equals("PLACE PHONE NEAR THE SUBWOOFER") && go.isEnabled());
        // Gains arrive per pass: 34 under key 2 after the speaker, 34 under key 1 after the
        // subwoofer, 7 under key 4 after phase adjustment and 34 under key 3 after far field.
        waitFor(() -> amplifier.passGains.containsKey(2));
        assertEquals(34, amplifier.passGains.get(2).length);

        go.performClick();
        waitFor(() -> text(run, R.id.status_text).equals("PLACE PHONE AT THE LISTENING POSITION") && go.isEnabled());
        assertEquals(34, amplifier.passGains.get(1).length);
        // The reference data view appears once both near-field passes are done.
        assertEquals(View.VISIBLE, run.findViewById(R.id.reference_data).getVisibility());

        go.performClick();
        assertEquals("ADJUSTING PHASE AT ANGLE 0°", text(run, R.id.status_text));
        // The phase sweep runs without taps; GO comes back when the status asks for the listening
        // position.
        waitFor(() -> go.isEnabled());
        assertEquals("PLACE PHONE AT THE LISTENING POSITION", text(run, R.id.status_text));
        waitFor(() -> amplifier.passGains.containsKey(4));
        assertEquals(7, amplifier.passGains.get(4).length);

        go.performClick();
        assertEquals("MEASURING FAR FIELD", text(run, R.id.status_text));
        waitFor(() -> text(run, R.id.status_text).equals("AUTO BLEND COMPLETE"));
        assertEquals("GO AGAIN", go.getText().toString());
        assertEquals(34, amplifier.passGains.get(3).length);
        assertEquals(View.VISIBLE, run.findViewById(R.id.correction_data).getVisibility());
        // The far-field curve was measured from the amplifier's signal, above the -80 dB floor.
        float peak = -80;
        // Chart data set 4 holds the far-field curve; its first 1000 points are scanned for the
        // peak.
        for (int i = 0; i < 1000; i++) peak = Math.max(peak, chart.getData().get(4).getValue(i));
        assertTrue(peak > -60);
    }

    @Test
    public void asksForTheMicrophoneThenDrawsTheLiveSpectrum() throws Exception {
        // With the permission denied, opening the run makes the screen request it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SettingsActivity settings = settings();
        View run = setUpRun(settings, 0).getView();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is passed to the activity by hand, as a real permission dialog would pass it.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The room's faint noise lies under the -80 dB floor of the live curve.
        LineChartView chart = run.findViewById(R.id.linechart);
        waitFor(() -> chart.getData().get(0).getValue(500) == -80);
    }

    @Test
    public void anAbortedRunOffersARestart() throws Exception {
        SettingsActivity settings = settings();
        AutoEqFragment run = setUpRun(settings, 0);
        run.getView().findViewById(R.id.go_btn).performClick();
        // Waits until the amplifier's generator is on (1); leaving must turn it off (0) and show
        // the reset dialog.
        waitFor(() -> amplifier.generator == 1);
        leaveAndReturn();
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reset.isShowing());
        waitFor(() -> amplifier.generator == 0);
        // Confirming returns to the setup screen.
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(settings, AutoEqConfigFragment.class);
    }
}
