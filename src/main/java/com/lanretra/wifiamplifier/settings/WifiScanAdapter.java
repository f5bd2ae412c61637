/*
 * Shows Wi-Fi scan results as a list of network names with signal icons and reports the SSID of a
 * tapped row to the listener. setResults replaces the list, keeping the first result for each
 * non-empty SSID in scan order. The RecyclerView callbacks delegate to inflateItem and bindItem.
 */
package com.lanretra.wifiamplifier.settings;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.wifiamplifier.R;

import java.util.ArrayList;
import java.util.List;

// Adapter for the list of available networks.
public class WifiScanAdapter extends RecyclerView.Adapter {
    /**
     * Deduplicated results in display order, replaced as a whole by setResults.
     */
    List<ScanResult> results = new ArrayList<>();
    WifiListFragment.OnNetworkSelectedListener listener;

    static class ScanViewHolder extends RecyclerView.ViewHolder {
        TextView ssidText;
        ImageView levelIcon;

        ScanViewHolder(View itemView) {
            super(itemView);
            ssidText = itemView.findViewById(R.id.ssid_name);
            levelIcon = itemView.findViewById(R.id.ssid_level_image);
        }
    }

    public WifiScanAdapter(WifiListFragment.OnNetworkSelectedListener l) {
        listener = l;
    }

    /**
     * Example: scans named A, A, an empty name and B give the rows A and B, keeping the first A
     * along with its signal level.
     */
    public void setResults(List<ScanResult> newResults) {
        ArrayList<String> ssidList = new ArrayList<>();
        results.clear();
        for (ScanResult res : newResults) {
            // Add only unique SSIDs.
            if (!res.SSID.isEmpty() && !ssidList.contains(res.SSID)) {
                results.add(res);
                ssidList.add(res.SSID);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public ScanViewHolder inflateItem(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_scan_item, parent, false);
        ScanViewHolder holder = new ScanViewHolder(v);
        return holder;
    }

    public void bindItem(ScanViewHolder holder, int position) {
        holder.ssidText.setText(results.get(position).SSID);
        // The position is captured at bind time, so a tap reports the SSID found at that index in
        // the current list.
        holder.itemView.setOnClickListener(view -> {
            listener.onNetworkSelected(results.get(position).SSID);
        });

        // calculateSignalLevel buckets the RSSI into five levels, 0 to 4, with stronger signals
        // giving higher levels, and each level has its own icon.
        switch (WifiManager.calculateSignalLevel(results.get(position).level, 5)) {
            case 0:
                holder.levelIcon.setBackgroundResource(R.drawable.ic_signal_wifi_0_bar_24dp);
                break;
            case 1:
                holder.levelIcon.setBackgroundResource(R.drawable.ic_signal_wifi_1_bar_24dp);
                break;
            case 2:
                holder.levelIcon.setBackgroundResource(R.drawable.ic_signal_wifi_2_bar_24dp);
                break;
            case 3:
                holder.levelIcon.setBackgroundResource(R.drawable.ic_signal_wifi_3_bar_24dp);
                break;
            case 4:
                holder.levelIcon.setBackgroundResource(R.drawable.ic_signal_wifi_4_bar_24dp);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Because the adapter uses the raw type, holders arrive as plain ViewHolders, hence this
        // cast.
        bindItem((ScanViewHolder) holder, position);
    }
}
