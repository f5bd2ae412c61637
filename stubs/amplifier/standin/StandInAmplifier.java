// Stand-in for the Wi-Fi amplifier, a Bluetooth LE device that no machine here has. It advertises
// and answers the app through Robolectric's Bluetooth, from a state of its own, and plays its test
// signal into Robolectric's microphone.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInAmplifier {
    public static final UUID SERVICE = UUID.fromString("e54e5673-5433-414f-925a-89060fe984ad");
    public static final UUID WRITE = UUID.fromString("ca453541-2e78-4145-a2cf-634dafdaa36e");
    public static final UUID NOTIFY = UUID.fromString("157482f3-368f-4259-bceb-f26030ff9d93");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int SAMPLE_RATE = 8000;
    static final int[] BANDS = {20, 21, 23, 25, 26, 28, 30, 32, 35, 37, 40, 43, 46, 49, 53, 57, 61, 65, 70, 75, 80, 86, 92, 98, 106, 113, 121, 130, 139, 149, 160, 171, 184, 197};

    public final String name = "Amplifier";
    public final String address = "00:11:22:AA:BB:CC";

    // The amplifier's own state.
    public volatile int masterVolume = 40, input = 0, bass = 0, treble = 0, subLevel = 0, balance = 0, brightness = 5;
    public final int[] inputOffsets = new int[6];
    public volatile boolean autoBrightness = false, bluetooth = true, autoEq = false, autoEqAvailable = true;
    public final String[] inputNames = {"Analog 1", "Analog 2", "Optical", "Coax", "Stream"};
    /** Level in dBFS of what plays on each input, the source of the level meters. */
    public final float[] inputLevelsDb = {-12, -30, -45, -45, -18};
    public volatile String deviceName = "Amplifier", firmware = "1.0.0", hardware = "A1", latestFirmware = "1.1.0";
    public volatile int updateStatus = 0;
    /** How many of the next updates fail while downloading (status 5). */
    public volatile int updatesToFail = 0;
    /** Per button: 0 not learned, 1 learned, 2 and 3 the two learning phases. */
    public final int[] learnStates = new int[13];
    public volatile int learning = -1;
    /** 0 off, 1 playing, 2 done playing; the channel it plays: 1 speakers, 0 sub, 2 and 3 both. */
    public volatile int generator = 0, signalChannel = -1, crossover = 80;
    public final Map<Integer, short[]> passGains = new ConcurrentHashMap<>();
    public volatile String wifiSsid = "", wifiPassword = "";
    public volatile boolean wifiConnected = false;
    /** When the last frame from the app arrived, in System.currentTimeMillis(). */
    public volatile long lastHeard;

    public long signalMillis = 3000, learnTimeoutMillis = 10000, updateStepMillis = 1000;
    /** The BLE connection interval: what the app writes reaches the amplifier at the next event. */
    public long intervalMillis = 30;

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "amplifier");
        thread.setDaemon(true);
        return thread;
    });
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private byte[] received = new byte[0];
    private int pushId = 0, learnRun = 0;
    private long sampleIndex = 0;

    /** Advertises the service so a scan finds it, accepts connections, and takes the microphone. */
    public void placeInRange(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::connected);
        // Flags, the service UUID (little-endian) and the complete local name.
        byte[] uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits())
                .putLong(SERVICE.getLeastSignificantBits()).array();
        ByteBuffer advertisement = ByteBuffer.allocate(23 + name.length()).put(new byte[] {2, 1, 6, 17, 7});
        for (int i = 15; i >= 0; i--) advertisement.put(uuid[i]);
        advertisement.put((byte) (name.length() + 1)).put((byte) 9).put(text(name));
        // This one ScanResult is built once and sent with every advertisement, so its RSSI stays
        // at -50 and its timestamp at the moment placeInRange ran; a real scan gives each sighting
        // its own timestamp and a measured RSSI.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement.array()), -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // Like a BLE peripheral, it advertises every 100 ms while no phone is connected to it.
        radio.scheduleWithFixedDelay(() -> {
            if (linked()) return;
            try {
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                    if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                            || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            } catch (ConcurrentModificationException e) {
                // a scan started meanwhile; the next advertisement reaches it
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                // isBlocking is ignored: every read fills all size samples and sleeps for their
                // duration. A non-blocking AudioRecord read returns at once with only what is
                // buffered.
                for (int i = 0; i < size; i++) audioData[offset + i] = sample(sampleIndex++);
                try {
                    Thread.sleep(size * 1000L / SAMPLE_RATE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** A press of a remote button at the amplifier's receiver while it learns one. */
    public void pressRemoteButton() {
        radio.execute(() -> {
            int button = learning;
            if (button < 0) return;
            learnStates[button] = learnStates[button] == 2 ? 3 : 1;
            if (learnStates[button] == 1) learning = -1;
            push(0x01B2, new byte[] {(byte) button});
        });
    }

    private void connected(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] chunk = c.getValue().clone();
                radio.schedule(() -> receive(chunk), intervalMillis, TimeUnit.MILLISECONDS);
                app.onCharacteristicWrite(g, c, status);
            }
        });
        radio.execute(() -> {
            gatt = newGatt;
            appCallback = app;
            notifyCharacteristic = notify;
            received = new byte[0];
            shadowGatt.notifyConnection(address);
        });
    }

    /** Joins the written chunks until one ends the frame, then answers it. */
    private void receive(byte[] chunk) {
        received = concat(received, chunk);
        if (chunk[chunk.length - 1] != (byte) 0xC0) return;
        byte[] frame = unescape(received);
        received = new byte[0];
        lastHeard = System.currentTimeMillis();
        int code = (frame[0] & 0xFF) << 8 | frame[1] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 5, frame.length);
        if (frame[3] != 0) return; // the app's ack of a report
        byte[] answer = frame[2] == 0 ? query(code, data) : set(code, data);
        send(code, frame[2], answer == null ? 2 : 1, 0, answer);
    }

    private byte[] query(int code, byte[] data) {
        switch (code) {
            case 0x0040: return value(masterVolume);
            case 0x0041: return new byte[] {0, data[1], (byte) inputOffsets[data[1]]};
            case 0x0042: return value(subLevel);
            case 0x0043: return value(treble);
            case 0x0044: return value(bass);
            case 0x0045: return value(input);
            case 0x0046: return value(balance);
            case 0x0048: return meters();
            case 0x0150: return label(data[1]);
            case 0x0151: return value(autoBrightness ? 1 : 0);
            case 0x0152: return value(brightness);
            case 0x0171: return value(autoEqAvailable ? 1 : 0);
            case 0x0173: return value(autoEq ? 1 : 0);
            case 0x0190: return value(bluetooth ? 1 : 0);
            case 0x0001: return text(firmware);
            case 0x0002: return text(hardware);
            case 0x0024: return text(deviceName);
            case 0x0025: return text(latestFirmware);
            case 0x0027: return value(updateStatus);
            case 0x01B3: return new byte[] {data[0], (byte) learnStates[data[0]]};
            case 0x0177: return new byte[] {0, (byte) generator};
            case 0x01D6: return text(networkReport(new String(data, StandardCharsets.UTF_8)));
            default: return null;
        }
    }

    /** Stores what the app sets and answers with it; null answers with a bare ack. */
    private byte[] set(int code, byte[] data) {
        int last = data.length > 0 ? data[data.length - 1] : 0;
        switch (code) {
            case 0x0040: masterVolume = last; break;
            case 0x0041: inputOffsets[data[1]] = data[2]; break;
            case 0x0042: subLevel = last; break;
            case 0x0043: treble = last; break;
            case 0x0044: bass = last; break;
            case 0x0045: input = last; break;
            case 0x0046: balance = last; break;
            case 0x0151: autoBrightness = last != 0; break;
            case 0x0152: brightness = last; break;
            case 0x0173: autoEq = last != 0; break;
            case 0x0190: bluetooth = last != 0; break;
            case 0x0024: deviceName = new String(data, StandardCharsets.UTF_8); break;
            case 0x0150: inputNames[data[1]] = new String(data, 3, data[2] & 0xFF, StandardCharsets.UTF_8); break;
            case 0x0047: crossover = ByteBuffer.wrap(data).getShort(2); break;
            case 0x0174: playSignal(last); break;
            case 0x0175: generator = 0; signalChannel = -1; break;
            case 0x0026: update(1); break;
            case 0x01B0: learn(last); break;
            case 0x01B1: if (learning >= 0) learnStates[learning] = 0; learning = -1; break;
            case 0x01B4: learnStates[last] = 0; break;
            case 0x0048: takeGains(data); return null;
            case 0x01D6: joinWifi(new String(data, StandardCharsets.UTF_8)); return null;
            default: return null;
        }
        return data;
    }

    private void playSignal(int channel) {
        signalChannel = channel;
        generator = 1;
        push(0x0176, value((int) (signalMillis / 1000)));
        radio.schedule(() -> {
            if (generator != 1) return;
            generator = 2;
            push(0x0176, value(0));
        }, signalMillis, TimeUnit.MILLISECONDS);
    }

    /** Keeps a pass's band gains; the sub pass and the far-field pass are answered with results. */
    private void takeGains(byte[] data) {
        short[] gains = new short[(data.length - 2) / 2];
        ByteBuffer.wrap(data, 2, gains.length * 2).asShortBuffer().get(gains);
        passGains.put((int) data[1], gains);
        short[] speakers = passGains.get(2);
        if (data[1] == 1 && speakers != null) {
            // The sub is matched to the speakers' level: the mean difference of their near fields.
            float difference = 0;
            for (int i = 0; i < gains.length; i++) difference += speakers[i] - gains[i];
            subLevel = Math.max(-12, Math.min(3, Math.round(difference / gains.length / 10)));
            push(0x0042, value(subLevel));
        } else if (data[1] == 3) {
            // Each band is corrected toward the mean far-field level, by 12 dB at most.
            float mean = 0;
            for (short gain : gains) mean += gain / (float) gains.length;
            ByteBuffer correction = ByteBuffer.allocate(2 + gains.length * 2).put((byte) 0).put((byte) 3);
            for (short gain : gains) correction.putShort((short) Math.max(-120, Math.min(120, Math.round(mean - gain))));
            push(0x0048, correction.array());
        }
    }

    private void learn(int button) {
        int run = ++learnRun;
        learning = button;
        learnStates[button] = 2;
        push(0x01B2, new byte[] {(byte) button});
        radio.schedule(() -> {
            if (run != learnRun || learning != button) return;
            learning = -1;
            learnStates[button] = 0;
            push(0x01B2, new byte[] {(byte) button});
        }, learnTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void update(int status) {
        updateStatus = status;
        push(0x0028, value(status));
        if (status == 5) return;
        radio.schedule(() -> {
            if (status == 1 && updatesToFail > 0) {
                updatesToFail--;
                update(5);
            } else if (status < 3) {
                update(status + 1);
            } else {
                // Installed: the amplifier reboots on the new firmware and drops the link.
                firmware = latestFirmware;
                updateStatus = 0;
                dropLink();
            }
        }, updateStepMillis, TimeUnit.MILLISECONDS);
    }

    private void joinWifi(String config) {
        String[] fields = config.split(",", -1);
        wifiSsid = fields[8].replace("%2C", ",").replace("%25", "%");
        wifiPassword = fields[9].replace("%2C", ",").replace("%25", "%");
        // Any non-empty SSID counts as joined, whatever the password; a real join also needs the
        // network in range and, if it is secured, the right key.
        wifiConnected = !wifiSsid.isEmpty();
        push(0x01D6, text(networkReport("wlan0")));
    }

    /** Interface, address, netmask, gateway, DNS, MAC, host name and link status, in 13 fields. */
    private String networkReport(String iface) {
        boolean wlan = iface.equals("wlan0");
        if (wlan && !wifiConnected) return iface + ",,,,,,,,,,,,disconnected";
        return iface + (wlan ? ",192.0.2.21" : ",192.0.2.20") + ",255.255.255.0,192.0.2.1,192.0.2.1,,,,"
                + (wlan ? "00:11:22:AA:BB:CD" : "00:11:22:AA:BB:CE") + ",,,amplifier,connected";
    }

    /** {0, 0} then input left, input right, output left, output right in tenths of a dB. */
    private byte[] meters() {
        float in = inputLevelsDb[Math.max(0, Math.min(4, input))];
        float out = in + inputOffsets[Math.max(0, Math.min(4, input))]
                + (float) (20 * Math.log10(Math.max(1, masterVolume) / 100.0));
        ByteBuffer levels = ByteBuffer.allocate(10).put((byte) 0).put((byte) 0);
        for (float level : new float[] {in, in, out, out}) {
            levels.putShort((short) Math.max(-500, Math.min(0, Math.round(level * 10))));
        }
        return levels.array();
    }

    /** The test signal as the phone's microphone hears it through the speakers, over faint room noise. */
    private short sample(long n) {
        double value = (Math.random() - .5) / 8192;
        if (generator == 1) {
            for (int band : BANDS) {
                double speakers = band * band / (band * band + 80.0 * 80.0);
                double sub = crossover * crossover / (band * band + (double) crossover * crossover);
                double gain = signalChannel == 1 ? speakers : signalChannel == 0 ? sub : (speakers + sub) / 2;
                value += 0.02 * gain * Math.sin(2 * Math.PI * band * n / SAMPLE_RATE);
            }
        }
        return (short) Math.round(value * Short.MAX_VALUE);
    }

    /**
     * Linked while the app's GATT is connected. The app may close it without a disconnect
     * callback: that ends the link too.
     */
    private boolean linked() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
    }

    /** The amplifier switched off or out of range: the link drops. */
    public void dropLink() {
        if (!linked()) return;
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        shadowGatt.notifyDisconnection(address);
    }

    private void push(int code, byte[] payload) {
        pushId = pushId % 255 + 1;
        send(code, 1, 0, pushId, payload);
    }

    /** Sends a frame as notifications of 20 bytes at most. */
    private void send(int code, int op, int ackType, int id, byte[] payload) {
        if (!linked()) return;
        byte[] frame = new byte[] {(byte) (code >> 8), (byte) code, (byte) op, (byte) ackType, (byte) id};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : payload == null ? frame : concat(frame, payload)) {
            if (b == (byte) 0xC0 || b == (byte) 0xDB) {
                out.write(0xDB);
                out.write(b == (byte) 0xC0 ? 0xDC : 0xDD);
            } else {
                out.write(b);
            }
        }
        out.write(0xC0);
        byte[] bytes = out.toByteArray();
        for (int i = 0; i < bytes.length; i += 20) {
            notifyCharacteristic.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            appCallback.onCharacteristicChanged(gatt, notifyCharacteristic);
        }
    }

    private static byte[] unescape(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frame.length - 1; i++) {
            out.write(frame[i] == (byte) 0xDB ? (frame[++i] == (byte) 0xDC ? 0xC0 : 0xDB) : frame[i]);
        }
        return out.toByteArray();
    }

    private byte[] label(int slot) {
        byte[] text = text(inputNames[slot]);
        return concat(new byte[] {0, (byte) slot, (byte) text.length}, text);
    }

    private static byte[] value(int value) {
        return new byte[] {(byte) value};
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
