package com.torlaVik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torlaVik.R;
import com.torlaVik.Util.Session;
import com.torlaVik.networking.PwonSignal;
import com.torlaVik.networking.TriggerSignal;

/**
 * The emergency screen. An automatic trigger (amber expiry, SOS presses, the SOS button's long
 * press) stores redalert "2" and Triggerfrom before opening it, and the alert goes out at once.
 * Opened from the home, the button sends it. Either way the trigger and an "EMG" signal are sent.
 */
public class RedAlertActivity extends OrbisActivity implements View.OnClickListener {
    private TextView txtRedAlertStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_alert);
        txtRedAlertStatus = findViewById(R.id.txtRedAlertStatus);
        findViewById(R.id.btnSendRedAlert).setOnClickListener(this);
        findViewById(R.id.ivBack).setOnClickListener(this);
        if (preferences.getString("redalert", "").equals("2")) {
            sendRedAlert();
        }
    }

    @Override
    public void onClick(View v) {
        handleUserInteraction();
        switch (v.getId()) {
            case R.id.btnSendRedAlert:
                // A user-sent alert names itself as the trigger source; automatic ones keep the
                // source their caller stored.
                preferences.edit().putString("Triggerfrom", "RedAlert").commit();
                sendRedAlert();
                break;
            case R.id.ivBack:
                goHome();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goHome();
    }

    /**
     * The trigger reads Triggerfrom from preferences; the "EMG" signal goes to the server online
     * and by SMS offline. The pending automatic trigger is then cleared.
     */
    private void sendRedAlert() {
        TriggerSignal.sendTriggerSignal(this, "", "");
        PwonSignal.sendPWONSignal(this, "EMG");
        preferences.edit().remove("redalert").commit();
        txtRedAlertStatus.setText("Red alert sent");
    }

    /**
     * Ends the alert: the SOS button's long press may raise a new one, and the home comes forward.
     */
    private void goHome() {
        new Session(this).setPrefrences("RedAlertSoSByTordaLio", "");
        DashboardActivity.onbackPressForFingerPrint = true;
        Intent intent = new Intent(this, TabHostActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        finish();
    }
}
