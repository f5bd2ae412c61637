// The app's start in its host, Robolectric: DiscoveryActivity, the launcher, with Bluetooth on, the
// permissions granted and the stand-in amplifier in range. It lists the amplifier, connects to it
// and opens the control screen, printing what each screen shows.
package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.control.ControlActivity;
import com.lanretra.wifiamplifier.discovery.DiscoveryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(bluetooth.getAdapter()).setEnabled(true);
        StandInAmplifier amplifier = new StandInAmplifier();
        amplifier.placeInRange(bluetooth.getAdapter());

        DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        RecyclerView devices = discovery.findViewById(R.id.discovered_devices);
        waitFor(() -> devices.getChildCount() > 1);
        System.out.println("Discovery lists: " + rows(devices));
        devices.getChildAt(1).performClick();
        waitFor(() -> shadowOf(discovery).peekNextStartedActivity() != null);
        System.out.println("Discovery lists: " + rows(devices));

        Activity control = Robolectric.buildActivity(ControlActivity.class,
                shadowOf(discovery).getNextStartedActivity()).setup().get();
        RecyclerView inputs = control.findViewById(R.id.inputs);
        SeekBar volume = control.findViewById(R.id.master_volume_slider);
        waitFor(() -> rows(inputs).startsWith(amplifier.inputNames[0]) && volume.getProgress() == amplifier.masterVolume);
        System.out.println("Control shows inputs " + rows(inputs) + ", master volume " + volume.getProgress());
    }

    public static String rows(RecyclerView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.text1);
            text.append(i == 0 ? "" : " | ").append(row.getText());
            TextView detail = list.getChildAt(i).findViewById(R.id.text2);
            if (detail != null) text.append(" ").append(detail.getText());
        }
        return text.toString();
    }

    /** Runs the app's main looper until the condition holds, for a minute at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
