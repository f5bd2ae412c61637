/*
 * Checks settings navigation. The bottom bar swaps one screen for another, and back returns to
 * ControlActivity. Leaving a running auto-EQ asks first and, once confirmed, stops the run on the
 * amplifier. A dropped link closes settings.
 */
package com.lanretra.wifiamplifier.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.lanretra.wifiamplifier.AppTestBase;
import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.control.ControlActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NavigationTest extends AppTestBase {

    @Test
    public void theBottomBarSwapsTheScreensAndBackLeaves() throws Exception {
        SettingsActivity settings = settings();
        shown(settings, SettingsFragment.class);
        show(settings, R.id.action2, AutoEqConfigFragment.class);
        show(settings, R.id.action3, RemoteLearningFragment.class);
        show(settings, R.id.action4, WifiListFragment.class);
        show(settings, R.id.action5, AboutFragment.class);
        show(settings, R.id.action1, SettingsFragment.class);
        // Only one screen stays in the container, so each item replaces the last one instead of
        // stacking.
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.fragment_container)).getChildCount());
        assertTrue(back() instanceof ControlActivity);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void leavingARunningAutoEqAsksFirst() throws Exception {
        SettingsActivity before = settings();
        show(before, R.id.action2, AutoEqConfigFragment.class).getView().findViewById(R.id.pos_btn2).performClick();
        shown(before, AutoEqFragment.class);
        // The run screen survives turn(), which returns a new SettingsActivity; GO is pressed on
        // that one.
        SettingsActivity settings = (SettingsActivity) turn();
        AutoEqFragment run = shown(settings, AutoEqFragment.class);
        run.getView().findViewById(R.id.go_btn).performClick();
        waitFor(() -> amplifier.generator == 1);

        // Pressing back during the run shows a dialog, and its negative button keeps the run
        // going.
        back();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Picking another bar item during the run keeps the run screen and asks again.
        show(settings, R.id.action3, AutoEqFragment.class);
        assertTrue(run.isRunning());

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming leaves for the remote learning screen.
        shown(settings, RemoteLearningFragment.class);
        // The run was stopped on the amplifier too.
        waitFor(() -> amplifier.generator == 0 && amplifier.crossover == 0);
    }

    @Test
    public void aDroppedLinkLeavesSettings() throws Exception {
        SettingsActivity settings = settings();
        shown(settings, SettingsFragment.class);
        // Losing the link makes the settings activity finish on its own.
        amplifier.dropLink();
        waitFor(settings::isFinishing);
    }
}
