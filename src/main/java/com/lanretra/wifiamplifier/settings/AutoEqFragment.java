/*
 * Runs the automatic EQ measurement flow: a line chart of measured curves, a status line, a step
 * button, a state image and one data panel per finished step. onCreateView builds the chart from
 * the view model's curve arrays, applies the current state at once, then starts the view model and
 * subscribes to its streams. Microphone capture starts only once RECORD_AUDIO is granted, either
 * immediately or in the permission result callback. Each captured update names a curve index, and
 * the chart redraws just that line. onPause clears every subscription, stops the view model and
 * undoes the screen lock. onResume shows a blocking restart dialog if the view model has a pending
 * abort.
 */
package com.lanretra.wifiamplifier.settings;

import android.Manifest;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.db.chart.model.LineSet;
import com.db.chart.view.LineChartView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.device.DeviceController;

import java.text.DecimalFormat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Class to render the bulk of the AutoEq wizard like flow
 */
public class AutoEqFragment extends Fragment {

    /**
     * Holds every view-model and capture subscription so onPause can drop them together.
     */
    private CompositeDisposable disposables;
    LineChartView chart;
    private FirebaseAnalytics analytics;
    /**
     * One x-axis label per chart point; most are empty so only a few ticks show.
     */
    private final String[] frequencyLabels = new String[1000];
    /**
     * Bottom of the dB axis; the top is fixed at 0.
     */
    private int minDb = -80;
    ImageView stateImage;
    View satNfDataView, subNfDataView, referenceDataView, phaseDataView, ffDataView, correctionDataView;
    TextView statusText;
    Button goButton;
    private AutoEq2ViewModel viewModel;
    /**
     * Orientation the activity requested before this fragment locked it; restored when measuring
     * stops.
     */
    int orientation;
    ActivityCallbacks callbacks;
    LayoutInflater inflater;
    private static final String[] micPermissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * Curve arrays from the view model, indexed the same way as the chart's line sets, so a
     * capture index can update both.
     */
    float[][] spectra;

    public static AutoEqFragment newInstance() {
        return new AutoEqFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment rather than the activity, so the crossover arrives through the
        // arguments bundle instead of a shared view model.
        viewModel = ViewModelProviders.of(this).get(AutoEq2ViewModel.class);
        viewModel.setController(DeviceController.getInstance(getContext()));
        if (getArguments() != null){
            viewModel.setCrossover(getArguments().getInt("crossover_key"));

            Log.d("AutoEq2Fragment","speakerSize " + viewModel.getCrossover());
        }
    }

    @Override
    public void onResume(){
        Log.d("AutoEq2Fragment","onResume");
        super.onResume();
        if(viewModel.consumeAbortRequest()){
            Log.d("AutoEq2Fragment","showResetDialog");
            showResetDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_auto_eq2, container, false);
        this.inflater = inflater;
        disposables = new CompositeDisposable();

        chart = (LineChartView) v.findViewById(R.id.linechart);

        //create x axis labels
        double r = 0;
        while(r < 1000) {
            // The points are spaced logarithmically over one decade, from 20 Hz at r=0 to 200 Hz
            // at r=999. For r=400, 10^(400/999) ≈ 2.514, which gives 50 Hz after truncation. The
            // other labelled points come out as 100 Hz (r=700) and 150 Hz (r=875).
            int hz = (int) (20 * Math.pow(10, r/999));
            if(r == 0 || r == 400 || r == 700 || r == 875 || r == 999) {
                frequencyLabels[(int) r] = hz + "Hz";
            } else {
                frequencyLabels[(int) r] = "";
            }
            r += 1;
        }

        chart.setLabelsFormat(new DecimalFormat("0dB"));
        // The y axis runs from -80 to 0 dB with a step of |-80/4| = 20 dB.
        chart.setAxisBorderValues(minDb, 0 , Math.abs(minDb/4)).setAxisColor(Color.parseColor("#ffffff")).setLabelsColor(Color.parseColor("#ffffff"));
        chart.show();


        statusText = (TextView) v.findViewById(R.id.status_text);
        goButton = (Button) v.findViewById(R.id.go_btn);
        goButton.setOnClickListener(view -> viewModel.advanceStep());

        stateImage = (ImageView) v.findViewById(R.id.state_img);
        satNfDataView = v.findViewById(R.id.sat_nf_data);
        subNfDataView = v.findViewById(R.id.sub_nf_data);
        referenceDataView = v.findViewById(R.id.reference_data);
        phaseDataView = v.findViewById(R.id.phase_data);
        ffDataView = v.findViewById(R.id.ff_data);
        correctionDataView = v.findViewById(R.id.correction_data);

        spectra = viewModel.getCurves();
        // The line sets are added in curve order, so chart set i matches spectra[i]. Indexes 1 and
        // 2 share one style.
        for(int i = 0; i < spectra.length; i++) {
            LineSet set;
            switch(i) {
                case 0:
                    set = new LineSet(frequencyLabels, spectra[i]).setColor(Color.parseColor("#33b5e5")).setThickness(1);
                    break;
                case 1:
                case 2:
                    set = new LineSet(frequencyLabels, spectra[i]).setColor(Color.parseColor("#BA68C8")).setThickness(2);
                    break;
                case 3:
                    set = new LineSet(frequencyLabels, spectra[i]).setColor(Color.parseColor("#FFEB3B")).setThickness(2);
                    break;
                case 4:
                    set = new LineSet(frequencyLabels, spectra[i]).setColor(Color.parseColor("#E91E63")).setThickness(2);
                    break;
                case 5:
                    set = new LineSet(frequencyLabels, spectra[i]).setColor(Color.parseColor("#4CAF50")).setThickness(4);
                    break;
                default:
                    set = new LineSet(frequencyLabels, spectra[0]);
                    break;
            }
            chart.addData(set);
        }
        chart.show();


        // If permission is missing, the answer comes back through onRequestPermissionsResult,
        // which starts capture on a grant.
        if (EasyPermissions.hasPermissions(getContext(),Manifest.permission.RECORD_AUDIO)) {
            Log.d("AutoEq2Fragment","startMic1");
            observeSpectrum();
        } else {
            EasyPermissions.requestPermissions(this, "Wifi Amplifier Control needs access microphone audio in order to EQ the device", 1338, micPermissions);
        }

        //apply initial state
        showStatusText(viewModel.getStatusText());
        // The current values are pulled synchronously first, so the views are correct before any
        // stream emits.
        updateGoButton(viewModel.getButtonState());
        updateStateImage(viewModel.getState());
        updateDataVisibility(viewModel.getSteps());

        // This both starts the view model and binds its streams, so it must follow disposables
        // being created above.
        subscribeViewModel();

        return v;
    }

    @Override
    public void onPause(){
        Log.d("AutoEq2Fragment","onPause");
        Log.d("AutoEq2Fragment","mCompositeDisposable.isDisposed " + disposables.isDisposed());

        // clear disposes the current subscriptions but keeps the container usable. viewModel.stop
        // and releasing the keep-on flag and orientation lock follow, so nothing keeps running in
        // the background.
        disposables.clear();
        viewModel.stop();
        setScreenAwake(false);
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), "AutoEq2Fragment", null /* class override */);
        // Read before any lock is applied, so setScreenAwake(false) can restore it.
        orientation = getActivity().getRequestedOrientation();
        if(context instanceof ActivityCallbacks) {
            callbacks = (ActivityCallbacks) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ActivityCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each stream drives one of the same update methods used for the initial state in
     * onCreateView.
     */
    public void subscribeViewModel() {
        //do anything that begins the view model
        viewModel.start();

        //bind view model observers
        disposables.add(viewModel.observeStatusText().subscribe(this::showStatusText));
        disposables.add(viewModel.observeLabel().subscribe(this::updateGoButton));
        disposables.add(viewModel.observeState().subscribe(this::updateStateImage));
        // The running flag decides whether the screen is kept on and the orientation locked.
        disposables.add(viewModel.observeRunning().subscribe(this::setScreenAwake));
        disposables.add(viewModel.observeSteps().subscribe(this::updateDataVisibility));
    }

    public void showStatusText(String text){
        statusText.setText(text);
    }

    /**
     * The pair holds the enabled flag first and the label second. A disabled button is also
     * hidden; INVISIBLE keeps its layout space, so the screen does not shift.
     */
    public void updateGoButton(Pair<Boolean, String> j){
        boolean enabled = j.first.booleanValue();
        String label = j.second;

        goButton.setEnabled(enabled);
        goButton.setVisibility(enabled ? Button.VISIBLE : Button.INVISIBLE);
        goButton.setText(label);
    }

    /**
     * SUB_NF and both far-field states share one image. Any state not listed leaves the current
     * image unchanged.
     */
    public void updateStateImage(AutoEq2ViewModel.EqState state){
        switch(state) {
            case NOT_RUNNING:
                stateImage.setImageResource(R.drawable.speaker_nf_2);
                break;
            case SATELLITE_NF:
                stateImage.setImageResource(R.drawable.sub_nf);
                break;
            case SUB_NF:
            case FF_PHASE_ADJUSTMENT:
            case FF:
                stateImage.setImageResource(R.drawable.farfield);
                break;
        }
    }

    /**
     * While running, the orientation is locked with NOSENSOR. A rotation would recreate the
     * activity, and onPause would then stop the view model mid-measurement.
     */
    public void setScreenAwake(boolean awake){
        if(awake) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getActivity().setRequestedOrientation(orientation);
        }
    }

    /**
     * Entry i controls step i's data panel for i from 1 to 6. Entry 0 and any entries past 6 are
     * ignored, and a shorter array leaves later panels untouched.
     */
    public void updateDataVisibility(boolean[] visible){
        for (int i = 0; i < visible.length; i++ ){
            switch(i) {
                //index 0 has no data view
                case 1:
                    satNfDataView.setVisibility(visible[i] ? View.VISIBLE : View.GONE);
                    break;
                case 2:
                    subNfDataView.setVisibility(visible[i] ? View.VISIBLE : View.GONE);
                    break;
                case 3:
                    referenceDataView.setVisibility(visible[i] ? View.VISIBLE : View.GONE);
                    break;
                case 4:
                    phaseDataView.setVisibility(visible[i] ? View.VISIBLE : View.GONE);
                    break;
                case 5:
                    ffDataView.setVisibility(visible[i] ? View.VISIBLE : View.GONE);
                    break;
                case 6:
                    correctionDataView.setVisibility(visible[i] ? View.VISIBLE : View.GONE);
                    break;
            }
        }
    }

    public void observeSpectrum() {
        Log.d("AutoEq2Fragment","startMic");
        // Each emission is the index of a curve whose array has new values. observeOn moves the
        // chart redraw to the main thread, and adding the subscription to disposables ends capture
        // in onPause.
        disposables.add(viewModel.beginCapture()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(index -> {
                    // Only the changed line is refreshed and re-animated, not the whole chart.
                    chart.updateValues(index.intValue(), spectra[index.intValue()]);
                    chart.show(index.intValue());
                })
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Besides forwarding to EasyPermissions, capture starts directly when the first requested
        // permission is RECORD_AUDIO and was granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if(permissions.length > 0 && grantResults.length > 0
                && permissions[0].equals(Manifest.permission.RECORD_AUDIO) && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            Log.d("AutoEq2Fragment","startMic2");
            observeSpectrum();
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user must press Restart,
     * which sends action 1 to the activity with no bundle.
     */
    private void showResetDialog(){
        Log.d("AutoEq2Fragment","showResetDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.AlertDialogCustom);
        builder.setView(inflater.inflate(R.layout.dialog_eq_reset, null))
                .setPositiveButton("Restart", (dialog, which) -> {
                    callbacks.onRemoteAction(1, null);
                });
        builder.create();
        Dialog d = builder.show();
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
    }

    /**
     * Returns false before onCreate has created the view model.
     */
    public boolean isRunning() {
        if(viewModel != null) {
            return viewModel.isRunning();
        }
        return false;
    }

    public void resetCalibration(){
        viewModel.abort();
    }
}
