package com.lanretra.wifiamplifier;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lanretra.wifiamplifier.control.ControlActivity;
import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.discovery.DiscoveryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AppHost;
import standin.StandInAmplifier;

import static org.robolectric.Shadows.shadowOf;

/** Starts each job as a user does, with Bluetooth on, the permissions granted and the amplifier in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected BluetoothAdapter adapter;
    protected StandInAmplifier amplifier;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void placeAmplifier() throws Exception {
        // Each test gets a new application, so the controller made for the last one is dropped.
        Field instance = DeviceController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        amplifier = new StandInAmplifier();
    }

    @After
    public void leave() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        DeviceController.getInstance(app).refresh();
    }

    protected <A extends Activity> A start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    protected Activity started(int index) {
        return started.get(index).get();
    }

    protected DiscoveryActivity discover() {
        amplifier.placeInRange(adapter);
        return start(DiscoveryActivity.class, null);
    }

    /** Lists the amplifier, taps it and opens the control screen that the connection starts. */
    protected ControlActivity connect() throws InterruptedException {
        DiscoveryActivity discovery = discover();
        RecyclerView devices = discovery.findViewById(R.id.discovered_devices);
        waitFor(() -> devices.getChildCount() == 2);
        devices.getChildAt(1).performClick();
        waitFor(() -> shadowOf(discovery).peekNextStartedActivity() != null);
        return start(ControlActivity.class, shadowOf(discovery).getNextStartedActivity());
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        AppHost.waitFor(condition);
    }

    protected static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
