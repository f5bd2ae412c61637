/*
 * Thin wrapper over the shared DeviceController that forwards an SSID and password to the device
 * and exposes its state, both as a stream and as the current snapshot.
 */
package com.lanretra.wifiamplifier.settings;

import android.content.Context;

import io.reactivex.Observable;

import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.device.DeviceState;

/**
 * The repository that submits Wifi credentials and exposes the device state
 */

public class WifiCredentialsRepository {
    private DeviceController manager;

    public WifiCredentialsRepository (Context context){
        this.manager = DeviceController.getInstance(context);
    }

    /**
     * Both strings are passed through unchanged; an empty password is not rejected here.
     */
    public void submitCredentials(String ssid, String password) {
        this.manager.setWifiAddress(ssid, password);
    }

    public Observable<DeviceState> observeStatus(){
        return this.manager.observeDeviceState();
    }

    public DeviceState getCurrentStatus() {
        return this.manager.getDeviceState();
    }

}
