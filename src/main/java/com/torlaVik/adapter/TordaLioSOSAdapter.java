/*
 * Keeps a copy of the MAC set as a list, along with one listener and one status string shared by
 * all rows. setUserList replaces all three and redraws every row. Each bind reads the current
 * status, so a new status shows on screen only after the next setUserList call.
 */
package com.torlaVik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torlaVik.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Nearby SOS buttons by MAC address. Every row shows the same status label; tapping a row passes
 * that label to the listener. A connected row also shows "Ring", which passes "ringing".
 */
public class TordaLioSOSAdapter extends RecyclerView.Adapter<TordaLioSOSAdapter.ViewHolder> {
    /**
     * Filled from a Set, so row order follows the set's iteration order. The positions passed to
     * the listener index into this list.
     */
    private final List<String> devices = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * One status for the whole list. It is compared ignoring case, so "Connected" or "CONNECTED"
     * also counts as connected.
     */
    private String status = "";

    public void setUserList(Set<String> devices, Context context, OnItemClickListener listener, String status) {
        // Clearing first makes each call a full replacement, not an append. The source is a Set,
        // so no MAC appears twice.
        this.devices.clear();
        this.devices.addAll(devices);
        this.listener = listener;
        this.status = status;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tordalio_sos, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The Ring handler below uses this flag as captured at bind time, while the row handler
        // reads the status field only when tapped.
        final boolean connected = status.equalsIgnoreCase("connected");
        holder.txtMacAddress.setText(devices.get(position));
        holder.txtStatus.setText(status);
        // Set on every bind because a recycled holder keeps its last visibility. GONE, not
        // INVISIBLE, so a hidden Ring takes no space.
        holder.txtRing.setVisibility(connected ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the row's position at tap time, which can differ from
                // the position it was bound at. During a layout update it can be
                // RecyclerView.NO_POSITION (-1).
                listener.onItemClick(holder.getAdapterPosition(), status);
            }
        });
        holder.txtRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connected) {
                    listener.onItemClick(holder.getAdapterPosition(), "ringing");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * status is either the shared list status (row tap) or "ringing" (Ring tap). The receiver
     * tells the two taps apart by it, unless the list status itself is "ringing".
     */
    public interface OnItemClickListener {
        void onItemClick(int position, String status);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtMacAddress;
        final TextView txtStatus;
        final TextView txtRing;

        ViewHolder(View itemView) {
            super(itemView);
            txtMacAddress = itemView.findViewById(R.id.txtMacAddress);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            txtRing = itemView.findViewById(R.id.txtRing);
        }
    }
}
