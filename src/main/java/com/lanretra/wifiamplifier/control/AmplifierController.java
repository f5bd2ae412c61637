/*
 * Thin facade the control screen uses to reach the amplifier. Each method forwards straight to the
 * shared DeviceController that getInstance returns for the application context. Through it the
 * screen reads state snapshots, subscribes to streams of named state changes and connection
 * changes, and sends commands for the input, the per-input offset and the master volume.
 */
package com.lanretra.wifiamplifier.control;

import android.content.Context;
import android.support.v4.util.Pair;

import io.reactivex.Observable;

import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.device.DeviceState;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

public class AmplifierController {
    boolean connectionChecked = false;

    private DeviceController client;


    public AmplifierController(Context applicationContext){
        client = DeviceController.getInstance(applicationContext);
    }

    public Observable<Pair<String, DeviceState>> observeEvents(){
        return client.observeNamedStates();
    }

    public DeviceState getState(){
        return client.getDeviceState();
    }

    public Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> getConnectionStatus(){
        return client.getConnectionState();
    }

    public Observable<Pair<RxBleDevice, RxBleConnection.RxBleConnectionState>> observeConnectionStatus(){
        return client.observeConnectionStates();
    }

    public void selectInput(int input){
        client.selectInput(input);
    }

    public void setInputOffset(int input, int offset){
        client.setChannelVolume(input, offset);
    }

    public void setMasterVolume(int volume){
        client.setMasterVolume(volume);
    }

    /**
     * Forwards to queryEqPresets with 0x00. ControlActivity calls this on every polling tick that
     * is not suppressed.
     */
    public void queryMeterLevels(){client.queryEqPresets(0x00);}
}
