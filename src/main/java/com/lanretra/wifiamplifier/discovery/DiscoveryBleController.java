package com.lanretra.wifiamplifier.discovery;

import android.content.Context;
import android.support.v4.util.Pair;

import b.b.a.b.a_2;

import com.b.a.ad;
import com.b.a.ag;
import com.b.a.ah;
import com.b.a.c.e;
import com.lanretra.wifiamplifier.ble.BleManager;

import java.util.concurrent.TimeUnit;

public class DiscoveryBleController {

  private BleManager bleManager;

  public DiscoveryBleController(Context context) {
    bleManager = BleManager.getInstance(context);
  }

  public b.b.k<e> observeScanResults() {
    return bleManager.observeResponses();
  }

  public b.b.k<ad.a_2> observeStateChanges() {
    return bleManager.observeCommandResults();
  }

  public ad.a_2 getState() {
    return bleManager.getLastFrame();
  }

  public b.b.k<Pair<ah, ag.b_2>> observeConnection() {
    return bleManager.observeConnectionStates();
  }

  public Pair<ah, ag.b_2> getConnection() {
    return bleManager.getConnectionState();
  }

  /**
   * Connects only from CONNECTED or DISCONNECTED; requests made in any other state are dropped. An
   * existing connection is refreshed first, then CONNECTING is sent. The device goes to
   * `sendPacket` in a callback chained with a 500 ms argument.
   */
  public void connect(ah device) {
    if ( bleManager.getConnectionState().second == ag.b_2.CONNECTED
      || bleManager.getConnectionState().second == ag.b_2.DISCONNECTED ) {
      if (bleManager.getConnectionState().second == ag.b_2.CONNECTED) {
        bleManager.refresh();
      }
      bleManager.sendConnectionCommand(ag.b_2.CONNECTING);
      b.b.k.d(0).b(500, TimeUnit.MILLISECONDS).a(a_2.a())
          .c((b.b.d.e<Integer>) (Integer i) -> {
            bleManager.sendPacket(device);
          });
    }
  }

  /**
   * Uses the same `refresh` call that `connect` uses to leave a CONNECTED state.
   */
  public void disconnect() {
    bleManager.refresh();
  }
}
