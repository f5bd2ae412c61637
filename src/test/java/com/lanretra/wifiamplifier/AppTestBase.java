package com.lanretra.wifiamplifier;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanretra.wifiamplifier.control.ControlActivity;
import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.discovery.DiscoveryActivity;
import com.lanretra.wifiamplifier.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AppHost;
import standin.StandInAmplifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts each job as a user does, with Bluetooth on, the permissions granted and the amplifier in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected BluetoothAdapter adapter;
    protected StandInAmplifier amplifier;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void switchOnPhoneAndAmplifier() throws Exception {
        // Each test gets a new application, so the controller made for the last one is dropped.
        Field instance = DeviceController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        amplifier = new StandInAmplifier();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
    }

    @After
    public void leave() {
        while (!started.isEmpty()) started.remove(started.size() - 1).pause().stop().destroy();
        DeviceController.getInstance(app).disconnect();
    }

    /** Starts an activity on top of the others, which pause as on a device. */
    protected <A extends Activity> A start(Class<A> type, Intent intent) {
        if (!started.isEmpty()) started.get(started.size() - 1).pause();
        ActivityController<A> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Presses back on the top activity; once it finishes, the one below resumes. */
    protected Activity back() {
        ActivityController<?> top = started.get(started.size() - 1);
        top.get().onBackPressed();
        if (top.get().isFinishing()) {
            started.remove(top);
            top.pause().stop().destroy();
            started.get(started.size() - 1).resume();
        }
        return started.get(started.size() - 1).get();
    }

    /** The phone is turned: the top activity is made again from its saved state. */
    protected Activity turn() {
        return started.get(started.size() - 1).recreate().get();
    }

    protected DiscoveryActivity discover() {
        amplifier.placeInRange(adapter);
        return start(DiscoveryActivity.class, null);
    }

    protected ControlActivity connect() throws Exception {
        return connect(discover());
    }

    /**
     * Taps the listed amplifier and opens the control screen that the connection starts, then
     * waits, as a user would, until the state queried on connect has arrived.
     */
    protected ControlActivity connect(DiscoveryActivity discovery) throws Exception {
        RecyclerView devices = discovery.findViewById(R.id.discovered_devices);
        waitFor(() -> devices.getChildCount() == 2);
        devices.getChildAt(1).performClick();
        waitFor(() -> shadowOf(discovery).peekNextStartedActivity() != null);
        ControlActivity control = start(ControlActivity.class, shadowOf(discovery).getNextStartedActivity());
        Field connection = DeviceController.class.getDeclaredField("connection");
        connection.setAccessible(true);
        Object ble = connection.get(DeviceController.getInstance(app));
        Field queue = ble.getClass().getDeclaredField("dataQueue");
        queue.setAccessible(true);
        waitFor(() -> {
            try {
                return ((Collection<?>) queue.get(ble)).isEmpty() && amplifier.lastHeard > 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return control;
    }

    /** The user leaves the top activity (the screen turns off, say) and comes back to it. */
    protected void leaveAndReturn() {
        started.get(started.size() - 1).pause().resume();
    }

    /** Connects, then opens settings from the control screen's button. */
    protected SettingsActivity settings() throws Exception {
        ControlActivity control = connect();
        control.findViewById(R.id.settings_btn).performClick();
        return start(SettingsActivity.class, shadowOf(control).getNextStartedActivity());
    }

    /** Selects a bottom bar item and waits until its screen is in the container. */
    protected static <F extends Fragment> F show(SettingsActivity settings, int item, Class<F> type)
            throws InterruptedException {
        ((BottomNavigationView) settings.findViewById(R.id.bottom_nav)).setSelectedItemId(item);
        return shown(settings, type);
    }

    protected static <F extends Fragment> F shown(SettingsActivity settings, Class<F> type) throws InterruptedException {
        waitFor(() -> type.isInstance(settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
        return type.cast(settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        AppHost.waitFor(condition);
    }

    /**
     * Waits until the app has sent nothing for a second: longer than a slider's 400 ms debounce
     * after the screen has shown the device's last answer.
     */
    protected void settle() throws InterruptedException {
        waitFor(() -> amplifier.lastHeard > 0 && System.currentTimeMillis() - amplifier.lastHeard > 1000);
    }

    /** Moves a slider with the arrow keys, as a hand does, until it stands at progress. */
    protected static void slide(SeekBar bar, int progress) {
        for (int presses = 0; bar.getProgress() != progress && presses <= bar.getMax(); presses++) {
            int key = bar.getProgress() < progress ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
            bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals(progress, bar.getProgress());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
