/*
 * Lists the user's notifications, fetched from the server by the stored phone number, and lets the
 * user open, swipe-delete or clear them. onResume reloads the list through
 * getAllNotificationByTitle. A successful delete or clear-all also reloads it, so after the server
 * accepts a change the list shows the server's copy. Each load writes the "RedUnred" preference:
 * "1" when any fetched item has read status "0", else "0". A tapped item opens
 * NotificationDetailActivity with its compose and broadcast ids.
 */
package com.torlaVik.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlaVik.R;
import com.torlaVik.Util.RecyclerItemTouchHelper;
import com.torlaVik.Util.Session;
import com.torlaVik.adapter.NotificationAdapter;
import com.torlaVik.interfaces.OnSipDialogShowService;
import com.torlaVik.model.GetAllNotificationFinalResponse;
import com.torlaVik.model.LogoutModel;
import com.torlaVik.model.NotificationTitleData;
import com.torlaVik.networking.WebRequest;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationActivity extends OrbisActivity implements OnSipDialogShowService {
    public RecyclerView rvNotification;
    /**
     * The adapter is given this same list instance, so loads clear and refill it in place before
     * notifyDataSetChanged; assigning a new list would leave the adapter showing stale rows.
     */
    private List<NotificationTitleData> dataList;
    private Session mSession;
    public NotificationAdapter notificationAdapter;
    public ImageView ivBack;
    public TextView txtNoData;
    public ImageView ivClearAll;
    Call<GetAllNotificationFinalResponse> fetchNotificationsCall;
    /**
     * Clear-all and single delete share this field, so it refers only to the most recent action
     * request.
     */
    Call<LogoutModel> actionCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        mSession = new Session(this);
        mSession.setOnSipDialogShowService(this);
        rvNotification = findViewById(R.id.rv_notification);
        ivClearAll = findViewById(R.id.ivClearAll);
        txtNoData = findViewById(R.id.txtNoData);
        ivBack = findViewById(R.id.ivBack);
        dataList = new ArrayList<>();
        notificationAdapter = new NotificationAdapter(this, dataList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvNotification.setLayoutManager(mLayoutManager);
        rvNotification.setItemAnimator(new DefaultItemAnimator());
        rvNotification.setAdapter(notificationAdapter);
        // Positions index dataList directly, so they must match the adapter's rows, which holds
        // while both share the list.
        notificationAdapter.setOnItemClickListener(new NotificationAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                Intent intent = new Intent(NotificationActivity.this, NotificationDetailActivity.class);
                intent.putExtra("compseId", dataList.get(position).getMessageComposeId());
                intent.putExtra("broadcastId", dataList.get(position).getMessageBroadcastId());
                startActivity(intent);
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate2();
                onBackPressed();
            }
        });

        ivClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllNotification();
            }
        });

        // The swipe handler is attached once here; data loading waits for onResume.
        enableSwipeToDeleteAndUndo();
    }

    /**
     * Loading here rather than in onCreate refreshes the list each time the screen returns, for
     * example from the detail view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getAllNotificationByTitle();
    }

    private void clearAllNotification() {
        // Clears every notification for the stored number; only a successful reply triggers a
        // reload, and a failure just closes the progress dialog.
        actionCall = WebRequest.apiInterface.clearAllNotification(preferences.getString("number", ""));
        showProgressDialog(NotificationActivity.this, "Loading...");
        actionCall.enqueue(new Callback<LogoutModel>() {
            @Override
            public void onFailure(Call<LogoutModel> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<LogoutModel> call, Response<LogoutModel> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    getAllNotificationByTitle();
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The static flag tells DashboardActivity that the return came from a back press; the
        // transition then slides from left to right.
        DashboardActivity.onbackPressForFingerPrint=true;
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        finish();
    }

    private void getAllNotificationByTitle() {
        fetchNotificationsCall = WebRequest.apiInterface.getAllNotification(preferences.getString("number", ""));
        showProgressDialog(NotificationActivity.this, "Loading...");
        fetchNotificationsCall.enqueue(new Callback<GetAllNotificationFinalResponse>() {
            @Override
            public void onFailure(Call<GetAllNotificationFinalResponse> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<GetAllNotificationFinalResponse> call, Response<GetAllNotificationFinalResponse> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    // Any reply with at least one item shows the list and the clear-all icon; an
                    // empty reply shows the no-data text.
                    if (response.body().getData().size() > 0) {
                        ivClearAll.setVisibility(View.VISIBLE);
                        rvNotification.setVisibility(View.VISIBLE);
                        txtNoData.setVisibility(View.GONE);
                        dataList.clear();
                        dataList.addAll(response.body().getData());
                        notificationAdapter.notifyDataSetChanged();
                        // Scans in order and stops at the first unread item. For read statuses
                        // "1","0","1", it writes "0" and then "1" and stops, leaving "1"; if all
                        // items are read, the last write is "0".
                        for (int i = 0; i < response.body().getData().size(); i++) {
                            if (response.body().getData().get(i).getReadStatus().equalsIgnoreCase("0")) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("RedUnred", "1");
                                editor.commit();
                                break;
                            } else {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("RedUnred", "0");
                                editor.commit();
                            }
                        }
                    } else {
                        rvNotification.setVisibility(View.GONE);
                        txtNoData.setVisibility(View.VISIBLE);
                        // INVISIBLE hides the clear-all icon but keeps its space in the layout.
                        ivClearAll.setVisibility(View.INVISIBLE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("RedUnred", "0");
                        editor.commit();
                    }
                }

            }
        });
    }

    @Override
    public void showDialogView() {
        if (isAppIsInBackground(this)) {
            handleSipDialogInBackground("com.orbisalertNew", NotificationActivity.this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SIPDIALOG", "1");
            editor.commit();
        } else {
            showDialogForSip(this);
        }
    }


    /**
     * A swipe sends the delete to the server and removes the row locally at once, without waiting
     * for the reply.
     */
    private void enableSwipeToDeleteAndUndo() {
        RecyclerItemTouchHelper swipeHandler = new RecyclerItemTouchHelper(this) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter position is read before removeItem, because removal changes which
                // item that index refers to.
                final int position = viewHolder.getAdapterPosition();
                final String name = dataList.get(viewHolder.getAdapterPosition()).getMessageTitle();
                final NotificationTitleData item = dataList.get(viewHolder.getAdapterPosition());
                final int deletedIndex = viewHolder.getAdapterPosition();
                deleteNotification(dataList.get(viewHolder.getAdapterPosition()).getMessageBroadcastId());
                notificationAdapter.removeItem(viewHolder.getAdapterPosition());
            }
        };
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeHandler);
        itemTouchhelper.attachToRecyclerView(rvNotification);
    }

    /**
     * Deletes one notification by its broadcast id. On success it shows a toast and reloads the
     * list; on failure it only logs, and the row removed by the swipe stays hidden until the next
     * load.
     */
    private void deleteNotification(String messageBroadcastId) {
        actionCall = WebRequest.apiInterface.deleteNotification(messageBroadcastId);
        showProgressDialog(NotificationActivity.this, "Loading...");
        actionCall.enqueue(new Callback<LogoutModel>() {
            @Override
            public void onFailure(Call<LogoutModel> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<LogoutModel> call, Response<LogoutModel> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    Toast.makeText(NotificationActivity.this, "Notification Delete successfully." ,
                            Toast.LENGTH_SHORT).show();
                    getAllNotificationByTitle();
                }

            }
        });
    }


}
