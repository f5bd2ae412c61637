/*
 * Robolectric tests of the Wi-Fi page that SettingsActivity opens from action4. The shadow
 * WifiManager supplies scan results, WifiListFragment lists them, and tapping a network flips to a
 * password form whose submit sends the SSID and password to the amplifier. The status line moves
 * from ethernet to Wi-Fi once the amplifier reports the link, and with Wi-Fi off the page shows
 * its no-Wi-Fi view instead.
 */
package com.lanretra.wifiamplifier.settings;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanretra.wifiamplifier.AppTestBase;
import com.lanretra.wifiamplifier.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WifiTest extends AppTestBase {

    /**
     * Builds a bare scan result that sets only an SSID and a signal level; every other field keeps
     * its default.
     */
    private static ScanResult network(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        return result;
    }

    @Test
    public void listsEachNetworkOnceAndJoinsTheChosenOne() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // From four results only two rows are expected, Home then Cafe: the empty SSID is dropped,
        // and the second, weaker Home is not listed again.
        shadowOf(wifi).setScanResults(Arrays.asList(network("Home", -40), network("", -50), network("Home", -80), network("Cafe", -90)));
        ShadowWifiManager.setSignalLevelInPercent(.5f);
        SettingsActivity settings = settings();
        View page = show(settings, R.id.action4, WifiListFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.wifi_list);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Home", text(list.getChildAt(0), R.id.ssid_name));
        assertEquals("Cafe", text(list.getChildAt(1), R.id.ssid_name));
        // Robolectric gives every network the same signal level: half, two bars of four.
        assertEquals(R.drawable.ic_signal_wifi_2_bar_24dp,
                shadowOf(list.getChildAt(0).findViewById(R.id.ssid_level_image).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, page.findViewById(R.id.no_wifi).getVisibility());
        settle();
        // Before any join, the status line reports the amplifier's wired link.
        assertEquals("connected to ethernet", text(page, R.id.text2));

        list.getChildAt(0).performClick();
        assertEquals(1, ((ViewFlipper) page.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertEquals("Home", text(page, R.id.network_name));
        ((TextView) page.findViewById(R.id.input_password)).setText("p,ss%word");
        page.findViewById(R.id.submit_button).performClick();
        // The status changes only after the amplifier has joined and reported back, so this waits
        // rather than asserting at once.
        waitFor(() -> text(page, R.id.text2).equals("connected to wifi"));
        assertEquals("Home", amplifier.wifiSsid);
        assertEquals("p,ss%word", amplifier.wifiPassword);
    }

    @Test
    public void showsWhenWifiIsOff() throws Exception {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi is switched off before the page opens, so the page is expected to show its
        // no-Wi-Fi view at once.
        View page = show(settings(), R.id.action4, WifiListFragment.class).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_wifi).getVisibility());
    }
}
