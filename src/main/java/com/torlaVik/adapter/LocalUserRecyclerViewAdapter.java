package com.torlaVik.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.torlaVik.OrbisRedAlert;
import com.torlaVik.R;
import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.escalationModule.SwipeAndDragHelper;
import com.torlaVik.escalationModule.UserViewHolder;
import com.torlaVik.model.UserEscalationModel.UserData;

import java.util.List;

/**
 * Escalation users in a list that can be reordered by dragging the avatar and deleted by swiping.
 * Every change is reported through OnItemClickListener.
 */
public class LocalUserRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeAndDragHelper.ActionCompletionContract {

    private List<UserData> usersList;
    private Context context;
    OnItemClickListener listener;
    private Dialog dialogDeleteContact;
    private ItemTouchHelper touchHelper;
    private SharedPreferences preferences;

    //this method is actually defining that the list of UserData item
    //is related to adapter
    public void setUserList(List<UserData> list, Context context, OnItemClickListener listener) {
        this.usersList = list;
        this.context = context;
        // The listener is read only inside the click, drag and delete callbacks. That is why
        // setting it after the notify call is enough.
        notifyDataSetChanged();
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        // usersList is null until setUserList has been called, so an empty list is shown.
        if (usersList == null) {
            return 0;
        }
        return usersList.size();
    }

    //RecyclerView.ViewHolder holder in place of that you can use userviewholder
    //because we have extends current class with recyclerview adapter and if we want super call
    //then signature should be same so we can use parent class there
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final UserViewHolder holder = (UserViewHolder) viewHolder;
        String number;

        //set users data from usersList
        holder.username.setText(usersList.get(position).getName());
        //setting number value on textview has three conditions:
        //if mobile number is filled set the mobile number,
        //otherwise the phone number if filled,
        //and last the work number of user

        if (!usersList.get(position).getMobileNumber().isEmpty()) {
            number = usersList.get(position).getMobileNumber();
            holder.txtNumber.setText(number);
        } else if (!usersList.get(position).getPhoneNumber().isEmpty()) {
            number = usersList.get(position).getPhoneNumber();
            holder.txtNumber.setText(number);
        } else {
            number = usersList.get(position).getWorkNumber();
            holder.txtNumber.setText(number);
        }

        preferences = OrbisRedAlert.getAppContext().getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // The avatar is the drag handle, so hiding it when the stored escalation_status is "0"
        // turns reordering off. A missing key reads as "", so the avatar stays visible.
        if(preferences.getString("escalation_status","").equalsIgnoreCase("0")) {
            holder.userAvatar.setVisibility(View.GONE);
        }
        else{
            holder.userAvatar.setVisibility(View.VISIBLE);
        }

        holder.userAvatar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                //start dragging the item when the avatar is pressed
                if (action == MotionEvent.ACTION_DOWN) {
                    // setTouchHelper must have been called before any avatar is pressed.
                    touchHelper.startDrag(viewHolder);
                }

                // Returning false does not consume the touch, so other handlers on the avatar
                // still receive it.
                return false;
            }
        });


        //on clicking item edit user
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is used instead of the bound position because it stays
                // current after rows are moved or removed. It is NO_POSITION while the row is being
                // removed or laid out, and such a tap is ignored.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                listener.onItemClick(usersList.get(viewHolder.getAdapterPosition()));
            }
        });

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_local_escalation, parent, false);
        return new UserViewHolder(view);
    }

    // on drag completed pass the changed list to the listener

    @Override
    public void onDragComplete() {
        listener.onDragCompleteListener(usersList);
    }

    //move a user from the old position to the new position

    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        UserData movedUser = usersList.get(oldPosition);
        // The moved item is put back as a copy built by the UserData copy constructor. Removing it
        // first shifts the rows in between. For example, moving 0 to 2 in [A,B,C] gives [B,C,A'].
        UserData movedCopy = new UserData(movedUser);

        usersList.remove(oldPosition);
        usersList.add(newPosition, movedCopy);

        notifyItemMoved(oldPosition, newPosition);
    }

    //swiping an item asks to delete the user
    @Override
    public void onViewSwiped(int position) {
        deleteUserEscalationItem(position);

    }


    //delete item after confirmation
    private void deleteUserEscalationItem(final int position) {


        // Both buttons use the position captured at swipe time. Touching outside the dialog does
        // not close it, and the back key runs the cancel path, so the listener is always told.
        dialogDeleteContact = new Dialog(context);
        if (dialogDeleteContact != null) {
            dialogDeleteContact.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogDeleteContact.setContentView(R.layout.dialog_delete_contact);
            dialogDeleteContact.setCanceledOnTouchOutside(false);
            TextView txtYes = dialogDeleteContact.findViewById(R.id.txtYes);
            TextView txtCancel = dialogDeleteContact.findViewById(R.id.txtCancel);
            txtYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogDeleteContact.dismiss();
                    // The identifier is read before the row is removed. An empty third argument
                    // marks a confirmed delete; "cancel" marks a cancelled one.
                    listener.onItemDelete(position, usersList.get(position).getCustomerContactIdentifier(), "");
                    usersList.remove(position);
                    notifyItemRemoved(position);
                    //after delete the user save the updated list in shared preferences
                    SharedPreferences.Editor editor = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit();
                    Gson gson = new Gson();
                    //store the list of users as json
                    String json = gson.toJson(usersList);
                    editor.putString("MyObject", json);
                    editor.commit();

                }
            });
            txtCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogDeleteContact.dismiss();
                    // On cancel the list is left unchanged, and only the listener is told.
                    listener.onItemDelete(position, usersList.get(position).getCustomerContactIdentifier(), "cancel");

                }
            });
            dialogDeleteContact.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onItemDelete(position, usersList.get(position).getCustomerContactIdentifier(), "cancel");
                }
            });
            dialogDeleteContact.show();
        }

    }

    //assign the touch helper
    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    //click listner for onclick item
    public interface OnItemClickListener {
        void onItemClick(UserData user);

        void onItemDelete(int position, String customerContactIdentifier , String cancel);

        void onDragCompleteListener(List<UserData> usersList);
    }
}
