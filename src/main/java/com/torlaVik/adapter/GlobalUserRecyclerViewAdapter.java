/*
 * Shows a list of Datum entries as rows of item_global_escalation, each displaying only the
 * entry's name in txtName. The constructor keeps the same list reference it is given, so the row
 * count and contents follow that list. The adapter has no click handling or editing of its own.
 */
package com.torlaVik.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torlaVik.R;
import com.torlaVik.model.escalation.Datum;

import java.util.List;

public class GlobalUserRecyclerViewAdapter extends RecyclerView.Adapter<GlobalUserRecyclerViewAdapter.MyViewHolder> {

    private  List<Datum> globalUserList;
    public  class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        View rootView;

        public MyViewHolder(View view) {
            super(view);
            this.rootView = view;
            mTitle =  view.findViewById(R.id.txtName);
        }
    }
    public GlobalUserRecyclerViewAdapter(List<Datum> globalUserList){
        this.globalUserList = globalUserList;
    }

    @Override
    public int getItemCount() {
        return globalUserList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
    // Holders are reused across rows, so the title is overwritten on every bind rather than set
    // once when the holder is created.
    holder.mTitle.setText(globalUserList.get(position).getName());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_global_escalation, parent, false);

        return new MyViewHolder(view);
    }
}
