/*
 * Lists 13 learnable remote buttons at positions 0 to 12, each with a fixed icon or short text and
 * a label. Each row also shows a learned label and a clear button taken from the current
 * DeviceState. setAmplifierState swaps in a new state and rebinds every row. Row taps and clear
 * taps go to the RemoteLearningFragment.ButtonListener with the row position, so the order here
 * fixes the button index the listener receives. The switch in RemoteLearning2Fragment uses the
 * same index-to-button order.
 */
package com.lanretra.wifiamplifier.settings;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.device.DeviceState;

public class RemoteLearnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts as a fresh DeviceState so rows can bind before the first real state is set.
     */
    DeviceState amplifierState = new DeviceState();

    RemoteLearningFragment.ButtonListener listener;

    public RemoteLearnAdapter(RemoteLearningFragment.ButtonListener listener){

        this.listener=listener;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.remote_learn_list_item, parent, false);


        // The holder only wraps the row view; onBindViewHolder finds the child views by id on each
        // bind.
        return new SettingsAdapter.SettingViewHolder(view);
    }


    public void setAmplifierState(DeviceState newState) {

        amplifierState= newState;
        // Every row is rebound because any channel's learned state may have changed.
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ImageView imageView;
        TextView imageText, listLabel, learnedLabel, clearBtn;

        imageView = holder.itemView.findViewById(R.id.image);
        imageText = holder.itemView.findViewById(R.id.image_text);
        listLabel = holder.itemView.findViewById(R.id.list_label);
        learnedLabel = holder.itemView.findViewById(R.id.learned_label);
        clearBtn = holder.itemView.findViewById(R.id.clear_btn);


        // The listeners are set again on every bind because holders are recycled across positions
        // and capture position at bind time.
        holder.itemView.setOnClickListener(v -> listener.onButtonTap(position));

        // Each case sets the icon, the background and the short text, which overwrites whatever a
        // recycled row last showed. For example, Vol. + calls setImageResource(0) to clear an icon
        // left by a Power row.
        switch (position) {

            case 0:
                imageView.setImageResource(R.drawable.ic_power);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("");
                listLabel.setText("Power On/Off");
                break;

            case 1:
                imageView.setImageResource(R.drawable.ic_mute);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("");
                listLabel.setText("Mute");
                break;

            case 2:
                imageView.setImageResource(0);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("Vol. +");
                listLabel.setText("Volume Up");
                break;

            case 3:
                imageView.setImageResource(0);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("Vol. -");
                listLabel.setText("Volume Down");
                break;

            case 4:
                imageView.setImageResource(R.drawable.ic_play_pause);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("");
                listLabel.setText("Pause/Play");
                break;

            case 5:
                imageView.setImageResource(R.drawable.ic_rewind);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("");
                listLabel.setText("Previous");
                break;

            case 6:
                imageView.setImageResource(R.drawable.ic_fast_forward);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("");
                listLabel.setText("Forward");
                break;

            case 7:
                imageView.setImageResource(0);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("Ana 1");
                listLabel.setText("Analog 1");
                break;

            case 8:
                imageView.setImageResource(0);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("Ana 2");
                listLabel.setText("Analog 2");
                break;

            case 9:
                imageView.setImageResource(0);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("Opt");
                listLabel.setText("Optical");
                break;

            case 10:
                imageView.setImageResource(0);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("Coax");
                listLabel.setText("Coaxial");
                break;

            case 11:
                imageView.setImageResource(0);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("Stream");
                listLabel.setText("Streaming");
                break;

            case 12:
                imageView.setImageResource(R.drawable.ic_bluetooth);
                imageView.setBackgroundResource(R.drawable.remote_circle);
                imageText.setText("");
                listLabel.setText("Bluetooth");
                break;
        }

        // The learned label comes from the channel state at the same index as the row.
        learnedLabel.setText(amplifierState.getChannelState(position).getLabel());

        // The clear button shows only for learned channels; GONE also removes its space from the
        // row.
        if(amplifierState.getChannelState(position).isLearned()){
            clearBtn.setVisibility(View.VISIBLE);
        } else {
            clearBtn.setVisibility(View.GONE);
        }

        clearBtn.setOnClickListener(v -> listener.onButtonClear(position));

    }

    @Override
    public int getItemCount() {
        // Fixed at 13 to match switch cases 0 to 12. A larger count would bind rows that match no
        // case and keep recycled content.
        return 13;
    }
}
