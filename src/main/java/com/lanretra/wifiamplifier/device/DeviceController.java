/*
 * Sits between the UI and a BleManager. Commands are built as Command packets and enqueued on the
 * connection. Replies arrive later through observePackets into handleResponse, which decodes each
 * one by its four-character code into one shared, mutable DeviceState. When the connection reports
 * CONNECTED, handleConnectionState replaces that state with a fresh one and enqueues a fixed batch
 * of queries, so the state refills as replies come back. Observers get that same state object from
 * two PublishSubjects, but only for packets flagged complete. getDeviceState reads it at any time,
 * and getInstance caches one controller per process.
 */
package com.lanretra.wifiamplifier.device;

import android.content.Context;
import android.support.v4.util.Pair;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanretra.wifiamplifier.ble.BleManager;
import com.lanretra.wifiamplifier.ble.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Facade for the device connection and the device state.
 */
public class DeviceController {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static DeviceController instance;
    
    private BleManager connection;
    private FirebaseAnalytics analytics;
    /**
     * Replaced, not mutated, on each CONNECTED event, so a reference taken earlier from
     * getDeviceState stops receiving updates after a reconnect.
     */
    private DeviceState state = new DeviceState();
    /**
     * Emits the shared state object itself after each complete packet. PublishSubject gives late
     * subscribers only later emissions, so they should read getDeviceState for the current values.
     */
    private PublishSubject<DeviceState> stateSubject;
    /**
     * Same emissions as stateSubject, each paired with the reply's code so a subscriber can react
     * to one kind of packet.
     */
    private PublishSubject<Pair<String, DeviceState>> namedStateSubject;

    /**
     * Create the controller.
     *
     * @param connection Connection to the device.
     */
    private DeviceController(BleManager connection, Context context) {
        this.connection = connection;
        // subscribeOn moves both subscriptions to the computation scheduler, so
        // handleConnectionState and handleResponse may run off the main thread.
        this.connection.observeConnectionState().subscribeOn(Schedulers.computation()).subscribe(pair -> DeviceController.this.handleConnectionState(pair));
        this.connection.observePackets().subscribeOn(Schedulers.computation()).subscribe(pair -> DeviceController.this.handleResponse(pair));
        this.stateSubject = PublishSubject.create();
        this.namedStateSubject = PublishSubject.create();
        this.analytics = FirebaseAnalytics.getInstance(context);
    }
    
    /**
     * Get the shared instance of the controller.
     * 
     * @param context Android Context.
     * @return Singleton instance of device controller.
     */
    public static DeviceController getInstance(Context context) {
        if (instance == null) {
            // BleManager gets the application context. Once the instance exists, the context
            // passed to later calls is ignored.
            instance = new DeviceController(new BleManager(context.getApplicationContext()), context);
        }
        return instance;
    }
    
    // Connection interfaces.
    public Observable<ScanResult> observeScanResults() { return connection.scan(); }
    public Observable<RxBleClient.State> observeAdapterState() { return connection.observeAdapterState(); }
    public RxBleClient.State getAdapterState() { return connection.getAdapterState(); }
    public void connect(RxBleDevice device) { connection.connect(device); }
    public Observable<Pair<RxBleDevice, RxBleConnection.RxBleConnectionState>> observeConnectionStates() {
        return connection.observeConnectionState();
    }
    public Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> getConnectionState() {
        return connection.getConnectionState();
    }
    
    /**
     * Get an observable stream of state updates.
     */
    public Observable<DeviceState> observeDeviceState() {
        // hide() returns a view that cannot be cast back to the subject, so callers can subscribe
        // but cannot push states.
        return this.stateSubject.hide();
    }

    /**
     * Get an observable stream of state updates keyed by the packet command code.
     */
    public Observable<Pair<String, DeviceState>> observeNamedStates() {
        return this.namedStateSubject.hide();
    }
    
    /**
     * Get the current device state.
     */
    public DeviceState getDeviceState() {
        // Returns the live object that handleResponse mutates, not a snapshot.
        return this.state;
    }

    /**
     * Disconnect from the device.
     */
    public void disconnect() {
        connection.disconnect();
    }
    
    /**
     * Send a command to the connection.
     *
     * @param state New connection state.
     */
    public void setConnectionState(RxBleConnection.RxBleConnectionState state) {
        connection.setConnectionState(state);
    }
    
    /**
     * Handle connection state changes; on connect, reset the state and query the device.
     *
     * @param pair Device and its connection state.
     */
    private void handleConnectionState(Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> pair) {
        RxBleDevice device = pair.first;
        RxBleConnection.RxBleConnectionState connectionState = pair.second;
        
        // Every connection state other than CONNECTED is ignored, so after a disconnect the last
        // values stay in place.
        switch (connectionState) {
            case CONNECTED:
                // Reset state
                this.state = new DeviceState();

                // Query the current state.
                this.queryMasterVolume();
                // Inputs 0..4 match the five label slots that handleResponse maps for code 0150.
                this.queryInputName(0);
                this.queryInputName(1);
                this.queryInputName(2);
                this.queryInputName(3);
                this.queryInputName(4);
                this.queryInput();
                // Channels 0..4 are queried here. The 0041 handler also accepts index 5, which no
                // query in this batch asks for.
                this.queryChannelVolume(0);
                this.queryChannelVolume(1);
                this.queryChannelVolume(2);
                this.queryChannelVolume(3);
                this.queryChannelVolume(4);
                this.queryFirmwareVersion();
                this.queryLatestVersion();
                this.queryHardwareVersion();
                this.queryTreble();
                this.queryBass();
                this.querySubVolume();
                this.queryScreenBrightness();
                this.queryAutoBrightness();
                this.queryBalance();
                this.queryAutoEqAvailable();
                this.queryAutoEq();
                // setWifiSsid enqueues an 01D6 query, so this call and the eth0 call below ask for
                // the network record of both interfaces; the 01D6 handler decides which one is
                // shown.
                this.setWifiSsid("wlan0");
                this.queryBluetoothPairing();
                this.queryDeviceName();
                this.setWifiSsid("eth0");
                // setStandbyTimer sends an 01B3 query whose reply sets one channel learn state.
                // Indices 0..12 cover the 13 entries of DeviceState's channel state array.
                this.setStandbyTimer(0);
                this.setStandbyTimer(1);
                this.setStandbyTimer(2);
                this.setStandbyTimer(3);
                this.setStandbyTimer(4);
                this.setStandbyTimer(5);
                this.setStandbyTimer(6);
                this.setStandbyTimer(7);
                this.setStandbyTimer(8);
                this.setStandbyTimer(9);
                this.setStandbyTimer(10);
                this.setStandbyTimer(11);
                this.setStandbyTimer(12);
                break;
            default:
        }
    }

    /**
     * Process messages from the amplifier.
     *
     * @param pair Incoming packet and whether the state should be published.
     */
    private void handleResponse(Pair<Command, Boolean> pair) {
        Command result = pair.first;
        // When this is false, the reply is still applied to state but nothing is emitted.
        // Observers see the change only with a later complete packet.
        boolean complete = pair.second;
        
        // Unknown codes fall through to default and change nothing, but a complete one still
        // triggers an emission below.
        switch (result.getCode()) {
            case "0040":
                state.setMasterVolume(result.getIntValue());
                break;

            // Channel volumes.
            case "0041":
                // Channel indices outside 0..5 are dropped without changing state.
                switch (result.getChannelIndex()) {
                case 0:
                    state.setChannel0Volume(result.getIntValue());
                    break;
                case 1:
                    state.setChannel1Volume(result.getIntValue());
                    break;
                case 2:
                    state.setChannel2Volume(result.getIntValue());
                    break;
                case 3:
                    state.setChannel3Volume(result.getIntValue());
                    break;
                case 4:
                    state.setChannel4Volume(result.getIntValue());
                    break;
                case 5:
                    state.setChannel5Volume(result.getIntValue());
                    break;
                }
                break;
            
            case "0045":
                state.setSelectedInput(result.getIntValue());
                break;
            case "0043":
                state.setTrebleLevel(result.getIntValue());
                break;
            case "0044":
                state.setBass(result.getIntValue());
                break;
            // Reply to querySubVolume and setSubVolume, stored as loudnessLevel.
            case "0042":
                state.setLoudnessLevel(result.getIntValue());
                break;
            // Reply to the screen brightness commands, stored as surroundLevel, which
            // DeviceState.getScreenBrightness returns.
            case "0152":
                state.setSurroundLevel(result.getIntValue());
                break;
            // Reply to the auto brightness commands, stored as muted and read back through
            // isAutoBrightnessEnabled.
            case "0151":
                state.setMuted(result.getBooleanValue());
                break;
            // Reply to setAutoEq and queryAutoEq, stored as pairingEnabled and read back through
            // isAutoEqEnabled.
            case "0173":
                state.setPairingEnabled(result.getBooleanValue());
                break;
            // Reply to queryAutoEqAvailable, stored as generatorEnabled and read back through
            // isAutoEqAvailable.
            case "0171":
                state.setGeneratorEnabled(result.getBooleanValue());
                break;
            case "0172":
                state.setStreamingActive(result.getBooleanValue());
                break;
            case "0170":
                state.setWifiEnabled(result.getBooleanValue());
                break;
            
            // Reply to queryFirmwareVersion, read back through getWifiIp.
            case "0001":
                state.setWifiIp(result.getString());
                break;
            // Reply to queryHardwareVersion, read back through getWifiGateway.
            case "0002":
                state.setWifiGateway(result.getString());
                break;
            // Reply to queryDeviceName and setDeviceName, read back through getDeviceName.
            case "0024":
                state.setDeviceNameKey(result.getString());
                break;
            case "01D6":
                // The payload is a comma-separated record; 12 commas split it into 13 fields,
                // indices 0..12. String.split drops trailing empty strings, so a record whose last
                // field is empty yields fewer than 13 entries and is handled as not connected.
                String[] result2 = result.getString().split(",");
                // Only a record with field 12 exactly "connected" fills the network values. Fields
                // 0 to 4, 8 and 11 are copied and the rest are skipped.
                if (result2.length > 12 && result2[12].equals("connected")) {
                    state.setInterfaceName(result2[0]);
                    state.setIpAddress(result2[1]);
                    state.setNetmask(result2[2]);
                    state.setGateway(result2[3]);
                    state.setDns(result2[4]);
                    state.setMacAddress(result2[8]);
                    state.setHostName(result2[11]);
                    // In this branch field 12 is "connected", so an interface other than wlan0 or
                    // eth0 shows the plain text "connected".
                    if (result2[0].equals("wlan0"))
                        state.setStatusText("connected to wifi");
                    else if (result2[0].equals("eth0"))
                        state.setStatusText("connected to ethernet");
                    else
                        state.setStatusText(result2[12]);
                } else if (state.getStatusText().substring(0, 9).equals("connected")
                        && result2[0].equals(state.getInterfaceName())) {
                    // Reached when the record is not connected, the current text starts with
                    // "connected" and field 0 names the interface last stored. A report for the
                    // other interface leaves the shown connection intact: with state from wlan0, a
                    // non-connected eth0 record changes nothing.
                    state.setStatusText("disconnected");
                    state.setInterfaceName("");
                    state.setIpAddress("");
                    state.setNetmask("");
                    state.setGateway("");
                    state.setDns("");
                    state.setMacAddress("");
                    state.setHostName("");
                }
                break;
            // Reply to queryLatestVersion, read back through getWifiMask.
            case "0025":
                state.setWifiMask(result.getString());
                break;
            // 0190 is the code of setBluetoothPairing and queryBluetoothPairing. Its value is
            // stored as powerOn, which isBluetoothEnabled returns.
            case "0190":
                Log.d("Repository", "BT_PAIR_MODE_ID: " + result.getBooleanValue());
                state.setPowerOn(result.getBooleanValue());
                break;
            case "0028":
                // No value from this reply is stored. It only triggers a follow-up 0027 query,
                // whose reply sets updateStatus.
                queryUpdateStatus();
                break;
            case "0027":
                // Values outside 0..5 leave the previous status in place.
                switch (result.getIntValue()) {
                case 0:
                    state.setUpdateStatus(DeviceState.UpdateStatus.NOT_UPDATING);
                    break;
                case 1:
                    state.setUpdateStatus(DeviceState.UpdateStatus.DOWNLOADING);
                    break;
                case 2:
                    state.setUpdateStatus(DeviceState.UpdateStatus.EXTRACTING);
                    break;
                case 3:
                    state.setUpdateStatus(DeviceState.UpdateStatus.INSTALLING);
                    break;
                case 4:
                    state.setUpdateStatus(DeviceState.UpdateStatus.SUCCESS);
                    break;
                case 5:
                    state.setUpdateStatus(DeviceState.UpdateStatus.FAILED);
                    break;
                }
                break;

            case "0046":
                state.setSpeakerBalance(result.getIntValue());
                break;

            // Input labels.
            case "0150":
                // The text comes from getLabelAt(2) and the slot from getLabelIndex. Slots 0..4
                // follow the same order as queryInputName's input argument; other slots are
                // ignored.
                Log.d("Repository", result.getLabelAt(2));
                switch (result.getLabelIndex()) {
                    case 0:
                        state.setAnalog1Label(result.getLabelAt(2));
                        break;
                    case 1:
                        state.setAnalog2Label(result.getLabelAt(2));
                        break;
                    case 2:
                        state.setOpticalLabel(result.getLabelAt(2));
                        break;
                    case 3:
                        state.setCoaxLabel(result.getLabelAt(2));
                        break;
                    case 4:
                        state.setStreamingLabel(result.getLabelAt(2));
                        break;
                }
                break;

            case "01B3":
                byte[] learnData = result.getBytes();
                DeviceState.LearnState[] learnStates = DeviceState.LearnState.values();
                // Byte 0 is the channel index and byte 1 an ordinal into LearnState.values(), so
                // the enum's declaration order defines the decoding. Java bytes are signed, so
                // 0x80 or more reads negative and is rejected here (ordinal) or by setChannelState
                // (index). Example: bytes {3, 1} mark channel 3 LEARNED.
                if (learnData != null && learnData.length >= 2
                        && learnData[1] >= 0 && learnData[1] < learnStates.length) {
                    state.setChannelState(learnData[0], learnStates[(int) learnData[1]]);
                }
                break;

            case "0177":
                Log.d("Repository", "GENERATOR_STATUS_REQUEST_ID");
                // Values 0..2 map in order to the GeneratorState constants; other values keep the
                // previous state.
                switch (result.getIntValue()) {
                case 0:
                    state.setGeneratorState(DeviceState.GeneratorState.GENERATOR_OFF);
                    break;
                case 1:
                    state.setGeneratorState(DeviceState.GeneratorState.GENERATOR_PLAYING);
                    break;
                case 2:
                    state.setGeneratorState(DeviceState.GeneratorState.GENERATOR_DONE_PLAYING);
                    break;
                }
                break;

            case "0176":
                state.setGeneratorSeconds(result.getIntValue());
                // Each seconds report also sends a status query carrying the same value, so a 0177
                // reply can follow each 0176 reply.
                this.queryGeneratorStatus(result.getIntValue());
                break;

            // Presets when the second byte is 0, otherwise 34 band gains (big-endian shorts, in tenths).
            case "0048":
                // Byte 1 selects the layout. A (short) cast of a byte keeps its sign, so this test
                // is the same as byte 1 equal to 0.
                if ((short) result.getBytes()[1] == 0) {
                    short presetB, presetC, presetD, timerSeconds;
                    // Each value is a big-endian signed 16-bit field, starting at byte offsets 2,
                    // 4, 6 and 8. For example, the bytes 0x00 0x3C give 60.
                    presetB = ByteBuffer.wrap(Command.slice(2, 4, result.getBytes())).order(ByteOrder.BIG_ENDIAN).getShort();
                    presetC = ByteBuffer.wrap(Command.slice(4, 6, result.getBytes())).order(ByteOrder.BIG_ENDIAN).getShort();
                    presetD = ByteBuffer.wrap(Command.slice(6, 8, result.getBytes())).order(ByteOrder.BIG_ENDIAN).getShort();
                    timerSeconds = ByteBuffer.wrap(Command.slice(8, 10, result.getBytes())).order(ByteOrder.BIG_ENDIAN).getShort();
                    state.setPresetB(presetB);
                    state.setPresetC(presetC);
                    state.setPresetD(presetD);
                    state.setTimerSeconds(timerSeconds);
                } else {
                    int[] eq = new int[34];
                    // Band i passes offsets (i+1)*2 to (i+1)*2+2 to slice, so band 0 uses 2..4 and
                    // band 33 uses 68..70. Integer division truncates toward zero: 0xFF 0xD3 is
                    // -45 and becomes -4, while 45 becomes 4.
                    for (int i = 0; i < 34; i++)
                        eq[i] = ByteBuffer.wrap(Command.slice((i + 1) * 2, (i + 1) * 2 + 2, result.getBytes())).order(ByteOrder.BIG_ENDIAN).getShort() / 10;
                    // A new array is stored on each reply, replacing the 34-entry default.
                    state.setEqBandGains(eq);
                }
                break;

            case "01B2":
                // An 01B2 reply becomes an 01B3 learn-state query for the index it carries.
                setStandbyTimer(result.getIntValue());
                break;

            default:
                break;
                
        }
        
        // Both subjects receive the same mutable state object, so a subscriber that keeps it sees
        // later changes too unless it copies the values.
        if (complete) {
            this.stateSubject.onNext(state);
            this.namedStateSubject.onNext(Pair.create(result.getCode(), state));
        }
    }

    //=================================================================
    // Commands (second argument: 0 = query, 1 = set)
    //=================================================================

    public void queryMasterVolume() {
        // Queries carry no payload. The reply is not returned here; it arrives later through
        // handleResponse.
        connection.enqueuePacket(new Command("0040", 0));
    }

    public void setMasterVolume(int volume) {
        connection.enqueuePacket(new Command("0040", 1, volume));
    }

    /**
     * Request the volume of one channel.
     */
    public void queryChannelVolume(int channel) {
        // The leading 0 byte comes before the channel number. The (byte) cast keeps only the low 8
        // bits, so channel 256 would be sent as 0.
        byte[] data = {0, (byte)channel};
        connection.enqueuePacket(new Command("0041", 0, data));
    }
    
    /**
     * Set the volume level of one of the channels.
     * 
     * @param channel Channel number.
     * @param volume Volume level.
     */
    public void setChannelVolume(int channel, int volume) {
        // volume is cut to one byte the same way: 200 is sent as 0xC8, which reads as -56 in Java
        // but carries the same bits.
        byte[] data = {0, (byte)channel, (byte)volume};
        connection.enqueuePacket(new Command("0041", 1, data));
    }

    public void queryInput() {
        connection.enqueuePacket(new Command("0045", 0));
    }

    public void selectInput(int input) {
        connection.enqueuePacket(new Command("0045", 1, input));
    }

    public void queryTreble() {
        connection.enqueuePacket(new Command("0043", 0));
    }

    public void setTreble(int treble) {
        connection.enqueuePacket(new Command("0043", 1, treble));
    }
    
    public void queryBass() {
        connection.enqueuePacket(new Command("0044", 0));
    }

    public void setBass(int bass) {
        connection.enqueuePacket(new Command("0044", 1, bass));
    }

    public void querySubVolume() {
        connection.enqueuePacket(new Command("0042", 0));
    }

    public void setSubVolume(int subVolume) {
        connection.enqueuePacket(new Command("0042", 1, subVolume));
    }

    public void queryScreenBrightness() {
        connection.enqueuePacket(new Command("0152", 0));
    }

    public void setScreenBrightness(int brightness) {
        connection.enqueuePacket(new Command("0152", 1, brightness));
    }

    public void queryAutoBrightness() {
        connection.enqueuePacket(new Command("0151", 0));
    }

    /**
     * @param enabled Sent as 1 when true, 0 otherwise.
     */
    public void setAutoBrightness(boolean enabled) {
        connection.enqueuePacket(new Command("0151", 1, enabled ? 1 : 0));
    }

    public void queryBalance() {
        connection.enqueuePacket(new Command("0046", 0));
    }

    public void setBalance(int balance) {
        connection.enqueuePacket(new Command("0046", 1, balance));
    }

    public void setAutoEq(boolean enabled) {
        // This uses the boolean form of Command, unlike setAutoBrightness, which converts to 1 or
        // 0 itself.
        connection.enqueuePacket(new Command("0173", 1, enabled));
    }

    public void queryAutoEqAvailable() {
        connection.enqueuePacket(new Command("0171", 0));
    }

    public void queryAutoEq() {
        connection.enqueuePacket(new Command("0173", 0));
    }

    /**
     * Request the label of one input.
     */
    public void queryInputName(int input) {
        byte[] data = {0, (byte)input};
        connection.enqueuePacket(new Command("0150", 0, data));
    }

    /**
     * Set the label of one input.
     */
    public void setInputName(int input, String name) {
        byte[] slot = {0, (byte)input};
        // getBytes() uses the platform default charset (UTF-8 on Android), so the byte count can
        // exceed name.length() for non-ASCII text.
        byte[] nameBytes = name.getBytes();
        // The payload is the two slot bytes followed by the name bytes as built by
        // Command.withLength.
        connection.enqueuePacket(new Command("0150", 1, Command.concat(slot, Command.withLength(nameBytes))));
    }

    public void queryFirmwareVersion() {
        connection.enqueuePacket(new Command("0001", 0));
    }

    public void queryHardwareVersion() {
        connection.enqueuePacket(new Command("0002", 0));
    }

    /**
     * Request the network info of the given interface.
     */
    public void setWifiSsid(String ssid) {
        // Sends an 01D6 query (code 0) naming an interface such as wlan0 or eth0. The reply is the
        // 13-field record parsed in handleResponse.
        connection.enqueuePacket(new Command("01D6", 0, ssid));
    }

    /**
     * Configure wlan0; "%" and "," in the values are escaped.
     */
    public void setWifiAddress(String address, String mask) {
        String s = address, m = mask;
        // "%" must be replaced before ",", because the "," step emits a "%" that would otherwise
        // be escaped again. Example: "a,b%" becomes "a,b%25", then "a%2Cb%25".
        s = s.replace("%", "%25");
        s = s.replace(",", "%2C");
        m = m .replace("%", "%25");
        m = m .replace(",", "%2C");
        // The payload has 13 comma-separated fields: wlan0 at index 0, seven empty fields, the
        // escaped address at 8, the mask at 9, dhcp at 10, then two empty fields. Escaping stops a
        // comma inside a value from shifting the later fields.
        connection.enqueuePacket(new Command("01D6", 1, "wlan0,,,,,,,," + s + "," + m + "," + "dhcp,,"));
    }

    public void setAutoStandby(int timerInterval) {
        // timerInterval is sent as one byte after a leading 0, so only its low 8 bits are kept.
        byte[] data = {0, (byte)timerInterval};
        connection.enqueuePacket(new Command("0174", 1, data));

    }

    public void setEqBand(int index) {
        // EqualizerBand takes (index, type, centerFrequency, q, gain), so this method's index
        // argument becomes centerFrequency, with type 7 and q and gain both 0.
        connection.enqueuePacket(new Command("0047",
                1,
                new EqualizerBand(0, 7, index, 0, 0)));
    }

    public void resetEqBand() {
        // Sends an all-zero band. The constructor still runs computeCoefficients on these values.
        connection.enqueuePacket(new Command("0047",
                1,
                new EqualizerBand(0, 0, 0, 0, 0)));
    }

    public void resetEqualizer() {
        connection.enqueuePacket(new Command("0175", 1));
    }

    public void queryLatestVersion() {
        connection.enqueuePacket(new Command("0025", 0));
    }

    /**
     * Request the firmware update status.
     */
    public void queryUpdateStatus() {
        connection.enqueuePacket(new Command("0027", 0));
    }

    public void startUpdate() {
        connection.enqueuePacket(new Command("0026", 1));
    }

    public void setChannelGain(int chain) {
        connection.enqueuePacket(new Command("01B0", 1, chain));
    }

    public void resetChannelGain() {
        connection.enqueuePacket(new Command("01B1", 1));
    }

    /**
     * Request the learn state of one channel.
     */
    public void setStandbyTimer(int timeout) {
        // Sends 01B3 with code 0. handleResponse decodes the reply into one channel learn state,
        // and timeout is used as the channel index.
        connection.enqueuePacket(new Command("01B3", 0, timeout));
    }

    public void setPresetAddress(int presetNumber) {
        connection.enqueuePacket(new Command("01B4", 1, presetNumber));
    }

    /**
     * Request the generator status.
     */
    public void queryGeneratorStatus(int seconds) {
        // seconds is sent as one byte after a leading 0, so values above 255 wrap.
        byte[] data = {0, (byte)seconds};
        connection.enqueuePacket(new Command("0177", 0, data));
    }

    public void setEqPresets(int preset, short[] data) {
        // preset and data are handed to Command as they are; how they are packed is decided there.
        connection.enqueuePacket(new Command("0048", 1, preset, data));
    }

    public void queryEqPresets(int preset) {
        byte[] data = {0, (byte)preset};
        connection.enqueuePacket(new Command("0048", 0, data));
    }

    public void setBluetoothPairing(boolean enablePairing) {
        connection.enqueuePacket(new Command("0190", 0x01, enablePairing ? 1 : 0));
    }

    public void queryBluetoothPairing() {
        connection.enqueuePacket(new Command("0190", 0x00));
    }

    public void queryDeviceName() {
        connection.enqueuePacket(new Command("0024", 0x00));
    }

    public void setDeviceName(String name) {
        connection.enqueuePacket(new Command("0024", 0x01, name));
    }
}
