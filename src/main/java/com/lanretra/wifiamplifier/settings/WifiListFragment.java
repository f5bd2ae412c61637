/*
 * Lists nearby Wi-Fi networks and sends the chosen network and a password to the amplifier. A view
 * flipper moves between the list page and the password page, and the animating flag drops taps
 * until the incoming slide ends. One broadcast receiver handles scan results and Wi-Fi on/off
 * changes; it is registered in setupWifi and again on back, and unregistered in onDetach. The
 * device status text is shown once from the current state and then kept updated from the
 * repository's stream. onAttach creates the repository and onCreate the disposables, and both must
 * exist before onCreateView uses them.
 */
package com.lanretra.wifiamplifier.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.device.DeviceState;

/**
 * The class that displays all Wifi networks and prompts user to join
 */

public class WifiListFragment extends Fragment {

    /**
     * Set only in setupWifi when getContext() is non-null; refreshScanResults and the back button
     * assume it is already set.
     */
    WifiManager wifiManager;
    boolean initialized;
    Button backButton, submitButton, wifiSettingsButton;
    View noWifiView, emptyListView;
    private FirebaseAnalytics analytics;
    /**
     * receiverRegistered stops onDetach from unregistering a receiver that was never registered,
     * which Android rejects with an exception. animating is true from the start of a flip until
     * the in-animation ends.
     */
    boolean receiverRegistered = false,animating = false;
    TextView networkNameView, statusView;
    TextInputEditText passwordInput;
    TextInputLayout passwordLayout;
    ViewFlipper viewFlipper;
    private RecyclerView networkList;
    private WifiScanAdapter adapter;
    private CompositeDisposable disposables;
    private WifiCredentialsRepository repository;

    public static WifiListFragment newInstance() {
        return new WifiListFragment();
    }

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wifi_list, container, false);

        wifiSettingsButton = (Button) v.findViewById(R.id.wifi_btn);
        wifiSettingsButton.setOnClickListener(view -> {startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));});

        noWifiView = v.findViewById(R.id.no_wifi);
        emptyListView = v.findViewById(R.id.empty_list_view);
        networkList = (RecyclerView) v.findViewById(R.id.wifi_list);
        statusView = (TextView) v.findViewById(R.id.text2);

        // The tap handler reads viewFlipper and the other fields at tap time, so assigning them
        // after the adapter is built is fine. It flips forward, clears any old password and shows
        // the chosen SSID.
        adapter = new WifiScanAdapter(ssid -> {
            Log.d("WifiListFragment","tapped");
            if(animating){
                return;
            }
            animating = true;
            viewFlipper.setInAnimation(getContext(), R.anim.slide_in_from_right);
            viewFlipper.setOutAnimation(getContext(), R.anim.slide_out_to_left);
            viewFlipper.showNext();
            attachAnimationListener();
            passwordInput.setText("");
            networkNameView.setText(ssid);
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(v.getContext());
        networkList.setLayoutManager(layoutManager);
        networkList.setAdapter(adapter);

        viewFlipper = (ViewFlipper) v.findViewById(R.id.view_flipper);
        networkNameView = (TextView) v.findViewById(R.id.network_name);
        passwordInput = (TextInputEditText) v.findViewById(R.id.input_password);
        passwordLayout = (TextInputLayout) v.findViewById(R.id.input_layout_password);

        backButton = (Button) v.findViewById(R.id.back_btn);
        // Going back flips to the list, registers the receiver for scan results, requests a fresh
        // scan so the list refills, and clears any message under the password field.
        backButton.setOnClickListener(view -> {
            if(animating) {
                return;
            }
            animating = true;
            viewFlipper.setInAnimation(getContext(), R.anim.slide_in_from_left);
            viewFlipper.setOutAnimation(getContext(), R.anim.slide_out_to_right);
            viewFlipper.showPrevious();
            attachAnimationListener();
            getContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiManager.startScan();
            receiverRegistered = true;
            passwordLayout.setErrorEnabled(false);
        });

        submitButton = (Button) v.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(view -> {
            repository.submitCredentials(networkNameView.getText().toString(), passwordInput.getText().toString());
            // The error slot of the password layout is reused to show a confirmation; tapping the
            // field clears it.
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError("Submitted!");
        });

        passwordInput.setOnClickListener(view -> {
            passwordLayout.setErrorEnabled(false);
            passwordLayout.setError(null);
        });

        // Must run after the views and adapter above exist, because it sets noWifiView and may
        // fill the adapter.
        setupWifi();
        // The current status is shown first, so the text is filled before the stream emits.
        showStatus(this.repository.getCurrentStatus());
        subscribeStatus();

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), "WifiListFragment", null /* class override */);

        this.repository = new WifiCredentialsRepository (context);
    }

    @Override
    public void onDetach(){
        // Skips unregistering when nothing is registered or when getContext() returns null.
        if(receiverRegistered && getContext() != null) {
            getContext().unregisterReceiver(scanReceiver);
            receiverRegistered = false;
        }
        super.onDetach();
        // Ends the status subscription started in onCreateView.
        disposables.clear();
    }

    /**
     * The same receiver is registered under two filters. A single unregisterReceiver call in
     * onDetach removes both registrations.
     */
    public void setupWifi(){
        initialized = true;
        if(getContext() != null){
            //initialize wifi
            wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            //register receiver to listen for scan results and wifi state changes
            getContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            getContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            receiverRegistered = true;

            //initialize network list
            if(!wifiManager.isWifiEnabled()) {
                noWifiView.setVisibility(View.VISIBLE);
            } else {
                noWifiView.setVisibility(View.GONE);
                refreshScanResults();
            }
        }
    }


    /**
     * Reads the system's last scan results. The empty-list view shows when there are none; the
     * adapter is updated either way.
     */
    public void refreshScanResults() {
        if (wifiManager.getScanResults().isEmpty()) {
            emptyListView.setVisibility(View.VISIBLE);
        } else {
            emptyListView.setVisibility(View.GONE);
        }
        adapter.setResults(wifiManager.getScanResults());
    }

    /**
     * Scan results refresh the list. A Wi-Fi state change shows or hides the "Wi-Fi off" view, and
     * on enable it refreshes the list at once. Intermediate states are ignored.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                refreshScanResults();
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                Log.d("WifiListFragment","WIFI CHANGE " + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0));
                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0)){
                    case WifiManager.WIFI_STATE_ENABLED:
                       noWifiView.setVisibility(View.GONE);
                       refreshScanResults();
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        noWifiView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    };

    /**
     * The listener goes on the incoming animation only, and its end is what lets taps through
     * again. It must be attached after the flip sets the new in-animation.
     */
    public void attachAnimationListener(){
        viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                                                              @Override
                                                              public void onAnimationStart(Animation animation) {
                                                                  Log.d("WifiListFragment", "Animation started");
                                                              }

                                                              @Override
                                                              public void onAnimationEnd(Animation animation) {
                                                                  Log.d("WifiListFragment", "Animation end");
                                                                  animating = false;
                                                              }

                                                              @Override
                                                              public void onAnimationRepeat(Animation animation) {
                                                                  Log.d("WifiListFragment", "Animation repeat");
                                                              }
                                                          }
        );
    }

    /**
     * showStatus touches a TextView, so emissions are moved to the main thread first.
     */
    private void subscribeStatus() {
        disposables.add (
                repository.observeStatus()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showStatus));
    }

    public void showStatus(DeviceState state) {
        statusView.setText(state.getStatusText());
    }

    /**
     * Single-method callback taking the chosen SSID, so a lambda can implement it.
     */
    interface OnNetworkSelectedListener {
        void onNetworkSelected(String ssid);
    }
}
