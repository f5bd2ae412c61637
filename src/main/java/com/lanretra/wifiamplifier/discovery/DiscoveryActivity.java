/*
 * Shows a pull-to-refresh list of scanned Bluetooth LE devices, connects to the one the user taps,
 * and opens the control screen once the connection is up. On resume it first applies the
 * controller's current adapter state and connection snapshot, then subscribes to streams of both.
 * An adapter state of READY starts an eight-second scan whose results feed the adapter, while
 * other states ask for location permission, Bluetooth or location services. Connection events
 * toggle the progress bar and control button and move the device into the adapter's connected
 * section. Pause clears the stream subscriptions and disposes any running scan.
 */
package com.lanretra.wifiamplifier.discovery;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.control.ControlActivity;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;

import java.util.concurrent.TimeUnit;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import pub.devrel.easypermissions.EasyPermissions;

public class DiscoveryActivity extends AppCompatActivity {

  /**
   * Callbacks the adapter fires when rows are tapped: a discovered device to connect to, or the
   * connected device row to open control.
   */
  public interface DiscoveryListener {

    void onDeviceSelected(RxBleDevice device);

    void onControlOpen();
  }

  private static final String TAG = "DiscoveryActivity";

  RecyclerView.LayoutManager layoutManager;
  private DiscoveryAdapter adapter;
  private RecyclerView devicesList;
  private DiscoveryBleController controller;
  private View emptyListView;
  /**
   * Holds the adapter-state and connection subscriptions; `clear()` on pause disposes them but
   * leaves the container usable for the next `subscribeStreams`.
   */
  private CompositeDisposable disposables = new CompositeDisposable();
  Button controlButton;
  /**
   * Set when a device reaches CONNECTING; a later DISCONNECTED event hides the progress bar and
   * resets this only if it is for this same device.
   */
  RxBleDevice connectedDevice;
  private ProgressBar connectProgress;
  SwipeRefreshLayout swipeRefresh;
  private View discoveryIndicator;
  /**
   * True from scan subscription until the scan stream terminates; it keeps `startScan` to one scan
   * at a time and tells callers whether `scanSubscription` is live.
   */
  boolean scanning = false;
  /**
   * Stays assigned after its scan ends, so callers dispose it only while `scanning` is true; it is
   * null until the first scan starts.
   */
  Disposable scanSubscription;
  private FirebaseAnalytics analytics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Fabric.with(this, new Crashlytics());
    setContentView(R.layout.activity_discovery);
    analytics = FirebaseAnalytics.getInstance(this);
    controller = new DiscoveryBleController(getApplicationContext());
    devicesList = (RecyclerView) findViewById(R.id.discovered_devices);
    layoutManager = new LinearLayoutManager(this);
    devicesList.setLayoutManager(layoutManager);
    DiscoveryListener listener = new DiscoveryListener() {
      @Override
      public void onDeviceSelected(RxBleDevice device) {
        // Connect to selected device
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0002");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Scan list touch event");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "RecyclerView item");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        // The guard also covers the case before any scan, when `scanSubscription` is still null;
        // disposing runs the scan's `doFinally`, which resets `scanning` and hides the indicator.
        if (scanning) {
          scanSubscription.dispose();
        }
        controller.connect(device);
      }

      @Override
      public void onControlOpen() {
        // Switch to control activity
        openControlActivity();
      }
    };
    adapter = new DiscoveryAdapter(listener);
    devicesList.setAdapter(adapter);
    DividerItemDecoration itemDecoration =
        new DividerItemDecoration(getBaseContext(), DividerItemDecoration.VERTICAL);
    itemDecoration.setDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.list_divider_setup));
    devicesList.addItemDecoration(itemDecoration);
    emptyListView = findViewById(R.id.empty_list_view);
    controlButton = (Button) findViewById(R.id.control_btn);
    // Tapping this button disconnects the current device; it is hidden again when a DISCONNECTING
    // or DISCONNECTED event arrives.
    controlButton.setOnClickListener((View v) -> {
      controller.disconnect();
    });
    connectProgress = (ProgressBar) findViewById(R.id.connect_progress);
    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
    swipeRefresh.setColorSchemeColors(
        ContextCompat.getColor(this, R.color.colorAccent),
        ContextCompat.getColor(this, R.color.colorAccent),
        ContextCompat.getColor(this, R.color.colorAccent)
    );
    swipeRefresh.setOnRefreshListener(this::refreshDevices);
    discoveryIndicator = findViewById(R.id.discovery_indicator);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Snapshots are applied before subscribing so the screen matches the current state even if the
    // streams emit nothing new; a READY state here starts a scan straight away.
    handleAdapterState(controller.getState());
    handleConnectionUpdate(controller.getConnection());
    updateEmptyView();
    // Paired with `disposables.clear()` in `stopScanning`, as each resume adds both streams again.
    subscribeStreams();
  }

  @Override
  public void onPause() {
    // `stopScanning` also resets `bluetoothRequested`, so the enable-Bluetooth prompt can appear
    // again after the next resume.
    stopScanning();
    super.onPause();
  }

  /**
   * The swipe spinner is hidden at once because the discovery indicator shows scan progress; if a
   * scan is already running, `startScan` does nothing and only that scan's later results refill
   * the cleared list.
   */
  public void refreshDevices() {
    swipeRefresh.setRefreshing(false);
    adapter.clearDiscovered();
    updateEmptyView();
    startScan();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0001");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Scan list pulldown event");
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "RecyclerView");
    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
  }

  /**
   * The state stream is used only for the `handleAdapterState` side effect: flatMap returns an
   * empty Observable, so the final subscriber never receives an item.
   */
  private void subscribeStreams() {
    disposables.add(
        controller.observeStateChanges()
        .flatMap((RxBleClient.State status) -> {
          handleAdapterState(status);
          return Observable.empty();
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe()
    );
    // Connection events are observed on the main thread because `handleConnectionEvent` changes
    // views and starts activities.
    disposables.add(
        controller.observeConnection()
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::handleConnectionEvent)
    );
  }

  private void stopScanning() {
    bluetoothRequested = false;
    disposables.clear();
    if (scanning) {
      scanSubscription.dispose();
    }
  }

  private void updateEmptyView() {
    // The count is 0 only when both the connected and discovered sections are empty, since each
    // non-empty section adds a title row.
    if (adapter.getItemCount() == 0) {
      emptyListView.setVisibility(View.VISIBLE);
    } else {
      emptyListView.setVisibility(View.INVISIBLE);
    }
  }

  private void setControlVisible(boolean visible) {
    if (visible) {
      controlButton.setVisibility(View.VISIBLE);
    } else {
      // GONE removes the button from layout, so the space it took closes up.
      controlButton.setVisibility(View.GONE);
    }
  }

  private void setProgressVisible(boolean visible) {
    if (visible) {
      connectProgress.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE keeps the bar's space, so the layout does not shift when progress appears.
      connectProgress.setVisibility(View.INVISIBLE);
    }
  }

  private void setScanState(Boolean scanState) {
    // The flag is read before it is changed, so this logs the previous scan state.
    Log.d(TAG, "setScanState " + scanning);
    if (scanState) {
      scanning = true;
      // Each scan starts from an empty discovered section, so devices not seen again drop off the
      // list.
      adapter.clearDiscovered();
      discoveryIndicator.setVisibility(View.VISIBLE);
    } else {
      scanning = false;
      discoveryIndicator.setVisibility(View.GONE);
    }
  }

  private void showSnackbar(String message) {
    Snackbar.make(devicesList, message, Snackbar.LENGTH_LONG).show();
  }

  /**
   * Starts a scan only if none is running; `take(8, SECONDS)` completes the stream after eight
   * seconds, and `doFinally` then clears `scanning` so a refresh or READY state can scan again.
   */
  public void startScan() {
    if (!scanning) {
      scanSubscription = controller.observeScanResults()
          .take(8, TimeUnit.SECONDS)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .doOnSubscribe((scanSub) -> {
            setScanState(true);
          })
          .doFinally(() -> {
            setScanState(false);
          })
          .subscribe(
              (ScanResult result) -> {
                // The adapter ignores results for a device it already lists, so repeated
                // advertisements add no rows.
                adapter.addDiscovered(result);
                updateEmptyView();
              }
              , (Throwable error) -> {
                Log.e(TAG, "Error during ble scan: ", error);
                // An error ends the scan; `doFinally` still resets the scan state, so a
                // pull-to-refresh can retry.
                showSnackbar("Scanning disabled by the OS, try in a little bit.");
              })
      ;
    }
  }

  private void openControlActivity() {
    Intent openControl = new Intent(getApplicationContext(), ControlActivity.class);
    startActivity(openControl);
  }

  /*  All the fun below handles properly getting permissions and bluetooth service access. */
  private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION};
  /**
   * Request code passed to EasyPermissions for the coarse location prompt.
   */
  private static final int RC_APP_FEATURES_PERM = 1339;
  /**
   * Request code for the system enable-Bluetooth dialog.
   */
  private static final int RC_BLUETOOTH_ENABLE = 1;
  /**
   * Set when the enable dialog is launched so that repeated BLUETOOTH_NOT_ENABLED states do not
   * stack dialogs; reset on pause.
   */
  boolean bluetoothRequested = false;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Hands the result to EasyPermissions with this activity as the receiver.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  public void requestBluetoothEnable() {
    if (!bluetoothRequested) {
      bluetoothRequested = true;
      Log.d(TAG, "Turning BLE on");
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // SINGLE_TOP avoids a second copy of the dialog when one is already on top, and
      // EXCLUDE_FROM_RECENTS keeps it out of the recents list.
      enableIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      startActivityForResult(enableIntent, RC_BLUETOOTH_ENABLE);
    }
  }

  /**
   * Called both with the resume snapshot and from the state stream; only READY scans, and any
   * state without a case, such as BLUETOOTH_NOT_AVAILABLE, is ignored. Each time
   * LOCATION_SERVICES_NOT_ENABLED is handled, a new dialog is built and shown.
   */
  public void handleAdapterState(RxBleClient.State state) {
    switch (state) {

      case READY: {
        Log.d(TAG, "READY");
        startScan();
      }
      break;

      case LOCATION_PERMISSION_NOT_GRANTED: {
        Log.d(TAG, "LOCATION_PERMISSION_NOT_GRANTED");
        EasyPermissions.requestPermissions(
            this,
            "Discovery Connect needs access to coarse location in order to use Bluetooth",
            RC_APP_FEATURES_PERM,
            LOCATION_PERMISSIONS
        );
      }
      break;

      case BLUETOOTH_NOT_ENABLED: {
        Log.d(TAG, "BLUETOOTH_NOT_ENABLED");
        requestBluetoothEnable();
      }
      break;

      case LOCATION_SERVICES_NOT_ENABLED: {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Please enable location for bluetooth discovery");
        alert.setPositiveButton("Ok", (DialogInterface d, int id) -> {
          Intent gpsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          // The builder was created with this activity, so the settings screen is started from it.
          alert.getContext().startActivity(gpsIntent);
        });
        alert.setNegativeButton("Cancel", (DialogInterface d, int id) -> {
        });
        alert.show();
        Log.d(TAG, "LOCATION_SERVICES_NOT_ENABLED");
      }
      break;
    }
  }

  /**
   * Handles live connection events; unlike `handleConnectionUpdate`, CONNECTED also opens the
   * control screen and DISCONNECTED shows a snackbar. Every case except DISCONNECTING calls
   * `device.getName()`, so the pair's device must be set for those states.
   */
  public void handleConnectionEvent(Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> event) {
    RxBleDevice device = event.first;
    RxBleConnection.RxBleConnectionState connectionState = event.second;
    switch (connectionState) {

      case DISCONNECTING: {
        setControlVisible(false);
      }
      break;

      case CONNECTING: {
        Log.d(TAG, "CONNECTING" + device.getName());
        connectedDevice = device;
        setProgressVisible(true);
      }
      break;

      case DISCONNECTED: {
        Log.d(TAG, "DISCONNECTED" + device.getName());
        adapter.clearConnected();
        updateEmptyView();
        setControlVisible(false);
        // For example, if A is tracked and B disconnects, the progress bar and `connectedDevice`
        // are left unchanged.
        if (connectedDevice != null) {
          if (device.equals(connectedDevice)) {
            setProgressVisible(false);
            connectedDevice = null;
          }
        }
        showSnackbar(device.getName() + " Disconnected");
      }
      break;

      case CONNECTED: {
        Log.d(TAG, "CONNECTED" + device.getName());
        setControlVisible(true);
        setProgressVisible(false);
        openControlActivity();
        showSnackbar(device.getName() + " Connected");
        // The discovered section is emptied, so only the connected section shows until the next
        // scan.
        adapter.clearDiscovered();
        adapter.setConnected(device);
        adapter.notifyDataSetChanged();
      }
      break;
    }
  }

  /**
   * Applies the connection snapshot on resume without opening the control screen or showing
   * snackbars; a pair with a null device is skipped, and DISCONNECTED here hides the progress bar
   * whichever device it names.
   */
  public void handleConnectionUpdate(Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> event) {

    RxBleDevice device = event.first;
    RxBleConnection.RxBleConnectionState connectionState = event.second;
    if (device != null) {

      switch (connectionState) {

        case DISCONNECTING: {
          setControlVisible(false);
        }
        break;

        case CONNECTING: {
          Log.d(TAG, "CONNECTING" + device.getName());
          connectedDevice = device;
          setProgressVisible(true);
        }
        break;

        case DISCONNECTED: {
          Log.d(TAG, "DISCONNECTED" + device.getName());
          adapter.clearConnected();
          updateEmptyView();
          setControlVisible(false);
          setProgressVisible(false);
        }
        break;

        case CONNECTED: {
          Log.d(TAG, "CONNECTED" + device.getName());
          setControlVisible(true);
          setProgressVisible(false);
          adapter.clearDiscovered();
          adapter.setConnected(device);
          adapter.notifyDataSetChanged();
        }
        break;
      }
    }
  }
}
