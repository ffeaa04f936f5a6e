package com.torlaVik.escalationModule;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlaVik.R;

/**
 * Row of the local escalation list (item_local_escalation): the contact's name and number, and
 * the avatar that is the drag handle.
 */
public class UserViewHolder extends RecyclerView.ViewHolder {
    public TextView username;
    public TextView txtNumber;
    public ImageView userAvatar;

    public UserViewHolder(View itemView) {
        super(itemView);
        username = itemView.findViewById(R.id.txtUserName);
        txtNumber = itemView.findViewById(R.id.txtNumber);
        userAvatar = itemView.findViewById(R.id.ivUserAvatar);
    }
}
