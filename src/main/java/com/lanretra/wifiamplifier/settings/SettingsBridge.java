package com.lanretra.wifiamplifier.settings;

import android.content.Context;

import io.reactivex.Observable;

import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.device.DeviceState;

/**
 * Passes settings screen calls to the DeviceController instance for the context. observeState and
 * currentState read from the same controller.
 */
public class SettingsBridge {
    private DeviceController manager;

    public SettingsBridge(Context context){
        manager = DeviceController.getInstance(context);
    }

    public Observable<DeviceState> observeState(){
        return manager.observeDeviceState();
    }

    public DeviceState currentState(){
        return manager.getDeviceState();
    }

    public void setBass(int value){
        manager.setBass(value);
    }

    public void setTreble(int value){
        manager.setBalance(value);
    }

    public void setSubVolume(int value){
        manager.setTreble(value);
    }

    public void setSpeakerBalance(int value){
        manager.setPresetMode(value);
    }

    public void setScreenBrightness(int value){
        manager.setLoudness(value);
    }

    public void setAutoBrightness(boolean enabled){
        manager.setVolumeLimitEnabled(enabled);
    }

    public void setAutoEq(boolean enabled){
        manager.setSubwooferEnabled(enabled);
    }

    /**
     * which is the input slot from SettingsAdapter, 0 to 4.
     */
    public void setInputName(int which, String name){
        manager.setNameSlot(which,name);
    }

    public void setBluetooth(boolean enabled){
        manager.setBluetoothPairing(enabled);
    }

    public void setDeviceName(String name){
        manager.setDeviceName(name);
    }
}
