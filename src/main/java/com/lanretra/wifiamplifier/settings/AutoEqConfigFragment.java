/*
 * Lets the user pick a crossover frequency on a two-screen page and hand it to the host activity.
 * Screen 1 shows first unless the view model's auto-advance flag is set; the first button switches
 * to screen 2 and sets that flag. A seek bar writes progress plus 40 Hz into the view model, and
 * the second button sends the stored crossover to the activity under the key "crossover_key" and
 * clears the flag. onAttach must run before onCreateView because it supplies the activity-scoped
 * view model and the callbacks.
 */
package com.lanretra.wifiamplifier.settings;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.device.DeviceController;

public class AutoEqConfigFragment extends Fragment {

    /**
     * Only one of these two views is visible at a time; setConfigScreen and the auto-advance check
     * swap them.
     */
    View screen1, screen2;
    /**
     * Emits slider changes for the lifetime of the view; disposed in onDetach.
     */
    Disposable sizeSubscription;
    private FirebaseAnalytics analytics;
    private AutoEq2ViewModel viewModel;
    ActivityCallbacks callbacks;

    public static AutoEqConfigFragment newInstance() {
        return new AutoEqConfigFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_auto_eq_config, container, false);
        screen1 = v.findViewById(R.id.screen_1);
        screen2 = v.findViewById(R.id.screen_2);

        Button posBtn = (Button) v.findViewById(R.id.pos_btn);
        posBtn.setOnClickListener(view -> setConfigScreen(true));

        // viewModel is already set here because onAttach runs before onCreateView, and it is
        // activity-scoped, so the flag survives this fragment being recreated.
        if(viewModel.isAutoAdvance()){ //skip screen 1
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.VISIBLE);
        }

        TextView sizeText = (TextView) v.findViewById(R.id.label2);
        SeekBar sizeBar = (SeekBar) v.findViewById(R.id.size_seeker);
        // This text is overwritten near the end of the method with the stored crossover.
        sizeText.setText("40Hz");
        // userChanges reports only changes the user makes, and skipInitialValue drops the value
        // sent on subscribe, so the setProgress call below does not write back into the view
        // model. The emitted value is ignored and the bar is read directly: progress 60 gives 100
        // Hz.
        sizeSubscription = RxSeekBar.userChanges(sizeBar)
                .skipInitialValue()
                .subscribe(num -> {
                    viewModel.setCrossover(sizeBar.getProgress() + 40);
                    sizeText.setText(sizeBar.getProgress() + 40 + "Hz");
                });

        Button posBtn2 = (Button) v.findViewById(R.id.pos_btn2);
        posBtn2.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            // AutoEqFragment reads this same key from its arguments in onCreate.
            bundle.putInt("crossover_key", viewModel.getCrossover());
            callbacks.onRemoteAction(5, bundle);
            // Clearing the flag makes the next creation of this screen start on screen 1 again.
            viewModel.setAutoAdvance(false);
        });

        sizeText.setText(viewModel.getCrossover() + "Hz");
        // Inverse of the +40 mapping: a stored 100 Hz puts the bar at 60.
        sizeBar.setProgress(viewModel.getCrossover() - 40);

        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), "AutoEqConfigFragment", null /* class override */);

        if(context instanceof ActivityCallbacks) {
            callbacks = (ActivityCallbacks) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ActivityCallbacks");
        }

        viewModel = ViewModelProviders.of(getActivity()).get(AutoEq2ViewModel.class);
        viewModel.setController(DeviceController.getInstance(getContext()));

    }

    @Override
    public void onDetach() {
        super.onDetach();
        sizeSubscription.dispose();
    }

    /**
     * Does nothing before the view exists or before attach. The choice is written to the view
     * model so a recreated view opens on the same screen.
     */
    public void setConfigScreen(boolean showPos2){
        if(screen1 == null || screen2 == null || viewModel == null) {
            return;
        }
        if(showPos2){
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.VISIBLE);
        } else {
            screen1.setVisibility(View.VISIBLE);
            screen2.setVisibility(View.GONE);
        }
        viewModel.setAutoAdvance(showPos2);
    }
}
