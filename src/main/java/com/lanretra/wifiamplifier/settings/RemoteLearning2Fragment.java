/*
 * Guides the user through teaching the amplifier one remote button, chosen by the "button_key"
 * argument. onCreateView draws that button's icon, subscribes to amplifier.observeNamedStates,
 * sets waitingForLearn and calls setChannelGain with the button index. onLearnResult acts only on
 * "01B3" responses: it shows each learn phase for this button, vibrates, and clears
 * waitingForLearn once the state reaches LEARNED or NOT_LEARNED. If the fragment detaches while
 * still waiting, onDetach calls resetChannelGain and setStandbyTimer with the index.
 */
package com.lanretra.wifiamplifier.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.device.DeviceState;

public class RemoteLearning2Fragment extends Fragment {


    DeviceController amplifier;

    private FirebaseAnalytics analytics;

    /**
     * Defaults to 0, the Power button, when no arguments are given.
     */
    int buttonIndex = 0;
    TextView learnStatusText;

    DeviceState.LearnState learnState;
    /**
     * Set in onAttach, which throws if the host activity does not implement ActivityCallbacks.
     */
    ActivityCallbacks activityCallbacks;

    Vibrator vibrator;

    private CompositeDisposable disposables;

    /**
     * True from setChannelGain until a final learn state arrives. It decides which message is
     * shown and whether onDetach resets the amplifier.
     */
    boolean waitingForLearn = false;

    public static RemoteLearning2Fragment newInstance() {
        RemoteLearning2Fragment fragment = new RemoteLearning2Fragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            buttonIndex = getArguments().getInt("button_key");
        }

        disposables = new CompositeDisposable();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_remote_learning2, container, false);
        // Used for the 100 ms vibration on each learn phase change.
        vibrator = (Vibrator) rootView.getContext().getSystemService(Context.VIBRATOR_SERVICE);

        Button backBtn = rootView.findViewById(R.id.back_btn);
        learnStatusText = rootView.findViewById(R.id.learn_status_text);

        backBtn.setOnClickListener((e) -> {

            // Index 2 is the REMOTE_LEARNING tag in SettingsActivity, so this returns to the
            // button list.
            activityCallbacks.onRemoteAction(2, null);

        });

        ImageView buttonImg = rootView.findViewById(R.id.button_img);
        TextView buttonText = rootView.findViewById(R.id.button_image_text);

        // Index order matches RemoteLearnAdapter's rows. An index outside 0 to 12 leaves the image
        // and text as the layout defines them.
        switch (buttonIndex) {

            case 0:
                buttonImg.setImageResource(R.drawable.ic_power);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("");
                break;

            case 1:
                buttonImg.setImageResource(R.drawable.ic_mute);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("");
                break;

            case 2:
                buttonImg.setImageResource(0);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("Vol. +");
                break;

            case 3:
                buttonImg.setImageResource(0);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("Vol. -");
                break;

            case 4:
                buttonImg.setImageResource(R.drawable.ic_play_pause);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("");
                break;

            case 5:
                buttonImg.setImageResource(R.drawable.ic_rewind);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("");
                break;

            case 6:
                buttonImg.setImageResource(R.drawable.ic_fast_forward);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("");
                break;

            case 7:
                buttonImg.setImageResource(0);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("Ana 1");
                break;

            case 8:
                buttonImg.setImageResource(0);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("Ana 2");
                break;

            case 9:
                buttonImg.setImageResource(0);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("Opt");
                break;

            case 10:
                buttonImg.setImageResource(0);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("Coax");
                break;

            case 11:
                buttonImg.setImageResource(0);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("Stream");
                break;

            case 12:
                buttonImg.setImageResource(R.drawable.ic_bluetooth);
                buttonImg.setBackgroundResource(R.drawable.remote_circle);
                buttonText.setText("");
                break;
        }


        // Work runs on the computation scheduler, and results come back on the main thread because
        // onLearnResult writes views. retry(1) resubscribes once after an error.
        disposables.add(amplifier.observeNamedStates()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(1L)
                .subscribe(this::onLearnResult));

        // The flag is set before setChannelGain, so a response to that call is already counted as
        // part of this learn attempt.
        waitingForLearn=true;

        amplifier.setChannelGain(buttonIndex);

        return rootView;

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), "RemoteLearning2Fragment", null);

        // Taken from a shared getInstance call, so it is the same controller that SettingsActivity
        // uses.
        amplifier = DeviceController.getInstance(context);

        if (!(context instanceof ActivityCallbacks))
            throw new RuntimeException(context.toString()
                    + " must implement ActivityCallbacks");

        activityCallbacks = (ActivityCallbacks) context;


    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing first stops further onLearnResult calls after the views are gone.
        disposables.clear();

        // Only an attempt that never reached LEARNED or NOT_LEARNED triggers the reset calls.
        if(waitingForLearn){
            amplifier.resetChannelGain();
            amplifier.setStandbyTimer(buttonIndex);
        }

    }

    public void onLearnResult(Pair<String, DeviceState> response) {

        String command = response.first;
        DeviceState newState = response.second;

        // Responses with any other command are ignored, as are other buttons' channels, since only
        // buttonIndex is read.
        if (command.equals("01B3")) {

            learnState = newState.getChannelState(buttonIndex);

            switch (learnState){

                case NOT_LEARNED:
                    // NOT_LEARNED reports failure only during an attempt; otherwise it just clears
                    // the status text.
                    if(waitingForLearn) {
                        learnStatusText.setText("Unable to learn the button");
                        vibrator.vibrate(100);
                    } else {
                        learnStatusText.setText("");
                    }
                    waitingForLearn=false;
                    break;
                case LEARNING_PHASE1:
                    learnStatusText.setText("Waiting ...");
                    vibrator.vibrate(100);
                    break;
                case LEARNING_PHASE2:
                    learnStatusText.setText("Success, press the button again");
                    vibrator.vibrate(100);
                    break;
                case LEARNED:
                    // LEARNED outside an attempt leaves the text unchanged.
                    if(waitingForLearn) {
                        learnStatusText.setText("Finished! Button learned");
                        vibrator.vibrate(100);
                    }
                    waitingForLearn=false;
                    break;
            }
        }
     }



}
