/*
 * Drives the discovery screen as a user would, through AppTestBase, which starts each activity
 * with Bluetooth on, permissions granted and the amplifier object ready to advertise. One test
 * checks the device list shows a single entry. One checks the empty view. Three check the prompts
 * shown when location permission, Bluetooth or location is missing. One checks pull-to-refresh.
 * One runs a full connect, disconnect and reconnect cycle. Results arrive asynchronously, so the
 * tests wait on conditions with waitFor instead of asserting at once.
 */
package com.lanretra.wifiamplifier;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanretra.wifiamplifier.control.ControlActivity;
import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.discovery.DiscoveryActivity;
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DiscoveryTest extends AppTestBase {

    @Test
    public void listsTheAmplifierOnceUnderItsTitle() throws Exception {
        DiscoveryActivity discovery = discover();
        RecyclerView devices = discovery.findViewById(R.id.discovered_devices);
        // Two children are the section title row plus one device row.
        waitFor(() -> devices.getChildCount() == 2);
        Thread.sleep(300); // three more advertisements
        waitFor(() -> true);
        // After the extra advertisements the list still holds one device row, so repeats from the
        // same address must not add rows.
        assertEquals("DISCOVERED DEVICES | Amplifier 00:11:22:AA:BB:CC", AppHost.rows(devices));
        // The empty view is hidden with INVISIBLE, not GONE, once a device is listed.
        assertEquals(View.INVISIBLE, discovery.findViewById(R.id.empty_list_view).getVisibility());
    }

    @Test
    public void showsTheEmptyViewWhenNothingIsInRange() {
        // Started without discover(), so placeInRange is never called and nothing advertises.
        DiscoveryActivity discovery = start(DiscoveryActivity.class, null);
        assertEquals(0, ((RecyclerView) discovery.findViewById(R.id.discovered_devices)).getChildCount());
        assertEquals(View.VISIBLE, discovery.findViewById(R.id.empty_list_view).getVisibility());
        assertEquals(View.VISIBLE, discovery.findViewById(R.id.discovery_indicator).getVisibility());
    }

    @Test
    public void asksForLocationPermissionWhenItIsMissing() {
        // Denying here overrides the grant made in switchOnPhoneAndAmplifier for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DiscoveryActivity discovery = discover();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(discovery).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void asksToTurnBluetoothOn() {
        shadowOf(adapter).setEnabled(false);
        // The amplifier is still placed in range, yet the first thing the screen starts is the
        // enable request, awaiting its result.
        DiscoveryActivity discovery = discover();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(discovery).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void showsTheLocationDialogWhenLocationIsOff() {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        discover();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please enable location for bluetooth discovery", message.getText().toString());
    }

    @Test
    public void pullingDownClearsTheListAndScansAgain() throws Exception {
        DiscoveryActivity discovery = discover();
        RecyclerView devices = discovery.findViewById(R.id.discovered_devices);
        View indicator = discovery.findViewById(R.id.discovery_indicator);
        // Waiting until the first scan has ended, with the indicator GONE, makes the refresh's own
        // effect visible below.
        waitFor(() -> devices.getChildCount() == 2 && indicator.getVisibility() == View.GONE);
        // SwipeRefreshLayout offers no public way to fire a pull, so its private mListener is read
        // by reflection and called as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(discovery.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        // The list is emptied at once, before the new scan can report anything.
        assertEquals(0, devices.getAdapter().getItemCount());
        waitFor(() -> devices.getChildCount() == 2 && indicator.getVisibility() == View.VISIBLE);
    }

    @Test
    public void connectsOpensControlDisconnectsAndConnectsAgain() throws Exception {
        connect();
        // On connect the controller queries the whole state: the device name comes late in it.
        waitFor(() -> DeviceController.getInstance(app).getDeviceState().getDeviceName().equals(amplifier.deviceName));
        // back() finishes the control screen, so the discovery screen below resumes.
        DiscoveryActivity discovery = (DiscoveryActivity) back();
        RecyclerView devices = discovery.findViewById(R.id.discovered_devices);
        waitFor(() -> AppHost.rows(devices).equals("CONNECTED DEVICE | Amplifier 00:11:22:AA:BB:CC"));
        assertEquals(View.VISIBLE, discovery.findViewById(R.id.control_btn).getVisibility());
        Thread.sleep(200); // the screen subscribes to the link on a computation thread as it resumes
        // On the discovery screen this button disconnects, as the snackbar and the DISCONNECTED
        // state asserted next show.
        discovery.findViewById(R.id.control_btn).performClick();
        waitFor(() -> "Amplifier Disconnected".equals(snackbar(discovery)));
        assertEquals(RxBleConnectionState.DISCONNECTED, DeviceController.getInstance(app).getConnectionState().second);
        assertEquals(View.GONE, discovery.findViewById(R.id.control_btn).getVisibility());
        assertFalse(AppHost.rows(devices).startsWith("CONNECTED DEVICE"));

        // The amplifier advertises again once the link is gone, and connects as the first time.
        amplifier.masterVolume = 55;
        waitFor(() -> AppHost.rows(devices).equals("DISCOVERED DEVICES | Amplifier 00:11:22:AA:BB:CC"));
        ControlActivity control = connect(discovery);
        TextView master = control.findViewById(R.id.master_volume_label);
        waitFor(() -> master.getText().toString().equals("55"));
    }
}
