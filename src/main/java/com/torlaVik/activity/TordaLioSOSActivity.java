/*
 * Lists the nearby SOS buttons found by the OrbisRedAlert Bluetooth scan and lets the user pair
 * with, disconnect from or ring one. onCreate asks for Bluetooth to be turned on when it is off,
 * and onActivityResult handles the answer; otherwise it starts a scan, or it fills the list at
 * once when a connection object already exists. Scan results come back through scanCompleted,
 * which rebuilds the adapter with the reported status. Item taps reach onItemClick, which either
 * calls OrbisRedAlert.buttonClick() or starts the ring dialog flow. All of these read and write
 * OrbisRedAlert's static state: tordaLioNearbyList, bleDeviceConnection, firstTime and
 * isDeviceRinging.
 */
package com.torlaVik.activity;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlaVik.OrbisRedAlert;
import com.torlaVik.R;
import com.torlaVik.Util.Session;
import com.torlaVik.Util.Utility;
import com.torlaVik.adapter.TordaLioSOSAdapter;
import com.torlaVik.interfaces.TordaLioScanningListener;

/**
 * Lists nearby SOS buttons from OrbisRedAlert.tordaLioNearbyList. It implements
 * TordaLioScanningListener so that scanCompleted() can redraw the list and close the progress
 * dialog.
 */
public class TordaLioSOSActivity extends OrbisActivity implements TordaLioSOSAdapter.OnItemClickListener, TordaLioScanningListener {
    private Button clickButton;
    /**
     * Request code shared by the startActivityForResult call in onCreate and the switch in
     * onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private Session mSession;
    RecyclerView recyclerDevices;
    private ImageView ivRefresh;
    /**
     * Stays null until the refresh icon is tapped; scanCompleted and the refresh timer check it
     * before clearing the icon's animation.
     */
    private RotateAnimation rotateAnimation;
    /**
     * Toggle label in the ring dialog. Its text, "Stop" or "Ring", is the only record of which
     * action the next press takes. It is null until showRingDialog runs, which is why
     * preHandlerCall checks it.
     */
    private TextView txtStopRingDevice;
    TextView noDeviceText;
    private Dialog dialogRingDevice;
    /**
     * Created on the first toggle press and then reused, so removeCallbacksAndMessages(null) on it
     * cancels every auto-stop posted from the toggle.
     */
    private Handler handler;
    /**
     * Replaced by a new Handler on each "ringing" item tap; it holds the 19 s auto-stop started
     * from onItemClick.
     */
    private Handler preHandler;
    /**
     * Set when the toggle starts ringing and cleared when it stops, so a delayed auto-stop that
     * fires after a manual Stop does nothing.
     */
    private boolean autoStopArmed;
    private ImageView iv_back_permission;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // When the user declined, Bluetooth is still off and the activity closes, because
                // there would be nothing to list.
                if (bluetoothAdapter.isEnabled()) {
                    showProgressDialog(this, "Scanning nearby devices...");
                    OrbisRedAlert.firstTime = true;
                    OrbisRedAlert.bluetoothInstance();
                    // As in onCreate: when no scan result arrives within 15 s, the "no device"
                    // text shows and the progress dialog closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (OrbisRedAlert.tordaLioNearbyList.size() == 0) {
                                noDeviceText.setVisibility(View.VISIBLE);
                                recyclerDevices.setVisibility(View.GONE);
                                dismissProgressDialog();
                            }
                        }
                    }, 15000);
                } else {
                    finish();
                }
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spoty_pal_paire_bluetooth);
        Session session = new Session(this);
        // Registers this activity for scan callbacks before any scan below is started; a separate
        // Session instance is kept in mSession.
        session.setTordaLioScanningListener(this);
        Utility.status_bar_color_change(this);
        mSession = new Session(this);
        recyclerDevices = findViewById(R.id.rvTordalioDevices);
        iv_back_permission = findViewById(R.id.iv_back_permission);
        noDeviceText = findViewById(R.id.txtNoDeviceFound);
        // When the device has no Bluetooth adapter, nothing is scanned or listed, and only the
        // click listeners below are set up.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetoothIntent =
                        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
            } else {
                // With no connection object yet, a fresh scan runs, with the same 15 s fallback
                // used in onActivityResult.
                if (OrbisRedAlert.bleDeviceConnection == null) {
                    showProgressDialog(this, "Scanning nearby devices...");
                    OrbisRedAlert.firstTime = true;
                    OrbisRedAlert.bluetoothInstance();
                    new CountDownTimer(15000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        // If the list is empty after 15 s, the no-device text shows and the
                        // progress dialog closes. If it is not empty, the list is shown but the
                        // dialog is left for scanCompleted to close.
                        public void onFinish() {
                            if (OrbisRedAlert.tordaLioNearbyList.size() == 0) {
                                noDeviceText.setVisibility(View.VISIBLE);
                                recyclerDevices.setVisibility(View.GONE);
                            } else {
                                noDeviceText.setVisibility(View.GONE);
                                recyclerDevices.setVisibility(View.VISIBLE);
                            }
                            if (OrbisRedAlert.tordaLioNearbyList.size() == 0) {
                                dismissProgressDialog();
                            }
                        }
                    }.start();
                } else {
                    // With an existing connection, the list is built from the cached
                    // tordaLioNearbyList without scanning; the adapter gets "connected" or "Click
                    // to connect" as its status.
                    if (OrbisRedAlert.bleDeviceConnection.isDeviceConnected()) {
                        recyclerDevices.setLayoutManager(new LinearLayoutManager(this));
                        TordaLioSOSAdapter pairingPalAdapter = new TordaLioSOSAdapter();
                        recyclerDevices.setAdapter(pairingPalAdapter);
                        pairingPalAdapter.setUserList(OrbisRedAlert.tordaLioNearbyList, TordaLioSOSActivity.this, TordaLioSOSActivity.this, "connected");
                    } else if (!OrbisRedAlert.bleDeviceConnection.isDeviceConnected()) {
                        if (OrbisRedAlert.tordaLioNearbyList.size() > 0) {
                            recyclerDevices.setLayoutManager(new LinearLayoutManager(this));
                            TordaLioSOSAdapter pairingPalAdapter = new TordaLioSOSAdapter();
                            recyclerDevices.setAdapter(pairingPalAdapter);
                            pairingPalAdapter.setUserList(OrbisRedAlert.tordaLioNearbyList, TordaLioSOSActivity.this, TordaLioSOSActivity.this, "Click to connect");
                        } else {
                            // The connection exists but nothing is cached, so the empty state
                            // shows without a new scan.
                            noDeviceText.setVisibility(View.VISIBLE);
                            recyclerDevices.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        clickButton = findViewById(R.id.clickButton);
        ivRefresh = findViewById(R.id.ivRefresh);

        iv_back_permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate2();
                finish();
            }
        });

        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vibrate2();
                // Spins the icon around its centre, one turn per second with no repeat limit,
                // until the timer below or scanCompleted clears it.
                rotateAnimation = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setRepeatMode(Animation.RESTART);
                rotateAnimation.setDuration(1000);
                ivRefresh.startAnimation(rotateAnimation);
                // Rescans without a progress dialog; only the spinning icon shows that a scan is
                // running.
                OrbisRedAlert.bluetoothInstance();

                new CountDownTimer(20000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (rotateAnimation != null) {
                            ivRefresh.clearAnimation();
                        }
                        // firstTime is set to true just after this timer starts. If it is still
                        // true after 20 s and a connection object exists but is not connected, the
                        // cached list is emptied, so the no-device text shows.
                        if (OrbisRedAlert.firstTime) {
                            if (OrbisRedAlert.bleDeviceConnection != null) {
                                if (!OrbisRedAlert.bleDeviceConnection.isDeviceConnected()) {
                                    OrbisRedAlert.tordaLioNearbyList.clear();
                                }
                            }
                        }
                        if (OrbisRedAlert.tordaLioNearbyList.size() == 0) {
                            noDeviceText.setVisibility(View.VISIBLE);
                            recyclerDevices.setVisibility(View.GONE);
                        } else {
                            noDeviceText.setVisibility(View.GONE);
                            recyclerDevices.setVisibility(View.VISIBLE);
                        }
                    }
                }.start();
                OrbisRedAlert.firstTime = true;
            }
        });
    }

    /**
     * Auto-stop for ringing started from an item tap. After 19 s it clears the ringing flag,
     * resets the dialog label to "Ring" and calls ringDevice(), the same sequence the Stop press
     * uses.
     */
    private void preHandlerCall() {
        preHandler = new Handler();
        preHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OrbisRedAlert.isDeviceRinging = false;
                if (txtStopRingDevice != null)
                    txtStopRingDevice.setText("Ring");
                OrbisRedAlert.ringDevice();
            }
        }, 19000);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showNotification(String title, String message) {
        Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, SetAmberActivity.class);
            int NOTIFICATION_ID = 1;
            String CHANNEL_ID = "my_channel_01";
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // In Vibrator pattern form this waits 1 s, then alternates 1 s on and 1 s off twice.
            long[] pattern = {1000, 1000, 1000, 1000, 1000};

            vibrator.vibrate(pattern, -1);//-1 vibrates only once
            Notification.Builder notificationBuilder = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(contentIntent);

            // The channel is created again on each call. Android updates the name and description
            // of an existing channel ID, but keeps the sound, importance and vibration it was
            // first created with.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_MAX);
            // Configure the notification channel.
            channel.setSound(soundUri, audioAttributes);
            channel.setDescription(message);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.shouldVibrate();
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(pattern);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
            // Fixed ID 1, so each new notification replaces the one before it.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        } else {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Below API 26 the message is also used as the title, with the default sound,
            // vibration and lights, under its own fixed ID 101.
            NotificationCompat.Builder nc = new NotificationCompat.Builder(this);
            nc.setContentTitle(message);
            nc.setTicker(message);
            nc.setAutoCancel(true);
            nc.setDefaults(Notification.DEFAULT_ALL);
            nc.setSmallIcon(R.drawable.app_icon);
            Intent intent = new Intent(this, SetAmberActivity.class);
            nc.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            Notification n = nc.build();
            int NOTIFY_ID = 101;
            nm.notify(NOTIFY_ID, n);
        }
    }

    @Override
    public void onItemClick(int position, String status) {
        vibrate2();
        if (status.equalsIgnoreCase("connected")) {
            showProgressDialog(this, "Disconnecting...");
        } else if (status.equalsIgnoreCase("ringing")) {
            // The flag is set before ringDevice() runs, so that call starts ringing; each later
            // call that stops ringing clears the flag first.
            OrbisRedAlert.isDeviceRinging = true;
            OrbisRedAlert.ringDevice();
            preHandlerCall();
            showRingDialog();
            return;
        } else {
            showProgressDialog(this, "Pairing...");
        }

        OrbisRedAlert.buttonClick();
    }

    /**
     * Builds a new dialog on each call. Touching outside does not close it, so the user must use
     * OK or the toggle.
     */
    private void showRingDialog() {
        dialogRingDevice = new Dialog(TordaLioSOSActivity.this);
        if (dialogRingDevice != null) {
            dialogRingDevice.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogRingDevice.setContentView(R.layout.dialog_ring_button_device);
            dialogRingDevice.setCanceledOnTouchOutside(false);
            TextView txtOk = dialogRingDevice.findViewById(R.id.txtOk);
            txtStopRingDevice = dialogRingDevice.findViewById(R.id.txtStopRing);

            txtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK stops ringing in the same way as Stop, then closes the dialog.
                    OrbisRedAlert.isDeviceRinging = false;
                    OrbisRedAlert.ringDevice();
                    dialogRingDevice.dismiss();
                }
            });

            txtStopRingDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One Handler serves every press, so Stop also removes an earlier auto-stop.
                    // The delayed auto-stop below acts only while autoStopArmed is still true.
                    if (handler == null) handler = new Handler();
                    if (txtStopRingDevice.getText().toString().equalsIgnoreCase("Stop")) {
                        OrbisRedAlert.isDeviceRinging = false;
                        txtStopRingDevice.setText("Ring");
                        OrbisRedAlert.ringDevice();
                        handler.removeCallbacksAndMessages(null);
                        // Also cancels the auto-stop that preHandlerCall posted when ringing began
                        // from the item tap.
                        preHandler.removeCallbacksAndMessages(null);
                        autoStopArmed = false;
                    } else {
                        OrbisRedAlert.isDeviceRinging = true;
                        txtStopRingDevice.setText("Stop");
                        OrbisRedAlert.ringDevice();
                        // Example: pressing Ring at 0 s starts ringing. If nothing else is
                        // pressed, the runnable at 19 s finds autoStopArmed true and stops it. If
                        // Stop is pressed at 5 s, the callbacks are removed and the flag is
                        // cleared.
                        autoStopArmed = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (autoStopArmed) {
                                    OrbisRedAlert.isDeviceRinging = false;
                                    txtStopRingDevice.setText("Ring");
                                    OrbisRedAlert.ringDevice();
                                }
                            }
                        }, 19000);

                    }
                }
            });
            dialogRingDevice.show();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void scanCompleted(final String status) {
        // Closes the "Scanning", "Pairing" or "Disconnecting" dialog opened earlier, and stops the
        // refresh spinner if one was started.
        dismissProgressDialog();
        if (rotateAnimation != null) {
            ivRefresh.clearAnimation();
        }
        if (OrbisRedAlert.tordaLioNearbyList != null && OrbisRedAlert.tordaLioNearbyList.size() > 0) {
            recyclerDevices.setVisibility(View.VISIBLE);
            noDeviceText.setVisibility(View.GONE);
            recyclerDevices.setLayoutManager(new LinearLayoutManager(this));
            TordaLioSOSAdapter pairingPalAdapter = new TordaLioSOSAdapter();
            recyclerDevices.setAdapter(pairingPalAdapter);
            // A new adapter is built on each callback, so the list always shows the latest status
            // string.
            pairingPalAdapter.setUserList(OrbisRedAlert.tordaLioNearbyList, TordaLioSOSActivity.this, TordaLioSOSActivity.this, status);
            // Posts a notification only for "connected" or "Disconnected", matched
            // case-insensitively; any other status just refreshes the list.
            if (status.equalsIgnoreCase("connected")) {
                showNotification("Orbis", "SOS button Connected");
            } else if (status.equalsIgnoreCase("Disconnected")) {
                showNotification("Orbis", "SOS button Disconnected");
            }
        } else if (OrbisRedAlert.tordaLioNearbyList.size() == 0) {
            noDeviceText.setVisibility(View.VISIBLE);
            recyclerDevices.setVisibility(View.GONE);
        } else {
            noDeviceText.setVisibility(View.GONE);
            recyclerDevices.setVisibility(View.VISIBLE);
        }
    }
}
