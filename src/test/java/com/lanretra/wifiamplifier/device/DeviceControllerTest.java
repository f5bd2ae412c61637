/*
 * Feeds raw amplifier reports to the DeviceController singleton and checks the DeviceState they
 * leave. Before each test the singleton is reset by reflection. The test then waits until the
 * controller observes its BleManager's connection-state and outgoing-packet subjects, and only
 * then plugs in a PublishSubject as the packet stream. Each report is followed by a master-volume
 * marker report, and reports are handled in order. So once the marker's volume shows, the earlier
 * report has been processed, which lets a test assert that a report changed nothing.
 */
package com.lanretra.wifiamplifier.device;

import com.lanretra.wifiamplifier.ble.BleManager;
import com.lanretra.wifiamplifier.ble.Command;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import standin.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** DeviceController.handleResponse, fed with reports as the amplifier sends them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {
    /**
     * Once listenForPackets is called, packets pushed here reach the BleManager as if received
     * from the amplifier.
     */
    private final PublishSubject<byte[]> air = PublishSubject.create();
    private DeviceController controller;

    @Before
    public void listen() throws Exception {
        Field instance = DeviceController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes getInstance build a fresh controller, so state from
        // an earlier test does not carry over.
        instance.set(null, null);
        controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
        Field connection = DeviceController.class.getDeclaredField("connection");
        connection.setAccessible(true);
        BleManager ble = (BleManager) connection.get(controller);
        // The controller subscribes on a computation thread: the link comes up once it listens.
        for (String name : new String[] {"connectionStates", "outgoingPackets"}) {
            Field subject = BleManager.class.getDeclaredField(name);
            subject.setAccessible(true);
            // Polls until the subject has an observer; a PublishSubject does not replay, so
            // anything sent earlier would be lost.
            AppHost.waitFor(() -> {
                try {
                    return ((Subject<?>) subject.get(ble)).hasObservers();
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
        }
        ble.listenForPackets(air);
    }

    private DeviceState state() {
        return controller.getDeviceState();
    }

    /** Sends a report and waits for the state it should make, then for a marker behind it. */
    private void hear(Command report, BooleanSupplier after) throws InterruptedException {
        air.onNext(report.toBytes());
        // For example, a master volume of 0 gives marker 1, so the marker always differs from the
        // current volume and its arrival can be seen.
        int marker = state().getMasterVolume() + 1;
        air.onNext(new Command("0040", 1, marker).toBytes());
        AppHost.waitFor(() -> state().getMasterVolume() == marker);
        AppHost.waitFor(after);
    }

    @Test
    public void channelVolumesGoToTheirChannelAndOthersAreDropped() throws Exception {
        hear(new Command("0041", 1, new byte[] {0, 4, -7}), () -> state().getChannel4Volume() == -7);
        // Channel byte 6 maps to no channel and is dropped, while byte 4 set channel 4 to -7.
        hear(new Command("0041", 1, new byte[] {0, 6, 9}), () -> true);
        assertEquals(0, state().getChannel0Volume() + state().getChannel1Volume() + state().getChannel2Volume() + state().getChannel3Volume());
        assertEquals(-7, state().getChannel4Volume());
    }

    @Test
    public void networkReportsConnectAndDisconnectTheInterfaceShown() throws Exception {
        // The comma-separated report starts with the interface, address, netmask and gateway; the
        // MAC is field nine, the host name field twelve and the link status comes last.
        hear(new Command("01D6", 1, "wlan0,192.0.2.9,255.255.255.0,192.0.2.1,192.0.2.2,,,,00:11,,,amp,connected"),
                () -> state().getStatusText().equals("connected to wifi"));
        assertEquals("192.0.2.9", state().getIpAddress());
        assertEquals("00:11", state().getMacAddress());
        assertEquals("amp", state().getHostName());
        // A disconnect from an interface other than the one shown leaves the wifi status as it
        // was.
        hear(new Command("01D6", 1, "eth0,,,,,,,,,,,,disconnected"), () -> true);
        assertEquals("connected to wifi", state().getStatusText());
        hear(new Command("01D6", 1, "wlan0,,,,,,,,,,,,disconnected"), () -> state().getStatusText().equals("disconnected"));
        // Disconnecting the shown interface also clears its address.
        assertEquals("", state().getIpAddress());
    }

    @Test
    public void updateStatusesFollowTheirOrderAndUnknownOnesAreIgnored() throws Exception {
        hear(new Command("0027", 1, 3), () -> state().getUpdateStatus() == DeviceState.UpdateStatus.INSTALLING);
        // Status 9 is not known, so INSTALLING stays in place.
        hear(new Command("0027", 1, 9), () -> true);
        assertEquals(DeviceState.UpdateStatus.INSTALLING, state().getUpdateStatus());
        hear(new Command("0027", 1, 5), () -> state().getUpdateStatus() == DeviceState.UpdateStatus.FAILED);
    }

    @Test
    public void learnStatesNeedAKnownButtonAndState() throws Exception {
        hear(new Command("01B3", 1, new byte[] {12, 1}), () -> state().getChannelState(12) == DeviceState.LearnState.LEARNED);
        // Each of the next three reports is ignored: state 4 is unknown, button 13 is not
        // accepted, and a one-byte report has no state.
        hear(new Command("01B3", 1, new byte[] {3, 4}), () -> true);
        hear(new Command("01B3", 1, new byte[] {13, 1}), () -> true);
        hear(new Command("01B3", 1, new byte[] {3}), () -> true);
        assertEquals(DeviceState.LearnState.NOT_LEARNED, state().getChannelState(3));
    }

    @Test
    public void eqReportsAreMetersOrBandGains() throws Exception {
        // Sub-type 0 carries meter levels: the first lands in presetB, the third in presetD and
        // the fourth in timerSeconds.
        hear(new Command("0048", 1, 0, new short[] {-120, -130, -200, -500}), () -> state().getTimerSeconds() == -500);
        assertEquals(-120, state().getPresetB());
        assertEquals(-200, state().getPresetD());
        short[] gains = new short[34];
        gains[0] = 123;
        gains[33] = -15;
        // Sub-type 3 carries 34 band gains; 123 becomes 12 and -15 becomes -1, as Java integer
        // division by ten would give.
        hear(new Command("0048", 1, 3, gains), () -> state().getEqBandGains()[0] == 12);
        assertEquals(-1, state().getEqBandGains()[33]);
    }

    @Test
    public void anInputLabelLeavesTheFirmwareVersion() throws Exception {
        // Report 0001 fills the field read by getWifiIp with the version string.
        hear(new Command("0001", 1, "1.0.0"), () -> state().getWifiIp().equals("1.0.0"));
        // Six bytes: three leading bytes, then the three-character label.
        byte[] label = ByteBuffer.allocate(6).put(new byte[] {0, 2, 3}).put("TV!".getBytes()).array();
        hear(new Command("0150", 1, label), () -> state().getOpticalLabel().equals("TV!"));
        assertEquals("1.0.0", state().getWifiIp());
        // The other input labels keep their defaults.
        assertArrayEquals(new String[] {"Analog1", "Analog2", "Coax"},
                new String[] {state().getAnalog1Label(), state().getAnalog2Label(), state().getCoaxLabel()});
    }
}
