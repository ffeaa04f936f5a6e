package com.torlaVik.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import com.torlaVik.OrbisRedAlert;
import com.torlaVik.activity.DashboardActivity;
import com.torlaVik.interfaces.OnAmberExtendListener;
import com.torlaVik.interfaces.OnAmberStopListener;
import com.torlaVik.interfaces.OnBackPressDataChange;
import com.torlaVik.interfaces.OnLogOutListener;
import com.torlaVik.interfaces.OnSipDialogShowService;
import com.torlaVik.interfaces.TordaLioScanningListener;

/**
 * String preferences plus the app-wide listener registry. Listeners are static, so a screen
 * registers through one Session and anything else reaches it through another Session or the
 * static methods.
 */
public class Session {
    private static OnSipDialogShowService sipDialogShowService;
    private static OnBackPressDataChange backPressDataChange;
    private static OnAmberStopListener amberStopListener;
    private static OnAmberExtendListener amberExtendListener;
    private static OnLogOutListener logOutListener;
    private static TordaLioScanningListener scanningListener;

    /** Set by a button-click listener; Bluetooth scanning restarts only while it is null. */
    public static Object tordaLioDeviceClickListener;

    private final SharedPreferences preferences;

    public Session(Context context) {
        preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getPrefrences(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void setPrefrences(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static void setOnSipDialogShowService(OnSipDialogShowService listener) {
        sipDialogShowService = listener;
    }

    public static void setOnBackPressDataChange(OnBackPressDataChange listener) {
        backPressDataChange = listener;
    }

    /** Tells the registered screen to close because its data changed. */
    public void getBackPressClick() {
        if (backPressDataChange != null) {
            backPressDataChange.backPressClick();
        }
    }

    public static void setAmberStop(OnAmberStopListener listener) {
        amberStopListener = listener;
    }

    public static void setAmberExtend(OnAmberExtendListener listener) {
        amberExtendListener = listener;
    }

    public static void setOnLogOutListener(OnLogOutListener listener) {
        logOutListener = listener;
    }

    public static void setTordaLioScanningListener(TordaLioScanningListener listener) {
        scanningListener = listener;
    }

    /** Reports a scan or connection state to the registered screen, on the main thread. */
    public static void getTordaLioScanning(final String status) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (scanningListener != null) {
                    scanningListener.scanCompleted(status);
                }
            }
        });
    }

    /** Called on each connection change: reports "connected" once the SOS button is connected. */
    public static void getTordaLioListener() {
        if (OrbisRedAlert.bleDeviceConnection != null && OrbisRedAlert.bleDeviceConnection.isDeviceConnected()) {
            getTordaLioScanning("connected");
        }
    }

    /** Reports that the SOS button disconnected. */
    public static void getTordalioDisconnected() {
        getTordaLioScanning("Disconnected");
    }

    /**
     * Sends the offline signal by SMS: the text the caller left in DashboardActivity.sMessageType
     * goes to the stored red alert SMS number, or to the default number when none is stored.
     * The type names the signal ("STA", "AMST", "FDA", ...).
     */
    public void getSmsCallBack(String type) {
        String number = preferences.getString("redalertsmsnumber", "");
        if (number.equalsIgnoreCase("")) {
            number = "07700900000";
        }
        try {
            SmsManager.getDefault().sendTextMessage(number, null, DashboardActivity.sMessageType, null, null);
        } catch (Exception e) {
            // As in PwonSignal: a failed send is only logged.
            e.printStackTrace();
        }
    }
}
