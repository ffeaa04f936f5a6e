/*
 * Displays offline signal records, each row showing the record's date with its time in
 * parentheses, its message type and a fixed "Pending" status. It implements ItemTouchHelperAdapter
 * so that swipe and drag gestures edit the public allSignalList in place. A dismiss removes one
 * entry and a move exchanges two. Each is followed by the matching single-item notification so
 * RecyclerView animates the change.
 */
package com.torlaVik.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torlaVik.OrbisRedAlert;
import com.torlaVik.R;
import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.interfaces.ItemTouchHelperAdapter;
import com.torlaVik.model.AllSignalModel;

import java.util.Collections;
import java.util.List;

public class OfflineLogsAdapter extends RecyclerView.Adapter<OfflineLogsAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {

    public List<AllSignalModel> allSignalList;
    Context context ;
    SharedPreferences preferences =  OrbisRedAlert.getAppContext().getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);

    public  class ItemViewHolder extends RecyclerView.ViewHolder   {

        public TextView txtDate,txtSignal,txtStatus ;
        public ItemViewHolder(View itemView) {
            super(itemView);
                txtDate = itemView.findViewById(R.id.txt_date);
            txtSignal = itemView.findViewById(R.id.txt_signal);
            txtStatus = itemView.findViewById(R.id.txt_status);
        }
    }

    public OfflineLogsAdapter(Context context,List<AllSignalModel> signalList) {
        this.context = context;
        allSignalList = signalList;
    }
    @Override
    public int getItemCount() {
        return allSignalList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        AllSignalModel dataItem = allSignalList.get(position);
        holder.txtDate.setText(dataItem.getDate()+" ("+dataItem.getTime()+")");
        holder.txtSignal.setText(dataItem.getMessageType());
        // The status text does not come from the model; every row shows "Pending".
        holder.txtStatus.setText("Pending");
    }
    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_offline_logs, parent, false);
        return new ItemViewHolder(v);
    }
    @Override
    public void onItemDismiss(int position) {
        // Removing shifts later entries up by one, which notifyItemRemoved mirrors in the view.
        allSignalList.remove(position);
        notifyItemRemoved(position);

    }
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Collections.swap exchanges only the two entries. With [A, B, C], a move from 0 to 1
        // gives [B, A, C], and a move from 0 to 2 gives [C, B, A], leaving B in place.
        Collections.swap(allSignalList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }
}
