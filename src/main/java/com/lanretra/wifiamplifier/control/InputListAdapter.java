/*
 * RecyclerView adapter for the horizontal input selector. It labels its rows from the current
 * DeviceState, highlights the row equal to selectedInput, and reports taps to ControlActivity
 * through InputSelectListener. setState and setSelectedInput each request a full rebind, which is
 * how new labels or a device-side input change reach the screen.
 */
package com.lanretra.wifiamplifier.control;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.device.DeviceState;

public class InputListAdapter
        extends RecyclerView.Adapter<InputListAdapter.InputViewHolder> {

    DeviceState state;
    /**
     * Starts at 0 until ControlActivity calls setSelectedInput with a value from a snapshot or an
     * event.
     */
    private int selectedInput = 0;
    ControlActivity.InputSelectListener listener;

    public InputListAdapter(DeviceState state, ControlActivity.InputSelectListener listener){
        this.state = state;
        this.listener = listener;
    }

    public void setState(DeviceState state){
        this.state = state;
        notifyDataSetChanged();
    }

    public void setSelectedInput(int input){
        this.selectedInput = input;
        notifyDataSetChanged();
    }

    @Override
    public InputViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateItem(viewGroup, i);
    }

    public InputViewHolder inflateItem(ViewGroup viewGroup, int i){
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.control_input_list_item, viewGroup, false);
        return new InputViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InputViewHolder inputViewHolder, int i) {
        bindInputItem(inputViewHolder, i);
    }

    public void bindInputItem(InputViewHolder holder, int i){

        switch(i){
            case 0:
                holder.label.setText(state.getAnalog1Label());
                break;
            case 1:
                holder.label.setText(state.getAnalog2Label());
                break;
            case 2:
                holder.label.setText(state.getOpticalLabel());
                break;
            case 3:
                holder.label.setText(state.getCoaxLabel());
                break;
            case 4:
                holder.label.setText(state.getStreamingLabel());
                break;
            case 5:
                holder.label.setText("Bluetooth");
                break;
        }

        // The normal background is set on every bind before the check, because a recycled holder
        // may still carry the pressed background from another position.
        holder.label.setBackground(holder.itemView.getContext().getDrawable(R.drawable.input_btn_bg));

        if(i == selectedInput){
            holder.label.setBackground(holder.itemView.getContext().getDrawable(R.drawable.input_btn_bg_pressed));
        }

        // The listener captures position i. setSelectedInput marks the row and requests a rebind
        // before the listener sends the command.
        holder.label.setOnClickListener((v) -> {
            setSelectedInput(i); // update the view
            listener.onInputSelected(i); // communicate to parent
        });
    }

    @Override
    public int getItemCount() {
        // Fixed at five rows, so only positions 0 to 4 are bound, whatever the state holds.
        return 5;
    }



    static class InputViewHolder extends RecyclerView.ViewHolder {

        TextView label;


        InputViewHolder(View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.text1);
        }
    }
}
