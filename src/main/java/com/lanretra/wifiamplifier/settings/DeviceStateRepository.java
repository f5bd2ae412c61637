package com.lanretra.wifiamplifier.settings;

import android.content.Context;

import io.reactivex.Observable;

import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.device.DeviceState;

/**
 * The class representing the repository that deals with device state
 */

public class DeviceStateRepository {
    /**
     * Obtained through DeviceController.getInstance, the same way WifiCredentialsRepository gets
     * its controller.
     */
    private DeviceController manager;

    public DeviceStateRepository(Context context){
        this.manager = DeviceController.getInstance(context);
    }

    public Observable<DeviceState> observeStatus(){
        return this.manager.observeDeviceState();
    }

    public DeviceState getCurrentStatus() {
        return this.manager.getDeviceState();
    }

    /**
     * Asks the amplifier to start a firmware update.
     */
    public void startUpdate(){
        this.manager.startUpdate();
    }

}
