package com.torlaVik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torlaVik.R;
import com.torlaVik.database.DatabaseHelper;

/**
 * The home screen: one button per screen, a marker while notifications are unread, the number of
 * signals waiting in the offline queue, and the fingerprint lock when the account has it on.
 */
public class DashboardActivity extends OrbisActivity implements View.OnClickListener, FingerprintHandler.AuthenticationListener {
    /**
     * Set by screens returning home, so that resume skips the fingerprint prompt once. onResume
     * resets it.
     */
    public static boolean onbackPressForFingerPrint;
    /**
     * "1" makes the next signal go out with blank coordinates. The signal senders read and clear it.
     */
    public static String gpsPosition = "";
    /**
     * When not empty, replaces the status field of every signal.
     */
    public static String eventStatus = "";
    /**
     * The full offline SMS text a sender leaves for Session.getSmsCallBack.
     */
    public static String sMessageType = "";
    /**
     * The last "status:text" message, or " " for none.
     */
    public static String messageStatus = "";
    /**
     * The home on screen, kept for changeOfflineUi, which runs on instances that never ran
     * onCreate.
     */
    private static DashboardActivity liveHome;
    private ImageView ivUnread;
    private TextView txtOfflineCount;
    private AlertDialog fingerprintDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        ivUnread = findViewById(R.id.ivUnread);
        txtOfflineCount = findViewById(R.id.txtOfflineCount);
        int[] buttons = {R.id.btnRedAlert, R.id.btnAmber, R.id.btnFallMove, R.id.btnMessage,
                R.id.btnNotification, R.id.btnSetting, R.id.btnDeviceInfo, R.id.btnSosButton};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        liveHome = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        liveHome = this;
        ivUnread.setVisibility(preferences.getString("RedUnred", "").equals("1") ? View.VISIBLE : View.GONE);
        showOfflineCount();
        if (preferences.getString("FingerPrint", "").equals("1") && !onbackPressForFingerPrint) {
            lockWithFingerprint();
        }
        // Each back navigation skips the prompt only once.
        onbackPressForFingerPrint = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (liveHome == this) {
            liveHome = null;
        }
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        handleUserInteraction();
        Class<?> screen;
        switch (v.getId()) {
            case R.id.btnRedAlert:
                screen = RedAlertActivity.class;
                break;
            case R.id.btnAmber:
                screen = SetAmberActivity.class;
                break;
            case R.id.btnFallMove:
                screen = FallMoveDetectActivity.class;
                break;
            case R.id.btnMessage:
                screen = MessageActivity.class;
                break;
            case R.id.btnNotification:
                screen = NotificationActivity.class;
                break;
            case R.id.btnSetting:
                screen = SettingActivity.class;
                break;
            case R.id.btnDeviceInfo:
                screen = DeviceInfoActivity.class;
                break;
            case R.id.btnSosButton:
                screen = TordaLioSOSActivity.class;
                break;
            default:
                return;
        }
        startActivity(new Intent(this, screen));
    }

    /**
     * Shows the offline queue count on the live home. It works on a bare instance too: the update
     * is posted to the main thread and goes to whichever home is on screen, if any.
     */
    public void changeOfflineUi() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DashboardActivity home = liveHome;
                if (home != null) {
                    home.showOfflineCount();
                }
            }
        });
    }

    private void showOfflineCount() {
        txtOfflineCount.setText("Offline signals: " + new DatabaseHelper(this).getAllSignals().size());
    }

    /**
     * Covers the home with a dialog that only a matching fingerprint removes. A device without a
     * sensor or without enrolled fingerprints is not locked, since it could never unlock.
     */
    private void lockWithFingerprint() {
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
            return;
        }
        new FingerprintHandler(this, this).startAuth(fingerprintManager, null);
        if (fingerprintDialog == null || !fingerprintDialog.isShowing()) {
            fingerprintDialog = new AlertDialog.Builder(this)
                    .setTitle("Fingerprint lock")
                    .setMessage("Touch the fingerprint sensor")
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * A matching fingerprint unlocks the home.
     */
    @Override
    public void onAuthenticated() {
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
    }

    /**
     * Registered by the application for headset plug and unplug; it only logs the new state.
     */
    public static class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                Log.d("MusicIntentReceiver", intent.getIntExtra("state", -1) == 1 ? "Headset plugged" : "Headset unplugged");
            }
        }
    }
}
