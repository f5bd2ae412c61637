/*
 * Opens the About screen in settings and checks the device details it shows and the browser link
 * on the address. It then checks the update dialog in three outcomes: update available, up to date
 * and check failed. The update run covers a failed first try, then a retry through downloading and
 * installing. Settings closes once the amplifier holds the new firmware.
 */
package com.lanretra.wifiamplifier.settings;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanretra.wifiamplifier.AppTestBase;
import com.lanretra.wifiamplifier.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AboutTest extends AppTestBase {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Opens About through the fifth bottom-bar item, lets it settle, taps update and returns the
     * dialog that opened.
     */
    private Dialog checkForUpdate(SettingsActivity settings) throws Exception {
        View about = show(settings, R.id.action5, AboutFragment.class).getView();
        settle();
        about.findViewById(R.id.update_btn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheDeviceAndFollowsItsUpdate() throws Exception {
        // Steps of 300 ms leave time to see each update status before the next one replaces it.
        amplifier.updateStepMillis = 300;
        SettingsActivity settings = settings();
        View about = show(settings, R.id.action5, AboutFragment.class).getView();
        settle();
        assertEquals("1.0.0", text(about, R.id.firmware));
        assertEquals("A1", text(about, R.id.hardware));
        assertEquals("connected to ethernet", text(about, R.id.status));
        assertEquals("192.0.2.20", text(about, R.id.ip_address));
        assertEquals("00:11:22:AA:BB:CE", text(about, R.id.mac_address));
        assertEquals("255.255.255.0", text(about, R.id.netmask));
        assertEquals("192.0.2.1", text(about, R.id.default_gateway));
        assertEquals("192.0.2.1", text(about, R.id.dns_server));
        // Tapping the address opens it in a browser as an http URL.
        about.findViewById(R.id.ip_address).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://192.0.2.20", browser.getDataString());

        about.findViewById(R.id.update_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Update available!", text(dialog, R.id.state));
        assertEquals("Update Version: 1.1.0", text(dialog, R.id.update_status));
        // The first try fails while downloading; the dialog offers it again.
        amplifier.updatesToFail = 1;
        dialog.findViewById(R.id.update_btn).performClick();
        waitFor(() -> text(dialog, R.id.update_status).equals("Failed"));
        // The second try goes through, since only one failure was asked for.
        dialog.findViewById(R.id.update_btn).performClick();
        waitFor(() -> text(dialog, R.id.update_status).equals("Downloading"));
        assertEquals("Updating!", text(dialog, R.id.state));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_progress).getVisibility());
        waitFor(() -> text(dialog, R.id.update_status).equals("Installing"));
        // After installing, the settings screen closes and the amplifier holds the new version.
        waitFor(settings::isFinishing);
        assertEquals("1.1.0", amplifier.firmware);
    }

    @Test
    public void saysWhenItIsUpToDate() throws Exception {
        // A latest version equal to the installed one means no update; the button then just closes
        // the dialog.
        amplifier.latestFirmware = amplifier.firmware;
        Dialog dialog = checkForUpdate(settings());
        assertEquals("You're up to date", text(dialog, R.id.state));
        dialog.findViewById(R.id.update_btn).performClick();
        assertEquals(false, dialog.isShowing());
    }

    @Test
    public void saysWhenTheCheckFailed() throws Exception {
        // When the latest version is 0.0.0, below the installed one, the dialog reports a failed
        // check and still offers to update.
        amplifier.latestFirmware = "0.0.0";
        Dialog dialog = checkForUpdate(settings());
        assertEquals("Error Checking for update", text(dialog, R.id.state));
        assertEquals("Do you want to trigger update anyway?", text(dialog, R.id.update_status));
    }
}
