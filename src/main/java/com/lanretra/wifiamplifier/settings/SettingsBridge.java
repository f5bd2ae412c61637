/*
 * Forwards settings reads and writes to the DeviceController obtained from the context, so the
 * settings screen talks to the device only through this class. Each setter passes its argument
 * through unchanged.
 */
package com.lanretra.wifiamplifier.settings;

import android.content.Context;

import io.reactivex.Observable;

import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.device.DeviceState;

public class SettingsBridge {
    private DeviceController manager;

    public SettingsBridge(Context context){
        // The controller is looked up once here and used by every method.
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
        manager.setTreble(value);
    }

    public void setSubVolume(int value){
        manager.setSubVolume(value);
    }

    public void setSpeakerBalance(int value){
        // Speaker balance is sent through the controller's setBalance.
        manager.setBalance(value);
    }

    public void setScreenBrightness(int value){
        manager.setScreenBrightness(value);
    }

    public void setAutoBrightness(boolean enabled){
        manager.setAutoBrightness(enabled);
    }

    public void setAutoEq(boolean enabled){
        manager.setAutoEq(enabled);
    }

    public void setInputName(int which, String name){
        manager.setInputName(which,name);
    }

    public void setBluetooth(boolean enabled){
        // The Bluetooth toggle maps to setBluetoothPairing on the controller.
        manager.setBluetoothPairing(enabled);
    }

    public void setDeviceName(String name){
        manager.setDeviceName(name);
    }
}
