/*
 * Drives the amplifier control screen. onResume builds a fresh AmplifierController and
 * CompositeDisposable, and sends the user to discovery if the device is not connected. Otherwise
 * it applies the current DeviceState snapshot, subscribes to connection changes, named state
 * events and a 500 ms poll, and binds the two sliders; onPause disposes all of it. Device events
 * flow in through onAmplifierEvent into currentState and the widgets. Taps and slider moves flow
 * out as commands, and each one opens a short suppressUpdates window that pauses polling.
 */
package com.lanretra.wifiamplifier.control;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.device.DeviceState;
import com.lanretra.wifiamplifier.discovery.DiscoveryActivity;
import com.lanretra.wifiamplifier.settings.SettingsActivity;
import com.polidea.rxandroidble2.RxBleConnection;

import java.util.concurrent.TimeUnit;

public class ControlActivity extends AppCompatActivity {

    private AmplifierController controller;
    private CompositeDisposable subscriptions;

    private RecyclerView inputList;
    private InputListAdapter inputAdapter;
    RecyclerView.LayoutManager layoutManager;
    private Handler handler;

    private SeekBar masterVolumeSlider;
    private SeekBar offsetVolumeSlider;
    private TextView masterVolumeLabel;
    private TextView offsetVolumeLabel;

    private CustomEQView eqView;

    /**
     * Latest snapshot from the device; setOffsetForInput and the offset slider both read it, so it
     * must be assigned before either runs.
     */
    DeviceState currentState = new DeviceState();

    /**
     * True for 500 ms after the last local command (see suppressVolumeEcho); while it is set, a
     * poll tick sends no query.
     */
    private boolean suppressUpdates = false;

    boolean active = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);


        ImageButton settingsButton = findViewById(R.id.settings_btn);
        Button backButton = findViewById(R.id.back_btn);
        settingsButton.setOnClickListener(v -> openSettings());
        backButton.setOnClickListener(v -> onBackPressed());


        inputList = findViewById(R.id.inputs);
        // The adapter starts with an empty DeviceState until applyState supplies real labels. A
        // tap opens the suppress window, sends the input change, then moves the offset slider to
        // the cached value for that input.
        inputAdapter = new InputListAdapter(new DeviceState(), (input) -> {
            suppressVolumeEcho();
            controller.selectInput(input);
            setOffsetForInput(input);
        });

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        inputList.setLayoutManager(layoutManager);
        inputList.setAdapter(inputAdapter);

        handler = new Handler();

        masterVolumeSlider = findViewById(R.id.master_volume_slider);
        offsetVolumeSlider = findViewById(R.id.offset_volume_slider);
        masterVolumeLabel = findViewById(R.id.master_volume_label);
        offsetVolumeLabel = findViewById(R.id.offset_volume_label);


        eqView = findViewById(R.id.best_custom_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // observeAmplifier must run before bindVolumeSliders because it creates the subscriptions
        // container the slider bindings are added to.
        observeAmplifier();
        bindVolumeSliders();
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        // Drops any pending reset of suppressUpdates and clears it here, then disposes everything
        // added to subscriptions.
        handler.removeCallbacksAndMessages(null);
        suppressUpdates = false;
        subscriptions.clear();
    }

    private void openSettings() {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void observeAmplifier() {

        // Created before the connection check, so bindVolumeSliders and onPause still have a
        // container when this method returns early.
        subscriptions = new CompositeDisposable();
        controller = new AmplifierController(getApplicationContext());

        // If the shared connection is not CONNECTED, this opens discovery and finishes this screen
        // instead of binding to the device.
        if (controller.getConnectionStatus().second != RxBleConnection.RxBleConnectionState.CONNECTED) {
            startActivity(new Intent(getApplicationContext(), DiscoveryActivity.class));
            finish();
            return;
        }

        applyState(controller.getState());


        subscriptions.add(
                controller
                        .observeConnectionStatus()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(event -> {
                            if (event.second == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                                // Calls the inherited back handling directly, closing the screen
                                // once the link drops.
                                super.onBackPressed();
                            }
                        })
        );


        subscriptions.add(
                controller
                        .observeEvents()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(event -> onAmplifierEvent(event))
        );


        // Poll the device every 500 ms unless a local change was just sent
        subscriptions
                .add(
                        Observable.just(0)
                                .repeatWhen(latest -> latest.delay(500, TimeUnit.MILLISECONDS))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(tick -> {
                                    // repeatWhen resubscribes to just(0) 500 ms after each
                                    // completion, so ticks come roughly every 500 ms and arrive on
                                    // the main thread, where suppressUpdates is also written.
                                    if(!suppressUpdates){
                                        controller.queryMeterLevels();
                                    }
                                }));
    }

    /**
     * Clearing every pending callback before posting restarts the window on each call: commands at
     * 0 ms and 300 ms keep polling paused until 800 ms. The reset is posted to the Handler created
     * in onCreate, so it runs there even when the caller is a debounce callback.
     */
    public void suppressVolumeEcho(){
        this.suppressUpdates = true;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> suppressUpdates = false, 500);
    }

    private void bindVolumeSliders(){
        // Each user drag updates the label at once, but debounce forwards only the last value
        // after 400 ms without change. skipInitialValue drops the emission made on subscribe, and
        // userChanges ignores setProgress calls from applyState or events, so device updates are
        // not sent back as commands.
        subscriptions.add(
                RxSeekBar.userChanges(masterVolumeSlider)
                    .skipInitialValue()
                    .doOnNext(tick ->{
                        masterVolumeLabel.setText("" + masterVolumeSlider.getProgress());
                    })
                    .debounce(400, TimeUnit.MILLISECONDS)
                    .subscribe(tick -> {
                        // debounce emits on RxJava's computation scheduler, so this command is
                        // issued off the main thread.
                        suppressVolumeEcho();
                        controller.setMasterVolume(masterVolumeSlider.getProgress());
                    })
        );

        subscriptions.add(
                RxSeekBar.userChanges(offsetVolumeSlider)
                        .skipInitialValue()
                        .doOnNext(tick ->{
                            // Progress is shifted by 12 to get a signed offset: progress 0 shows
                            // -12 and progress 12 shows 0.
                            offsetVolumeLabel.setText("" + (offsetVolumeSlider.getProgress()-12));
                        })
                        .debounce(400, TimeUnit.MILLISECONDS)
                        .subscribe(tick -> {
                            suppressVolumeEcho();
                            // The offset goes to the input that currentState.getSelectedInput()
                            // reports, not to the one highlighted in the list.
                            controller.setInputOffset(this.currentState.getSelectedInput(), offsetVolumeSlider.getProgress()-12);
                        })
        );
    }


    /**
     * Full refresh from one snapshot; currentState is set first because setOffsetForInput reads it
     * rather than the argument.
     */
    public void applyState(DeviceState state){
        this.currentState = state;
        inputAdapter.setSelectedInput(state.getSelectedInput());
        inputAdapter.setState(state);
        layoutManager.scrollToPosition(state.getSelectedInput());
        masterVolumeSlider.setProgress(state.getMasterVolume());
        masterVolumeLabel.setText("" + state.getMasterVolume());
        setOffsetForInput(state.getSelectedInput());
    }

    public void onAmplifierEvent(Pair<String, DeviceState> event){
        // Stored before the switch, so every case and later offset commands see the new snapshot,
        // including for keys the switch does not handle.
        this.currentState = event.second;

        // The event key picks the single widget group to refresh; any other key only updates
        // currentState.
        switch (event.first){
            case "0045":
                inputAdapter.setSelectedInput(this.currentState.getSelectedInput());
                layoutManager.scrollToPosition(this.currentState.getSelectedInput());
                break;
            case "0040":
                masterVolumeSlider.setProgress(this.currentState.getMasterVolume());
                masterVolumeLabel.setText("" + this.currentState.getMasterVolume());
                break;
            case "0041":
                setOffsetForInput(this.currentState.getSelectedInput());
                break;
            case "0150":
                inputAdapter.setState(this.currentState);
                break;
            case "0048":
                // Passes four state values as the four bar rows; CustomEQView clamps and scales
                // them.
                eqView.setBandLevels(
                        this.currentState.getPresetB(),
                        this.currentState.getPresetC(),
                        this.currentState.getPresetD(),
                        this.currentState.getTimerSeconds()
                );

                break;
        }

    }

    /**
     * Maps an input index to its channel volume and shows it with the slider's +12 shift: a volume
     * of -3 gives progress 9 and the label -3. Indexes outside 0 to 4 leave the slider unchanged.
     */
    public void setOffsetForInput(int input){
        switch(input){
            case 0:
                offsetVolumeSlider.setProgress(currentState.getChannel0Volume()+12);
                offsetVolumeLabel.setText("" + currentState.getChannel0Volume());
                break;
            case 1:
                offsetVolumeSlider.setProgress(currentState.getChannel1Volume()+12);
                offsetVolumeLabel.setText("" + currentState.getChannel1Volume());
                break;
            case 2:
                offsetVolumeSlider.setProgress(currentState.getChannel2Volume()+12);
                offsetVolumeLabel.setText("" + currentState.getChannel2Volume());
                break;
            case 3:
                offsetVolumeSlider.setProgress(currentState.getChannel3Volume()+12);
                offsetVolumeLabel.setText("" + currentState.getChannel3Volume());
                break;
            case 4:
                offsetVolumeSlider.setProgress(currentState.getChannel4Volume()+12);
                offsetVolumeLabel.setText("" + currentState.getChannel4Volume());
                break;
        }
    }

    /**
     * Callback InputListAdapter fires after a row tap, with the tapped position as the input
     * index.
     */
    public interface InputSelectListener {
        void onInputSelected(int input);
    }
}
