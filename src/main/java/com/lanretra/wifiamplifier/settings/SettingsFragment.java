/*
 * Hosts the settings list and links it to the device through SettingsBridge. onAttach creates the
 * bridge. onCreateView builds SettingsAdapter, seeds it with the current state and subscribes to
 * later states on the main thread. The adapter reports each user change through listener, which
 * forwards it to the bridge, and adapter messages appear as a snackbar on the list.
 */
package com.lanretra.wifiamplifier.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.device.DeviceState;

public class SettingsFragment extends Fragment {
    /**
     * Created in onAttach, which runs before onCreateView uses it.
     */
    private SettingsBridge bridge;
    private RecyclerView settingsList;
    private CompositeDisposable disposables;
    private SettingsAdapter adapter;
    private com.google.firebase.analytics.FirebaseAnalytics analytics;
    View fragmentContainer;
    /**
     * Handed to the adapter. Each setter goes straight to the bridge, so calls only work while the
     * fragment is attached and the bridge exists.
     */
    SettingsListener listener = new SettingsListener() {
        @Override
        public void showMessage(String message) {
            showSnackbar(message);
        }

        @Override
        public void setBass(int value) {
            bridge.setBass(value);
        }

        @Override
        public void setTreble(int value) {
            bridge.setTreble(value);
        }

        @Override
        public void setSubVolume(int value) {
            bridge.setSubVolume(value);
        }

        @Override
        public void setSpeakerBalance(int value) {
            bridge.setSpeakerBalance(value);
        }

        @Override
        public void setScreenBrightness(int value) {
            bridge.setScreenBrightness(value);
        }

        @Override
        public void setAutoBrightness(boolean enabled) {
            bridge.setAutoBrightness(enabled);
        }

        @Override
        public void setAutoEq(boolean enabled) {
            bridge.setAutoEq(enabled);
        }

        @Override
        public void setInputName(int which, String name) {
            bridge.setInputName(which, name);
        }

        @Override
        public void setBluetooth(boolean enabled) {
            bridge.setBluetooth(enabled);
        }

        @Override
        public void openBluetoothSettings() {
            // Opens the system Bluetooth settings screen as a new activity.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }

        @Override
        public void setDeviceName(String name) {
            bridge.setDeviceName(name);
        }
    };

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        fragmentContainer = rootView.findViewById(R.id.fragment_container);
        settingsList = rootView.findViewById(R.id.settings_list);
        adapter = new SettingsAdapter(listener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        // Seeding before subscribing fills the list from the state known now rather than waiting
        // for the first emission.
        adapter.setState(bridge.currentState());
        // Each run of onCreateView adds a new subscription to disposables, and all of them are
        // disposed together in onDetach.
        subscribeState();

        settingsList.setLayoutManager(layoutManager);
        settingsList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), "SettingsFragment", null);
        bridge = new SettingsBridge(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Disposes every state subscription added since onCreate.
        disposables.clear();
    }

    private void subscribeState() {
        // observeOn moves emissions to the main thread because setState can redraw the list.
        disposables.add(bridge.observeState().observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    adapter.setState(state);
                }));
    }

    private void showSnackbar(String message) {
        // Anchored to the list, so it only works once onCreateView has run.
        Snackbar.make(settingsList, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Implemented by the fragment above and called by SettingsAdapter. Values arrive already
     * converted from slider progress to signed setting values.
     */
    interface SettingsListener {
        void setBass(int value);

        void setTreble(int value);

        void setSubVolume(int value);

        void setSpeakerBalance(int value);

        void setScreenBrightness(int value);

        void setAutoBrightness(boolean enabled);

        void setAutoEq(boolean enabled);

        void setInputName(int which, String name);

        void setBluetooth(boolean enabled);

        void openBluetoothSettings();

        void setDeviceName(String name);

        void showMessage(String message);
    }
}
