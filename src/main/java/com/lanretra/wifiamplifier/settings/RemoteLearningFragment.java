/*
 * Shows the list of learnable remote buttons and keeps it in step with the amplifier's state.
 * onAttach obtains the controller. onCreateView renders the current state once, then follows later
 * states on the main thread until onDestroyView. A tap on a row goes to the host activity as
 * action 6 with the button index. Clearing a button needs two taps within 3.5 seconds, tracked in
 * clearPending and reset by delayed tasks on the fragment's handler.
 */
package com.lanretra.wifiamplifier.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.device.DeviceState;

public class RemoteLearningFragment extends Fragment {
    ActivityCallbacks callbacks;
    View rootView;
    /**
     * Created in onCreate and used to run the delayed resets of clearPending; onDetach drops any
     * that are still queued.
     */
    Handler handler;
    private RecyclerView buttonsList;
    private RemoteLearnAdapter adapter;
    private CompositeDisposable disposables;
    DeviceController amplifier;
    private FirebaseAnalytics analytics;

    // Marks buttons that were tapped once and wait for a second tap to be cleared.
    boolean[] clearPending = new boolean[13];
    /**
     * Receives row events from the adapter; which is a button index and must be within 0..12 to
     * fit clearPending.
     */
    ButtonListener buttonListener = new ButtonListener() {
        @Override
        public void onButtonTap(int which) {
            Bundle bundle = new Bundle();
            bundle.putInt("button_key", which);
            callbacks.onRemoteAction(6, bundle);
        }

        @Override
        public void onButtonClear(int which) {
            // The first tap arms the button and shows a prompt; a tap while armed calls the
            // controller with the index and disarms it. Example: taps at 0 s and 2 s clear the
            // button, but taps at 0 s and 4 s only re-arm it, because the reset posted at 0 s
            // fired at 3.5 s.
            if (clearPending[which]) {
                amplifier.setPresetAddress(which);
                amplifier.setStandbyTimer(which);
                showSnackbar("Button cleared");
                clearPending[which] = false;
            } else {
                showSnackbar("Tap again to clear button");
                clearPending[which] = true;
            }
            // A reset is posted after every tap, so an armed button disarms 3.5 seconds later
            // unless it is cleared first.
            handler.postDelayed(() -> clearPending[which] = false, 3500);
        }
    };

    public static RemoteLearningFragment newInstance() {
        return new RemoteLearningFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposables = new CompositeDisposable();
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_remote_learning, container, false);
        buttonsList = rootView.findViewById(R.id.buttons_list);
        adapter = new RemoteLearnAdapter(buttonListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());

        buttonsList.setLayoutManager(layoutManager);
        buttonsList.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rootView.getContext(), DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(rootView.getContext(), R.drawable.list_divider_setup);
        dividerItemDecoration.setDrawable(divider);
        buttonsList.addItemDecoration(dividerItemDecoration);
        // Renders the state known now, so the list is filled before the first emission arrives.
        updateState(amplifier.getDeviceState());
        disposables.add(amplifier.observeDeviceState().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateState));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The state subscription made in onCreateView ends with the view.
        disposables.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), "RemoteLearningFragment", null);
        amplifier = DeviceController.getInstance(context);
        // The cast is checked here, so a host without ActivityCallbacks fails at attach time
        // rather than on the first tap.
        if (context instanceof ActivityCallbacks) {
            callbacks = (ActivityCallbacks) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ActivityCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        // Passing null removes every queued callback, so no delayed reset runs after the fragment
        // leaves its activity.
        handler.removeCallbacksAndMessages(null);
    }

    private void showSnackbar(String message) {
        // Needs rootView to contain a view with id viewSnack, so it only works after onCreateView.
        Snackbar.make(rootView.findViewById(R.id.viewSnack), message, Snackbar.LENGTH_LONG).show();
    }

    public void updateState(DeviceState state) {
        adapter.setAmplifierState(state);
    }

    /**
     * Implemented above and handed to RemoteLearnAdapter, which reports taps and clear requests by
     * button index.
     */
    interface ButtonListener {
        void onButtonTap(int which);

        void onButtonClear(int which);
    }
}
