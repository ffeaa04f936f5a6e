/*
 * Lists notification titles and messages, marks unread ones with an icon, and forwards row taps to
 * a registered listener. Each holder registers itself as its row view's click handler. On a tap it
 * reports its current adapter position together with the tapped view. removeItem and restoreItem
 * edit the backing list in place and report a single-row change, so a removed item can be put back
 * at the index it came from.
 */
package com.torlaVik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlaVik.R;
import com.torlaVik.model.NotificationTitleData;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder> {

    private List<NotificationTitleData> notificationList;
    /**
     * The click listener of this adapter. It must be set before any row is clicked.
     */
    private ClickListener clickListener;


    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtName,txtDescription;
        public RelativeLayout viewBackground, viewForeground;
        public ImageView ivRead;

        public MyViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            txtName =  view.findViewById(R.id.name);
            viewBackground =  view.findViewById(R.id.view_background);
            viewForeground =  view.findViewById(R.id.view_foreground);
            ivRead = view.findViewById(R.id.ivRead);
            txtDescription=view.findViewById(R.id.description);

        }
        @Override
        public void onClick(View v) {

            // getAdapterPosition gives the row's place in the list at tap time, which stays
            // correct after removeItem or restoreItem shift later rows.
            clickListener.onItemClick(getAdapterPosition(), v);


        }
    }

    public NotificationAdapter(Context context, List<NotificationTitleData> notificationList) {

        this.notificationList = notificationList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        NotificationTitleData item = notificationList.get(position);

        holder.txtName.setText(item.getMessageTitle());
        holder.txtDescription.setText(item.getMessageMainmessage());

        // A read status of "0" shows the unread icon, and any other value hides it. Both branches
        // set visibility because a recycled holder keeps whatever visibility the previous row
        // left.
        if (item.getReadStatus().equalsIgnoreCase("0")) {
            holder.ivRead.setVisibility(View.VISIBLE);
        } else {
            holder.ivRead.setVisibility(View.GONE);
        }



    }

    @Override
    public int getItemCount() {

        return notificationList.size();
    }

    public void removeItem(int position) {

        notificationList.remove(position);
        // notify the item removed by position
        // to perform recycler view delete animations
        // NOTE: don't call notifyDataSetChanged()
        notifyItemRemoved(position);

    }

    /**
     * Inserting at position shifts that row and all later ones down by one. For example, after
     * removeItem(2) on five items, restoreItem(item, 2) puts it back as the third of five.
     * position must lie between 0 and the current size.
     */
    public void restoreItem(NotificationTitleData item, int position) {
        notificationList.add(position, item);
        // notify item added by position
        notifyItemInserted(position);
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;

    }

    public interface ClickListener {

        void onItemClick(int position, View v);


    }

}
