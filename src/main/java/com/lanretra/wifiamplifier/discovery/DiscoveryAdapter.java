/*
 * Feeds one RecyclerView with two sections, a connected device and scanned devices, each shown
 * with a title row only when it has entries. Flat positions map to view types 0 (connected title),
 * 1 (connected device), 2 (discovered title) and 3 (discovered device), and `getItemCount`,
 * `getItemViewType` and `toDiscoveredIndex` all assume the connected rows come first. Taps are
 * passed to the activity's DiscoveryListener. Every mutator calls `notifyDataSetChanged`, so the
 * whole list rebinds.
 */
package com.lanretra.wifiamplifier.discovery;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretra.wifiamplifier.R;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Kept in order of first sighting, with one entry per device.
   */
  private List<ScanResult> discoveredDevices = new ArrayList<>();
  /**
   * `setConnected` keeps at most one entry, and `getItemViewType` depends on that by giving the
   * connected-device type only to position 1.
   */
  private List<RxBleDevice> connectedDevices = new ArrayList<>();
  private DiscoveryActivity.DiscoveryListener listener;

  public DiscoveryAdapter(DiscoveryActivity.DiscoveryListener listener) {
    this.listener = listener;
  }

  public void clearDiscovered() {
    discoveredDevices.clear();
    notifyDataSetChanged();
  }

  public void setConnected(RxBleDevice device) {
    connectedDevices.clear();
    connectedDevices.add(device);
    notifyDataSetChanged();
  }

  public void clearConnected() {
    connectedDevices.clear();
    notifyDataSetChanged();
  }

  /**
   * Duplicates are found by comparing `getBleDevice()`, so repeated scan results for one device
   * update nothing and keep their first position.
   */
  public void addDiscovered(ScanResult device) {
    // A linear search over the current results; its cost grows with the number of discovered
    // devices.
    for (int i = 0; i < discoveredDevices.size(); i++) {
      if (discoveredDevices.get(i).getBleDevice().equals(device.getBleDevice())) {
        return;
      }
    }
    discoveredDevices.add(device);
    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
      int viewType) {
    RecyclerView.ViewHolder holder = null;
    // Types 0 and 2 use the title layout and types 1 and 3 the item layout; the default branch is
    // reached only for types outside 0–3, which `getItemViewType` never returns.
    switch (viewType) {
      case 0: {
        View connectedTitle = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.discovery_list_title, parent, false);
        holder = new TitleViewHolder(connectedTitle);
      }
      break;
      case 1: {
        View connectedDevice = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.discovery_list_item, parent, false);
        holder = new DeviceViewHolder(connectedDevice);
      }
      break;
      case 2: {
        View discoveredTitle = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.discovery_list_title, parent, false);
        holder = new TitleViewHolder(discoveredTitle);
      }
      break;
      case 3: {
        View discoveredDevice = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.discovery_list_item, parent, false);
        holder = new DeviceViewHolder(discoveredDevice);
      }
      break;
      default: {
        View connectedTitle = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.discovery_list_title, parent, false);
        holder = new TitleViewHolder(connectedTitle);
      }
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    switch (getItemViewType(position)) {
      case 0: {
        TitleViewHolder header = (TitleViewHolder) holder;
        header.titleText.setText("CONNECTED DEVICE");
      }
      break;
      case 1: {
        DeviceViewHolder device = (DeviceViewHolder) holder;
        // Row 0 is the connected title, so `position - 1` gives index 0 for the single connected
        // device at position 1.
        device.nameText.setText(connectedDevices.get(position - 1).getName());
        device.detailText.setText(connectedDevices.get(position - 1).getMacAddress());
        // The click listener is set on every bind because holders are recycled between connected
        // and discovered rows.
        holder.itemView.setOnClickListener((View view) -> {
          listener.onControlOpen();
        });
      }
      break;
      case 2: {
        TitleViewHolder header = (TitleViewHolder) holder;
        header.titleText.setText("DISCOVERED DEVICES");
      }
      break;
      case 3: {
        DeviceViewHolder device = (DeviceViewHolder) holder;
        // For example, with one connected device, position 3 maps to 3 − 1 − 2 = 0, the first
        // discovered device.
        device.nameText.setText(discoveredDevices.get(toDiscoveredIndex(position)).getBleDevice().getName());
        device.detailText.setText(discoveredDevices.get(toDiscoveredIndex(position)).getBleDevice().getMacAddress());
        holder.itemView.setOnClickListener((View view) -> {
          // The position bound here is captured, but the list index is worked out again when the
          // row is tapped.
          listener.onDeviceSelected(discoveredDevices.get(toDiscoveredIndex(position)).getBleDevice());
        });
      }
      break;
    }
  }

  static class TitleViewHolder extends RecyclerView.ViewHolder {

    TextView titleText;

    TitleViewHolder(View titleView) {
      super(titleView);
      titleText = (TextView) titleView.findViewById(R.id.text1);
    }
  }

  static class DeviceViewHolder extends RecyclerView.ViewHolder {

    TextView nameText;
    TextView detailText;

    DeviceViewHolder(View deviceView) {
      super(deviceView);
      nameText = (TextView) deviceView.findViewById(R.id.text1);
      detailText = (TextView) deviceView.findViewById(R.id.text2);
    }
  }

  @Override
  public int getItemCount() {

    // Both sections present: all rows plus two titles, e.g. 1 connected + 3 discovered = 6.
    if (!connectedDevices.isEmpty() & !discoveredDevices.isEmpty()) {
      return connectedDevices.size() + discoveredDevices.size() + 2;
    } else if (connectedDevices.isEmpty() & discoveredDevices.isEmpty()) {
      return 0;
    }

    // Only one section present: its rows plus its single title.
    return connectedDevices.size() + discoveredDevices.size() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    // Every position past the titles falls through to type 3, so type 1 can appear only at
    // position 1.
    if (position == 0 && !connectedDevices.isEmpty()) {
      return 0;
    } else if (position == 0) {
      return 2;
    } else if (position == 1 && !connectedDevices.isEmpty()) {
      return 1;
    } else if (position == 2 && !connectedDevices.isEmpty()) {
      return 2;
    }
    return 3;
  }

  /**
   This converts the adapter position to the matching index of the discoveredDevices list.
   The Connected Device List Title and the (possible) Connected Device item, and the
   Discovered Devices List Title are inserted into the single adapter which backs the
   RecyclerView, so their count is subtracted from the position.
   */
  public int toDiscoveredIndex(int position) {

    // Adjust the index for the offset and return zero-indexed actual position
    if (connectedDevices.isEmpty()) {
      // Only the discovered title precedes the results, so position 1 maps to index 0.
      return position - 1;
    }
    return position - connectedDevices.size() - 2;
  }
}
