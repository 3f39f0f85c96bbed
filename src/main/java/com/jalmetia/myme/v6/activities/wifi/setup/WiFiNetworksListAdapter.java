/*
 * Shows WiFi networks as RecyclerView rows and reports row taps through LiveData.
 * notifyNewNetworks replaces the backing list and rebinds every row. forgetNetwork builds a new
 * list in which networks with a matching SSID are set to IDLE, then hands it to notifyNewNetworks.
 * onBindViewHolder stores each row's position as the view tag, and the ViewHolder's click handler
 * reads that tag back to look up the network and post it to taps, so tags must match the current
 * list.
 */
package com.jalmetia.myme.v6.activities.wifi.setup;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmetia.myme.R;
import com.zennotor.model.ARMWifiScanResultEventResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/*
    WiFiNetworksListAdapter is a list adapter that displays
    the available wifi networks to the user.
    notifyNewNetworks is the public method which allow us to fill and refresh the list.
 */

public class WiFiNetworksListAdapter extends RecyclerView.Adapter<WiFiNetworksListAdapter.ViewHolder> {

    /**
     * notifyNewNetworks assigns the caller's list by reference rather than copying it. Because the
     * list starts empty, getItemCount returns 0 before the first update.
     */
    private List<WiFiNetwork> networks = new ArrayList<>();
    /**
     * Holds the last tapped network. It is set with setValue, which LiveData requires to happen on
     * the main thread; click handlers run there.
     */
    private final MutableLiveData<WiFiNetwork> taps = new MutableLiveData<>();

    public LiveData<WiFiNetwork> getTaps() {
        return taps;
    }

    @Override
    public WiFiNetworksListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with a null parent, so the root layout params in the row XML are not
        // resolved against the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_network_row_item, null);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View layout;
        private final ImageView networkIcon;
        private final ImageView lockIcon;
        private final TextView networkSsid;
        private final TextView networkStatus;

        ViewHolder(View itemView) {
            super(itemView);
            this.networkIcon = itemView.findViewById(R.id.wifi_network_icon);
            this.lockIcon = itemView.findViewById(R.id.wifi_network_lock);
            this.networkSsid = itemView.findViewById(R.id.wifi_network_ssid);
            this.networkStatus = itemView.findViewById(R.id.wifi_network_status);
            this.layout = itemView;

            // The holder itself handles clicks anywhere on the row.
            itemView.setOnClickListener(this);

            // Default regular grey SSID style; every binding branch sets it
            // again.
            networkSsid.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.grey_900));
            networkSsid.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        }

        @Override
        public void onClick(View view) {
            // The tag is the position written by onBindViewHolder, used as a direct index into
            // networks.
            int itemPosition = (int) view.getTag();
            taps.setValue(networks.get(itemPosition));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context itemContext = holder.itemView.getContext();

        WiFiNetwork wifiNetwork = networks.get(position);

        holder.networkSsid.setText(wifiNetwork.getSsid());
        // Holders are recycled, so the tag is rewritten on every bind to keep onClick pointing at
        // this row's network.
        holder.layout.setTag(position);

        //info for antenna icon
        if (wifiNetwork.getStrength() > 66) {
            holder.networkIcon.setImageDrawable((itemContext.getResources().getDrawable(R.drawable.wifi_status_strong, null)));
        } else if (networks.get(position).getStrength() > 33) {
            // Reached when strength is 66 or less. For example, a strength of 50 fails the test
            // above but passes > 33, so it gets the medium icon.
            holder.networkIcon.setImageDrawable((itemContext.getResources().getDrawable(R.drawable.wifi_status_medium, null)));
        } else {
            // A strength of 33 or less, including zero, falls through to the weak icon.
            holder.networkIcon.setImageDrawable((itemContext.getResources().getDrawable(R.drawable.wifi_status_weak, null)));
        }

        //info for lock icon
        if (wifiNetwork.getEncrypted() == ARMWifiScanResultEventResults.EncryptionEnum.not_encrypted) {
            // Only not_encrypted hides the lock; any other encryption value, including null, shows
            // it.
            holder.lockIcon.setVisibility(View.GONE);
        } else {
            holder.lockIcon.setVisibility(View.VISIBLE);
        }

        // Every branch sets the status visibility and the SSID colour and typeface, because a
        // recycled holder may still carry CONNECTED styling from another row.
        if (wifiNetwork.getConnectingState() == WiFiNetwork.State.CONNECTED) {
            holder.networkStatus.setText(itemContext.getResources().getString(R.string.Connected));

            holder.networkStatus.setVisibility(View.VISIBLE);
            holder.networkSsid.setTextColor(ContextCompat.getColor(itemContext, R.color.blue_500));
            holder.networkSsid.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        } else if (wifiNetwork.getConnectingState() == WiFiNetwork.State.CONNECTING) {
            holder.networkStatus.setVisibility(View.VISIBLE);
            holder.networkStatus.setText(itemContext.getResources().getString(R.string.Connecting));
            holder.networkSsid.setTextColor(ContextCompat.getColor(itemContext, R.color.grey_900));
            holder.networkSsid.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        } else if (wifiNetwork.getConnectingState() == WiFiNetwork.State.KNOWN_IDLE) {
            holder.networkStatus.setVisibility(View.VISIBLE);
            holder.networkStatus.setText(itemContext.getResources().getString(R.string.Saved));
            holder.networkSsid.setTextColor(ContextCompat.getColor(itemContext, R.color.grey_900));
            holder.networkSsid.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        } else {
            // Any other state, including IDLE, shows no status text.
            holder.networkStatus.setVisibility(View.GONE);
            holder.networkSsid.setTextColor(ContextCompat.getColor(itemContext, R.color.grey_900));
            holder.networkSsid.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        }
    }

    @Override
    public int getItemCount() {
        return networks.size();
    }

    public void notifyNewNetworks(List<WiFiNetwork> networks) {
        // The list is kept by reference, so later edits the caller makes to it are read by the
        // adapter.
        this.networks = networks;
        // Full refresh: every visible row is rebound and its position tag rewritten.
        notifyDataSetChanged();
    }

    public void forgetNetwork(String ssid) {
        List<WiFiNetwork> updatedNetworks = new ArrayList<>();

        for (WiFiNetwork iNetwork : networks) {
            // Every entry with a matching SSID is reset, so duplicates all change. Objects.equals
            // also lets a null ssid match networks whose SSID is null.
            if (Objects.equals(iNetwork.getSsid(), ssid)) {
                // The match is replaced by a copy that keeps its encryption and strength but has
                // IDLE state.
                updatedNetworks.add(iNetwork.copy(ssid, iNetwork.getEncrypted(),
                        iNetwork.getStrength(), WiFiNetwork.State.IDLE));
            } else {
                updatedNetworks.add(iNetwork);
            }
        }

        // The rebuilt list is swapped in, and the previous list object is not modified here.
        notifyNewNetworks(updatedNetworks);
    }
}
