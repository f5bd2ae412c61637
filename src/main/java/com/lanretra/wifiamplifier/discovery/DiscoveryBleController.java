package com.lanretra.wifiamplifier.discovery;

import android.content.Context;
import android.support.v4.util.Pair;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.lanretra.wifiamplifier.device.DeviceController;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;

import java.util.concurrent.TimeUnit;

public class DiscoveryBleController {

  private DeviceController bleManager;

  public DiscoveryBleController(Context context) {
    bleManager = DeviceController.getInstance(context);
  }

  public Observable<ScanResult> observeScanResults() {
    return bleManager.observeScanResults();
  }

  public Observable<RxBleClient.State> observeStateChanges() {
    return bleManager.observeAdapterState();
  }

  public RxBleClient.State getState() {
    return bleManager.getAdapterState();
  }

  public Observable<Pair<RxBleDevice, RxBleConnection.RxBleConnectionState>> observeConnection() {
    return bleManager.observeConnectionStates();
  }

  public Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> getConnection() {
    return bleManager.getConnectionState();
  }

  /**
   * Connects only from CONNECTED or DISCONNECTED; requests made in any other state are dropped. An
   * existing connection is refreshed first, then CONNECTING is sent. The device goes to
   * `connect` in a callback chained with a 500 ms argument.
   */
  public void connect(RxBleDevice device) {
    if ( bleManager.getConnectionState().second == RxBleConnection.RxBleConnectionState.CONNECTED
      || bleManager.getConnectionState().second == RxBleConnection.RxBleConnectionState.DISCONNECTED ) {
      if (bleManager.getConnectionState().second == RxBleConnection.RxBleConnectionState.CONNECTED) {
        bleManager.disconnect();
      }
      bleManager.setConnectionState(RxBleConnection.RxBleConnectionState.CONNECTING);
      Observable.just(0).delay(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
          .subscribe((Integer i) -> {
            bleManager.connect(device);
          });
    }
  }

  /**
   * Uses the same `disconnect` call that `connect` uses to leave a CONNECTED state.
   */
  public void disconnect() {
    bleManager.disconnect();
  }
}
