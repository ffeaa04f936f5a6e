/*
 * Sets up the detail view, then makes one asynchronous getNotificationDetail call with the two
 * extras while a progress dialog is shown. The Retrofit callback closes the dialog on both the
 * success and the failure path. It fills the title and message from the first item of the response
 * data. Any other outcome leaves both text views as the layout set them.
 */
package com.torlaVik.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torlaVik.R;
import com.torlaVik.model.GetAllNotificationFinalResponse;
import com.torlaVik.model.NotificationTitleData;
import com.torlaVik.networking.WebRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one notification, fetched by the "compseId" and "broadcastId" extras. The server marks it
 * read, and NotificationActivity reloads its list when this screen closes.
 */
public class NotificationDetailActivity extends OrbisActivity {
    private TextView txtTitle, txtMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        txtTitle = findViewById(R.id.txtTitle);
        txtMessage = findViewById(R.id.txtMessage);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // OrbisActivity replaces any progress dialog that is already open. Both callback paths
        // below dismiss this one.
        showProgressDialog(this, "Loading...");
        WebRequest.apiInterface.getNotificationDetail(getIntent().getStringExtra("compseId"), getIntent().getStringExtra("broadcastId"))
                .enqueue(new Callback<GetAllNotificationFinalResponse>() {
                    @Override
                    public void onResponse(Call<GetAllNotificationFinalResponse> call, Response<GetAllNotificationFinalResponse> response) {
                        dismissProgressDialog();
                        // Only the first entry is shown. An unsuccessful response or an empty data
                        // list leaves both fields untouched.
                        if (response.isSuccessful() && response.body().getData().size() > 0) {
                            NotificationTitleData message = response.body().getData().get(0);
                            txtTitle.setText(message.getMessageTitle());
                            txtMessage.setText(message.getMessageMainmessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<GetAllNotificationFinalResponse> call, Throwable t) {
                        dismissProgressDialog();
                        // A network or conversion failure is only logged, and the screen stays
                        // open with the layout's text.
                        t.printStackTrace();
                    }
                });
    }
}
