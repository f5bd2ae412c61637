/*
 * Holds the last known values decoded from device replies. Defaults come from the field
 * initializers and the constructor, so a fresh object reads as disconnected, not updating, and
 * with every channel NOT_LEARNED. Apart from the bounds check in setChannelState, it has only
 * plain getters and setters. Several accessors read fields whose names differ from the accessor,
 * for example getScreenBrightness returns surroundLevel; DeviceController's reply codes are what
 * link them. Instances are mutable, and the arrays are shared rather than copied on read or write.
 */
package com.lanretra.wifiamplifier.device;

public class DeviceState {
    private int masterVolume = 0;
    private int channel0Volume = 0;
    private int channel1Volume = 0;
    private int channel2Volume = 0;
    private int channel3Volume = 0;
    private int channel4Volume = 0;
    private int channel5Volume = 0;
    private int selectedInput = 0;
    private int trebleLevel = 0;
    private int bass = 0;
    private int loudnessLevel = 0;
    private int surroundLevel = 0;
    private boolean muted = false;
    private int speakerBalance = 0;
    private int presetB = 0;
    private int presetC = 0;
    private int presetD = 0;
    private int timerSeconds = 0;
    private boolean pairingEnabled = false;
    private boolean streamingActive = false;
    private boolean generatorEnabled = false;
    private boolean wifiEnabled = false;
    private String analog1Label = "Analog1";
    private String analog2Label = "Analog2";
    private String opticalLabel = "Optical";
    private String coaxLabel = "Coax";
    private String streamingLabel = "Streaming/Bluetooth";
    private String wifiSsid = "";
    private String wifiIp = "";
    private String wifiMask = "";
    private String wifiGateway = "";
    private UpdateStatus updateStatus;
    private boolean powerOn;
    private String deviceNameKey;
    private String statusText;
    private String macAddress;
    private String ipAddress;
    private String hostName;
    private String netmask;
    private String gateway;
    private String dns;
    private String interfaceName;
    /**
     * The 13 learnState fields only seed channelStates. After construction the array holds its own
     * references, so setChannelState changes the array while these fields stay NOT_LEARNED.
     */
    private LearnState learnState0;
    private LearnState learnState1;
    private LearnState learnState10;
    private LearnState learnState11;
    private LearnState learnState12;
    private LearnState learnState2;
    private LearnState learnState3;
    private LearnState learnState4;
    private LearnState learnState5;
    private LearnState learnState6;
    private LearnState learnState7;
    private LearnState learnState8;
    private LearnState learnState9;
    /**
     * Has 13 entries, indices 0..12, and is the only storage getChannelState reads.
     */
    private LearnState[] channelStates;
    /**
     * Holds 34 band gains in whole units, after the reply's tenths are divided down in
     * DeviceController.
     */
    private int[] eqBandGains;
    private GeneratorState generatorState;
    private int generatorSeconds;

    public enum GeneratorState {
    GENERATOR_OFF,
    GENERATOR_PLAYING,
    GENERATOR_DONE_PLAYING
}

    public enum LearnState {
    /**
     * Declaration order is the decoding: DeviceController indexes values() with a reply byte, so
     * reordering or inserting constants changes how replies are read. Each code equals its
     * constant's ordinal.
     */
    NOT_LEARNED(0, "Not Learned", false),
    LEARNED(1, "Learned", true),
    /**
     * Both learning phases share the "Not Learned" label and report isLearned false; only the
     * constant tells them apart.
     */
    LEARNING_PHASE1(2, "Not Learned", false),
    LEARNING_PHASE2(3, "Not Learned", false);

    private final String label;
    private final int code;
    private final Boolean learned;

    LearnState(int code, String label, Boolean learned) {
        this.code = code;
        this.label = label;
        this.learned = learned;
    }

        public String getLabel() {
            return this.label;
        }

        public boolean isLearned() {
            // learned is a Boolean unboxed here. Every constant passes a non-null value.
            return this.learned;
        }
}

    public enum UpdateStatus {
        NOT_UPDATING("Not updating"),
        DOWNLOADING("Downloading"),
        EXTRACTING("Extracting"),
        INSTALLING("Installing"),
        SUCCESS("Success"),
        FAILED("Failed");

        private final String label;

        UpdateStatus(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            // String concatenation and display show the label, not the constant name.
            return label;
        }
    }

    public DeviceState() {
        // statusText starts as "disconnected", which the 01D6 handler reads with substring(0, 9)
        // before any reply. The network strings start empty rather than null.
        updateStatus = UpdateStatus.NOT_UPDATING;
        powerOn = false;
        deviceNameKey = "device_name";
        statusText = "disconnected";
        macAddress = "";
        ipAddress = "";
        hostName = "";
        netmask = "";
        gateway = "";
        dns = "";
        interfaceName = "";
        learnState0 = LearnState.NOT_LEARNED;
        learnState1 = LearnState.NOT_LEARNED;
        learnState2 = LearnState.NOT_LEARNED;
        learnState3 = LearnState.NOT_LEARNED;
        learnState4 = LearnState.NOT_LEARNED;
        learnState5 = LearnState.NOT_LEARNED;
        learnState6 = LearnState.NOT_LEARNED;
        learnState7 = LearnState.NOT_LEARNED;
        learnState8 = LearnState.NOT_LEARNED;
        learnState9 = LearnState.NOT_LEARNED;
        learnState10 = LearnState.NOT_LEARNED;
        learnState11 = LearnState.NOT_LEARNED;
        learnState12 = LearnState.NOT_LEARNED;
        // Built from the learnState fields, so it must come after they are assigned; before that
        // they would still be null.
        channelStates = new LearnState[] {
            learnState0, learnState1, learnState2,
            learnState3, learnState4, learnState5,
            learnState6, learnState7, learnState8,
            learnState9, learnState10, learnState11, learnState12
        };
        // Matches the 34 gains the 0048 reply decodes.
        eqBandGains = new int[34];
        generatorState = GeneratorState.GENERATOR_OFF;
        generatorSeconds = 0;
    }

    public int getMasterVolume() {
        return masterVolume;
    }

    public void setMasterVolume(int value) {
        this.masterVolume = value;
    }

    public int getChannel0Volume() {
        return channel0Volume;
    }

    public void setChannel0Volume(int value) {
        this.channel0Volume = value;
    }

    public int getChannel1Volume() {
        return channel1Volume;
    }

    public void setChannel1Volume(int value) {
        this.channel1Volume = value;
    }

    public int getChannel2Volume() {
        return channel2Volume;
    }

    public void setChannel2Volume(int value) {
        this.channel2Volume = value;
    }

    public int getChannel3Volume() {
        return channel3Volume;
    }

    public void setChannel3Volume(int value) {
        this.channel3Volume = value;
    }

    public int getChannel4Volume() {
        return channel4Volume;
    }

    public void setChannel4Volume(int value) {
        this.channel4Volume = value;
    }

    public void setChannel5Volume(int value) {
        this.channel5Volume = value;
    }

    public int getSelectedInput() {
        return selectedInput;
    }

    public void setSelectedInput(int value) {
        this.selectedInput = value;
    }

    public int getTrebleLevel() {
        return trebleLevel;
    }

    public void setTrebleLevel(int value) {
        this.trebleLevel = value;
    }

    public int getBass() {
        return bass;
    }

    public void setBass(int value) {
        this.bass = value;
    }

    public int getLoudnessLevel() {
        return loudnessLevel;
    }

    public void setLoudnessLevel(int value) {
        this.loudnessLevel = value;
    }

    public int getScreenBrightness() {
        // Backed by surroundLevel, which DeviceController fills from 0152 replies, the code the
        // screen brightness commands use.
        return surroundLevel;
    }

    public void setSurroundLevel(int value) {
        this.surroundLevel = value;
    }

    public boolean isAutoBrightnessEnabled() {
        // Backed by muted, which is filled from 0151 replies, the code of the auto brightness
        // commands.
        return muted;
    }

    public void setMuted(boolean value) {
        this.muted = value;
    }

    public int getSpeakerBalance() {
        return speakerBalance;
    }

    public void setSpeakerBalance(int value) {
        this.speakerBalance = value;
    }

    public boolean isAutoEqEnabled() {
        // Backed by pairingEnabled, which is filled from 0173 replies, the code of the auto EQ
        // commands.
        return pairingEnabled;
    }

    public void setPairingEnabled(boolean value) {
        this.pairingEnabled = value;
    }

    public void setStreamingActive(boolean value) {
        this.streamingActive = value;
    }

    public boolean isAutoEqAvailable() {
        // Backed by generatorEnabled, which is filled from 0171 replies, the code
        // queryAutoEqAvailable sends.
        return generatorEnabled;
    }

    public void setGeneratorEnabled(boolean value) {
        this.generatorEnabled = value;
    }

    public void setWifiEnabled(boolean value) {
        this.wifiEnabled = value;
    }

    public String getAnalog1Label() {
        return analog1Label;
    }

    public void setAnalog1Label(String value) {
        this.analog1Label = value;
    }

    public String getAnalog2Label() {
        return analog2Label;
    }

    public void setAnalog2Label(String value) {
        this.analog2Label = value;
    }

    public String getOpticalLabel() {
        return opticalLabel;
    }

    public void setOpticalLabel(String value) {
        this.opticalLabel = value;
    }

    public String getCoaxLabel() {
        return coaxLabel;
    }

    public void setCoaxLabel(String value) {
        this.coaxLabel = value;
    }

    public String getStreamingLabel() {
        return streamingLabel;
    }

    public void setStreamingLabel(String value) {
        this.streamingLabel = value;
    }

    public String getWifiIp() {
        // Filled from 0001 replies, the code queryFirmwareVersion sends.
        return wifiIp;
    }

    public void setWifiIp(String value) {
        this.wifiIp = value;
    }

    public String getWifiMask() {
        // Filled from 0025 replies, the code queryLatestVersion sends.
        return wifiMask;
    }

    public void setWifiMask(String value) {
        this.wifiMask = value;
    }

    public String getWifiGateway() {
        // Filled from 0002 replies, the code queryHardwareVersion sends.
        return wifiGateway;
    }

    public void setWifiGateway(String value) {
        this.wifiGateway = value;
    }

    public UpdateStatus getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(UpdateStatus value) {
        this.updateStatus = value;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String value) {
        this.statusText = value;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String value) {
        this.macAddress = value;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String value) {
        this.ipAddress = value;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String value) {
        this.hostName = value;
    }

    public int getPresetB() {
        return presetB;
    }

    public void setPresetB(int value) {
        this.presetB = value;
    }

    public int getPresetC() {
        return presetC;
    }

    public void setPresetC(int value) {
        this.presetC = value;
    }

    public int getPresetD() {
        return presetD;
    }

    public void setPresetD(int value) {
        this.presetD = value;
    }

    public int getTimerSeconds() {
        return timerSeconds;
    }

    public void setTimerSeconds(int value) {
        this.timerSeconds = value;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String value) {
        this.netmask = value;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String value) {
        this.gateway = value;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String value) {
        this.dns = value;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String value) {
        this.interfaceName = value;
    }

    public void setChannelState(int index, LearnState state) {
        // Out-of-range indices, including negative values from signed reply bytes, are ignored
        // rather than thrown.
        if (index < 0 || index >= this.channelStates.length) {
            return;
        }
        this.channelStates[index] = state;
    }

    public LearnState getChannelState(int index) {
        // There is no bounds check here. index must be 0..12, or an ArrayIndexOutOfBoundsException
        // is thrown.
        return this.channelStates[index];
    }

    public GeneratorState getGeneratorState() {
        return generatorState;
    }

    public void setGeneratorState(GeneratorState value) {
        this.generatorState = value;
    }

    public void setGeneratorSeconds(int value) {
        this.generatorSeconds = value;
    }

    public boolean isBluetoothEnabled() {
        // Backed by powerOn, which is filled from 0190 replies, the code of the Bluetooth pairing
        // commands.
        return powerOn;
    }

    public void setPowerOn(boolean value) {
        this.powerOn = value;
    }

    public String getDeviceName() {
        // Returns deviceNameKey, which stays "device_name" until a 0024 reply replaces it.
        return deviceNameKey;
    }

    public void setDeviceNameKey(String value) {
        this.deviceNameKey = value;
    }

    public int[] getEqBandGains() {
        // Returns the stored array itself, so writes by a caller change this state.
        return eqBandGains;
    }

    public void setEqBandGains(int[] value) {
        // Keeps the caller's array reference. DeviceController passes a new array with each reply.
        this.eqBandGains = value;
    }
}
