/*
 * Builds the eight-row settings list from the latest device state and turns user edits into calls
 * on the fragment's listener. Each position is its own view type with its own layout.
 * onBindViewHolder looks up that row's widgets, attaches listeners, then copies values in from
 * state when one is set. Sliders map progress to a signed value by a fixed offset, update a label
 * on every move and send the value after 400 ms without movement. Switches and buttons send on
 * click; name fields send on focus loss once isValidName passes. setState stores each new state
 * but redraws only while no name field has focus, so a refresh cannot overwrite text being typed.
 */
package com.lanretra.wifiamplifier.settings;

import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;


import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.device.DeviceState;

import java.util.concurrent.TimeUnit;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Latest state from setState. It is null until the first one arrives, and until then rows keep
     * their layout defaults.
     */
    DeviceState state;
    /**
     * Receives every change made in the list and is also used to show validation and save
     * messages.
     */
    SettingsFragment.SettingsListener listener;
    // True while a name field has focus; list refreshes are held back meanwhile.
    boolean editing = false;

    public SettingsAdapter(SettingsFragment.SettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        // View type equals position, so types 0 to 7 pick one layout each; any other value falls
        // back to the bass and treble layout.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_bass_treble_item, parent, false);
                viewHolder = new SettingViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_sub_vol_item, parent, false);
                viewHolder = new SettingViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_speaker_balance_item, parent, false);
                viewHolder = new SettingViewHolder(view);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_screen_brightness_item, parent, false);
                viewHolder = new SettingViewHolder(view);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_bt_item, parent, false);
                viewHolder = new SettingViewHolder(view);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_auto_eq_item, parent, false);
                viewHolder = new SettingViewHolder(view);
                break;
            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_name_item, parent, false);
                viewHolder = new SettingViewHolder(view);
                break;
            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_input_list_item, parent, false);
                viewHolder = new SettingViewHolder(view);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_bass_treble_item, parent, false);
                viewHolder = new SettingViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on position rather than view type; the two are the same because getItemViewType
        // returns position.
        switch (position) {
            case 0:
                View bassCell = ((SettingViewHolder) holder).content;
                SeekBar bassResponse = bassCell.findViewById(R.id.seeker1);
                TextView bassResponseLabel = bassCell.findViewById(R.id.label1);
                TextView trebleResponseLabel = bassCell.findViewById(R.id.label2);
                // userChanges emits only changes made by the user, so the setProgress calls below
                // that copy in state do not send the value back to the device. skipInitialValue
                // drops the current value emitted on subscribe.
                RxSeekBar.userChanges(bassResponse)
                        .skipInitialValue()
                        .doOnNext(progress -> bassResponseLabel.setText(bassResponse.getProgress() - 6 + "dB"))
                        .debounce(400, TimeUnit.MILLISECONDS)
                        .subscribe(progress -> listener.setBass(bassResponse.getProgress() - 6));
                SeekBar trebleResponse = bassCell.findViewById(R.id.seeker2);
                // Treble uses the same offset of 6 and the same 400 ms debounce as bass.
                RxSeekBar.userChanges(trebleResponse)
                        .skipInitialValue()
                        .doOnNext(progress -> trebleResponseLabel.setText(trebleResponse.getProgress() - 6 + "dB"))
                        .debounce(400, TimeUnit.MILLISECONDS)
                        .subscribe(progress -> listener.setTreble(trebleResponse.getProgress() - 6));
                if (state != null) {
                    // State holds the signed value, so the offset is added back: a bass of -2 sets
                    // progress 4, while the label shows the state value directly.
                    bassResponse.setProgress(state.getBass() + 6);
                    bassResponseLabel.setText(state.getBass() + "dB");
                    trebleResponse.setProgress(state.getTrebleLevel() + 6);
                    trebleResponseLabel.setText(state.getTrebleLevel() + "dB");
                }
                break;
            case 1:
                View subVolume = ((SettingViewHolder) holder).content;
                SeekBar subVolumeSeeker = subVolume.findViewById(R.id.seeker1);
                TextView subVolumeLabel = subVolume.findViewById(R.id.label1);
                RxSeekBar.userChanges(subVolumeSeeker)
                        .skipInitialValue()
                        .doOnNext(progress -> subVolumeLabel.setText(subVolumeSeeker.getProgress() - 12 + ""))
                        .debounce(400, TimeUnit.MILLISECONDS)
                        .subscribe(progress -> listener.setSubVolume(subVolumeSeeker.getProgress() - 12));
                if (state != null) {
                    // The row shows the state's loudness level, stored with the same offset of 12
                    // as the slider.
                    subVolumeSeeker.setProgress(state.getLoudnessLevel() + 12);
                    subVolumeLabel.setText(state.getLoudnessLevel() + "");
                }
                break;
            case 2:
                View speakerBalance = ((SettingViewHolder) holder).content;
                SeekBar balanceSeeker = speakerBalance.findViewById(R.id.seeker1);
                TextView balanceLabel = speakerBalance.findViewById(R.id.label1);
                RxSeekBar.userChanges(balanceSeeker)
                        .skipInitialValue()
                        .doOnNext(progress -> balanceLabel.setText(balanceSeeker.getProgress() - 100 + ""))
                        .debounce(400, TimeUnit.MILLISECONDS)
                        .subscribe(progress -> listener.setSpeakerBalance(balanceSeeker.getProgress() - 100));
                if (state != null) {
                    balanceSeeker.setProgress(state.getSpeakerBalance() + 100);
                    balanceLabel.setText(state.getSpeakerBalance() + "");
                }
                break;
            case 3:
                View screenBrightness = ((SettingViewHolder) holder).content;
                SeekBar brightnessSeeker = screenBrightness.findViewById(R.id.seeker1);
                TextView brightnessLabel = screenBrightness.findViewById(R.id.label1);
                RxSeekBar.userChanges(brightnessSeeker)
                        .skipInitialValue()
                        .doOnNext(progress -> brightnessLabel.setText(brightnessSeeker.getProgress() + ""))
                        .debounce(400, TimeUnit.MILLISECONDS)
                        .subscribe(progress -> listener.setScreenBrightness(brightnessSeeker.getProgress()));
                Switch autoSwitch = screenBrightness.findViewById(R.id.switch1);
                // A click listener, unlike a checked-change listener, does not fire on the
                // setChecked call below, so only user toggles reach the device. isChecked already
                // holds the new position when the click is handled.
                autoSwitch.setOnClickListener(view -> {
                    boolean enabled = ((Switch) view).isChecked();
                    listener.setAutoBrightness(enabled);
                });
                if (state != null) {
                    brightnessSeeker.setProgress(state.getScreenBrightness());
                    brightnessLabel.setText(state.getScreenBrightness() + "");
                    autoSwitch.setChecked(state.isAutoBrightnessEnabled());
                }
                break;
            case 4:
                View bluetooth = ((SettingViewHolder) holder).content;
                Switch bluetoothSwitch = bluetooth.findViewById(R.id.switch1);
                bluetoothSwitch.setOnClickListener(view -> {
                    boolean enabled = ((Switch) view).isChecked();
                    listener.setBluetooth(enabled);
                });
                Button bluetoothButton = bluetooth.findViewById(R.id.bt_pair_btn);
                // Turns Bluetooth on before opening the system Bluetooth settings screen.
                bluetoothButton.setOnClickListener(view -> {
                    listener.setBluetooth(true);
                    listener.openBluetoothSettings();
                });
                if (state != null) {
                    bluetoothSwitch.setChecked(state.isBluetoothEnabled());
                }
                break;
            case 5:
                View autoEq = ((SettingViewHolder) holder).content;
                Switch subEnableSwitch = autoEq.findViewById(R.id.switch1);
                subEnableSwitch.setOnClickListener(view -> {
                    boolean enabled = ((Switch) view).isChecked();
                    listener.setAutoEq(enabled);
                });
                if (state != null) {
                    // When auto EQ is unavailable the switch is dimmed and made unclickable, and
                    // its checked state is left as it was.
                    if (state.isAutoEqAvailable()) {
                        subEnableSwitch.setAlpha(1f);
                        subEnableSwitch.setClickable(true);
                        subEnableSwitch.setChecked(state.isAutoEqEnabled());
                    } else {
                        subEnableSwitch.setAlpha(.25f);
                        subEnableSwitch.setClickable(false);
                    }
                }
                break;
            case 6:
                View nameCell = ((SettingViewHolder) holder).content;
                TextInputEditText deviceNameEditText = nameCell.findViewById(R.id.edit_text1);
                // Gaining focus records the current text. Losing focus sends the text only if it
                // passes isValidName and differs from the recorded value, and otherwise restores
                // the recorded text. The & operator evaluates both sides, so isValidName always
                // runs and can show an error even for unchanged text.
                deviceNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    String lastValue = "";

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        // This flag is shared by all name fields; while it is true, setState skips
                        // redrawing.
                        editing = focused;
                        if (!focused) {
                            TextView edittext = (TextView) view;
                            String newValue = edittext.getText().toString();
                            if (isValidName(newValue)
                                    & !lastValue.equals(newValue)) {
                                listener.setDeviceName(newValue);
                                listener.showMessage("Name saved");
                            } else {
                                // Reverts invalid or unchanged text; for unchanged text this sets
                                // the same value back.
                                edittext.setText(lastValue);
                            }
                        } else {
                            lastValue = ((TextView) view).getText().toString();
                        }
                    }
                });
                if (state != null) {
                    // setText does not move focus, so filling the field from state does not run
                    // the focus listener.
                    deviceNameEditText.setText(state.getDeviceName());
                }
                break;
            case 7:
                View inputCell = ((SettingViewHolder) holder).content;
                TextInputEditText editText1 = inputCell.findViewById(R.id.edit_text1);
                // Same focus logic as the device name field. edit_text1 to edit_text5 send input
                // indexes 0 to 4, which match the analog 1, analog 2, optical, coax and streaming
                // labels filled in below.
                editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    String lastValue = "";

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        editing = focused;
                        if (!focused) {
                            TextView edittext = (TextView) view;
                            String newValue = edittext.getText().toString();
                            if (isValidName(newValue)
                                    & !lastValue.equals(newValue)) {
                                listener.setInputName(0, newValue);
                                listener.showMessage("Name saved");
                            } else {
                                edittext.setText(lastValue);
                            }
                        } else {
                            lastValue = ((TextView) view).getText().toString();
                        }
                    }
                });
                TextInputEditText editText2 = inputCell.findViewById(R.id.edit_text2);
                editText2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    String lastValue = "";

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        editing = focused;
                        if (!focused) {
                            TextView edittext = (TextView) view;
                            String newValue = edittext.getText().toString();
                            if (isValidName(newValue)
                                    & !lastValue.equals(newValue)) {
                                listener.setInputName(1, newValue);
                                listener.showMessage("Name saved");
                            } else {
                                edittext.setText(lastValue);
                            }
                        } else {
                            lastValue = ((TextView) view).getText().toString();
                        }
                    }
                });
                TextInputEditText editText3 = inputCell.findViewById(R.id.edit_text3);
                editText3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    String lastValue = "";

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        editing = focused;
                        if (!focused) {
                            TextView edittext = (TextView) view;
                            String newValue = edittext.getText().toString();
                            if (isValidName(newValue)
                                    & !lastValue.equals(newValue)) {
                                listener.setInputName(2, newValue);
                                listener.showMessage("Name saved");
                            } else {
                                edittext.setText(lastValue);
                            }
                        } else {
                            lastValue = ((TextView) view).getText().toString();
                        }
                    }
                });
                TextInputEditText editText4 = inputCell.findViewById(R.id.edit_text4);
                editText4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    String lastValue = "";

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        editing = focused;
                        if (!focused) {
                            TextView edittext = (TextView) view;
                            String newValue = edittext.getText().toString();
                            if (isValidName(newValue)
                                    & !lastValue.equals(newValue)) {
                                listener.setInputName(3, newValue);
                                listener.showMessage("Name saved");
                            } else {
                                edittext.setText(lastValue);
                            }
                        } else {
                            lastValue = ((TextView) view).getText().toString();
                        }
                    }
                });
                TextInputEditText editText5 = inputCell.findViewById(R.id.edit_text5);
                editText5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    String lastValue = "";

                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        editing = focused;
                        if (!focused) {
                            TextView edittext = (TextView) view;
                            String newValue = edittext.getText().toString();
                            if (isValidName(newValue)
                                    & !lastValue.equals(newValue)) {
                                listener.setInputName(4, newValue);
                                listener.showMessage("Name saved");
                            } else {
                                edittext.setText(lastValue);
                            }
                        } else {
                            lastValue = ((TextView) view).getText().toString();
                        }
                    }
                });
                if (state != null) {
                    // These fields are only rewritten on a redraw, which setState skips while any
                    // of them has focus.
                    editText1.setText(state.getAnalog1Label());
                    editText2.setText(state.getAnalog2Label());
                    editText3.setText(state.getOpticalLabel());
                    editText4.setText(state.getCoaxLabel());
                    editText5.setText(state.getStreamingLabel());
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Fixed row count, one for each settings row 0 to 7; it must match the cases in
        // onCreateViewHolder and onBindViewHolder.
        return 8;
    }

    @Override
    public int getItemViewType(int position) {
        // Gives every row its own view type, so a holder is only reused for the same row and its
        // layout.
        return position;
    }

    /**
     * The state is stored even while editing and only the redraw is skipped. The held state
     * appears on the next setState call after focus leaves the field.
     */
    public void setState(DeviceState state) {
        this.state = state;
        if (!editing) {
            notifyDataSetChanged();
        }
    }

    /**
     * Accepts 1 to 16 characters, each a printable ASCII character from space to tilde or one of
     * the four extra characters in the pattern. On failure it builds an error message and shows it
     * through the listener before returning false; only a true result is silent.
     */
    public boolean isValidName(String inString) {
        String errorString = "";
        if (inString.length() > 0 & inString.length() <= 16 & inString.matches("^[ -~\u2018\u00a4\u00a3\u20ac]*$"))
            return true; // all good
        // Empty text still matches the pattern, so only the empty message is reported for it.
        if (inString.length() <= 0) errorString += "Input name is empty";
        if (inString.length() > 16) errorString += "Name is too long, max 16 characters";
        // Messages are joined with " & ": a 20-character name with a disallowed character gives
        // "Name is too long, max 16 characters & Invalid character".
        if (!inString.matches("^[ -~\u2018\u00a4\u00a3\u20ac]*$"))
            if (errorString.length() == 0) {
                errorString += "Invalid character";
            } else {
                errorString += " & Invalid character";
            }
        if (errorString.length() > 0) listener.showMessage(errorString);
        return false;
    }

    /**
     * Holds the inflated row; the bind code looks widgets up on content each time.
     */
    static class SettingViewHolder extends RecyclerView.ViewHolder {
        View content;

        SettingViewHolder(View itemView) {
            super(itemView);
            content = itemView;
        }
    }
}
