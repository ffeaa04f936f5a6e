package com.torlaVik.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.sip.SipManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.torlaVik.OrbisRedAlert;
import com.torlaVik.R;
import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.Util.Utility;
import com.torlaVik.database.DatabaseHelper;
import com.torlaVik.networking.ServiceCall;
import com.torlaVik.services.UpdateLocationIntentService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Base of the app's screens: preferences, dialogs and toasts, location and network checks, signal
 * time stamps, notifications, the SIP call dialog and the PUD alarm. Several groups of methods
 * are other names for one body (see handleSipDialogInBackground and vibrate2).
 */
public class OrbisActivity extends AppCompatActivity {
    private static final String TAG = "OrbisActivity";
    private static final int NOTIFICATION_ID = 1001;

    /** The application context, set by the first onCreate. */
    public static Context appContext;
    /** The screen created last. */
    public static Context currentContext;

    /** The app's preference file (GlobalConstants.PREF_NAME), set in onCreate. */
    protected SharedPreferences preferences;
    protected DatabaseHelper databaseHelper;

    private ProgressDialog progressDialog;
    private AlertDialog locationDialog;
    private Dialog sipDialog;
    private TextView txtSipCallState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE);
        appContext = getApplicationContext();
        currentContext = this;
    }

    // ---- Dialogs, toasts and logs ----

    /** Shows a modal progress dialog, replacing the one already shown. */
    public void showProgressDialog(Context ctx, String message) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /** Closes the progress dialog if one is shown; safe to call at any time. */
    public void dismissProgressDialog() {
        ProgressDialog dialog = progressDialog;
        progressDialog = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** A toast with white text on a black background. */
    public void showBlackBackgroundToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        TextView textView = new TextView(this);
        textView.setText(msg);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.BLACK);
        textView.setPadding(32, 16, 32, 16);
        toast.setView(textView);
        toast.show();
    }

    /** An alert with a title, a message and an OK button that closes it. */
    public void showBuilder(Context ctx, String title, String message) {
        ServiceCall.showBuilder(ctx, title, message);
    }

    public void showLog(String text) {
        Log.d(TAG, text);
    }

    /**
     * Appends "<date> => text" to OrbisRedAletProLog/allexception.txt on external storage, the
     * same file the coordinates service writes. Failures are ignored.
     */
    public void appendLog(String text) {
        try {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/OrbisRedAletProLog/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileWriter writer = new FileWriter(new File(dir, "allexception.txt"), true);
            writer.append(Calendar.getInstance().getTime() + " => " + text);
            writer.append("\n\r");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Shakes the view (the caller colours it). */
    public void animateView(View view, Context ctx) {
        view.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.shake));
    }

    /** Deletes the app's cache directory. */
    public void deleteCache(Context ctx) {
        deleteDir(ctx.getCacheDir());
    }

    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    deleteDir(new File(dir, child));
                }
            }
        }
        return dir != null && dir.delete();
    }

    // ---- Location and network ----

    /** Prompts to open the location settings when the GPS provider is off. */
    public void gpsCheck(Context ctx) {
        if (!Utility.checkGpsStatus(ctx)) {
            showLocationSettingsDialog(ctx, "GPS is switched off. Please turn it on to continue.");
        }
    }

    /** Prompts to open the location settings when device location is off. */
    public void checkLocationEnable(Context ctx) {
        if (!isLocationEnable()) {
            showLocationSettingsDialog(ctx, "Location is switched off. Please turn it on to continue.");
        }
    }

    private void showLocationSettingsDialog(final Context ctx, String message) {
        if (locationDialog != null && locationDialog.isShowing()) {
            return;
        }
        locationDialog = new AlertDialog.Builder(ctx)
                .setTitle("Location")
                .setMessage(message)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** True when device location (the location mode) is on. */
    public boolean isLocationEnable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        }
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    /** True when the active network is connected. */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /** Distance in metres between two points. */
    public float distance(double latA, double lngA, double latB, double lngB) {
        Location locationA = new Location("");
        locationA.setLatitude(latA);
        locationA.setLongitude(lngA);
        Location locationB = new Location("");
        locationB.setLatitude(latB);
        locationB.setLongitude(lngB);
        return locationA.distanceTo(locationB);
    }

    /** The device id (ANDROID_ID), also stored as IMEI_NUMBER. */
    public String getDeviceIMEI() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        preferences.edit().putString("IMEI_NUMBER", deviceId).commit();
        return deviceId;
    }

    /**
     * Arms a single UpdateLocationIntentService run one PUD interval (PUD_TIMER minutes, 15 by
     * default) from now. It is one-shot, so the service arms it again to keep updates periodic.
     */
    public void schedulePudUpdate() {
        schedulePudUpdate(this);
    }

    /** schedulePudUpdate for any context: UpdateLocationIntentService re-arms itself with it. */
    public static void schedulePudUpdate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE);
        AlarmManager alarmHHHTTT;
        alarmHHHTTT = (android.app.AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent i = new Intent(context, UpdateLocationIntentService.class);
        PendingIntent pIntent = PendingIntent.getService(context, 0, i, 0);
        int actualPudTime;
        // A missing, empty or "0" PUD_TIMER falls back to 15 minutes. A non-numeric value makes
        // valueOf throw.
        if (preferences.getString("PUD_TIMER", "") != null && !preferences.getString("PUD_TIMER", "").isEmpty() && !preferences.getString("PUD_TIMER", "").equalsIgnoreCase("0")) {
            // Minutes to milliseconds, e.g. "5" gives 5 × 60 × 1000 = 300000 ms. Values above
            // 35791 minutes overflow int.
            actualPudTime = Integer.valueOf(preferences.getString("PUD_TIMER", "")) * 60 * 1000;
        } else {
            // 15 × 60 × 1000 = 900000 ms.
            actualPudTime = 15 * 60 * 1000;
        }
        // From API 19 plain set() may be delivered late, so setExact is used. From API 23
        // setExactAndAllowWhileIdle lets it fire in Doze.
        if (android.os.Build.VERSION.SDK_INT < 19) {
            alarmHHHTTT.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + actualPudTime, pIntent);
        } else if (19 <= android.os.Build.VERSION.SDK_INT && android.os.Build.VERSION.SDK_INT < 23) {
            alarmHHHTTT.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + actualPudTime, pIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= 23) {

            alarmHHHTTT.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + actualPudTime, pIntent);
        }
    }

    // ---- Signal time stamps and checksum ----

    /** "ddMMyy"; with get_current_time it makes the 12-digit signal stamp. */
    public static String get_current_date() {
        return new SimpleDateFormat("ddMMyy").format(Calendar.getInstance().getTime());
    }

    /** "HHmmss", all digits. */
    public static String get_current_time() {
        return new SimpleDateFormat("HHmmss").format(Calendar.getInstance().getTime());
    }

    /** "dd-MMM-yy", the date of a stored offline signal. */
    public static String getCurrentDate() {
        return new SimpleDateFormat("dd-MMM-yy").format(Calendar.getInstance().getTime());
    }

    /** "hh:mm:ss aa", the time of a stored offline signal. */
    public static String getCurrentTimeDB() {
        return new SimpleDateFormat("hh:mm:ss aa").format(Calendar.getInstance().getTime());
    }

    /** Lowercase hex MD5 of the text, or "" when MD5 is unavailable. */
    public static String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest.digest()) {
                hexString.append(String.format("%02x", b & 0xFF));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    // ---- Notifications ----

    /** Posts a notification with the text now, on the app's channel. */
    public void notification(String text) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, getNotification(this, text));
    }

    /** Builds, without posting, a notification with the text. */
    public Notification getNotification(Context ctx, String text) {
        return new NotificationCompat.Builder(ctx, OrbisRedAlert.CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Orbis")
                .setContentText(text)
                .setAutoCancel(true)
                .build();
    }

    /** Posts the notification after delayMs milliseconds. */
    public void scheduleNotification(final Notification notification, long delayMs) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }, delayMs);
    }

    /** True unless the app's process is the foreground one. */
    public boolean isAppIsInBackground(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.pkgList != null) {
                    for (String packageName : process.pkgList) {
                        if (packageName.equals(ctx.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    // ---- SIP call dialog ----

    /**
     * Shows the SIP call dialog (Hang up closes it), then tries SIP and reports the outcome
     * through updateStatus.
     */
    public void showDialogForSip(Context ctx) {
        sipDialog = new Dialog(ctx);
        sipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sipDialog.setContentView(R.layout.dialog_sip_call);
        sipDialog.setCanceledOnTouchOutside(false);
        txtSipCallState = sipDialog.findViewById(R.id.txtCallState);
        TextView txtHangUp = sipDialog.findViewById(R.id.txtHangUp);
        final Dialog dialog = sipDialog;
        txtHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        sipDialog.show();

        if (!SipManager.isVoipSupported(ctx) || SipManager.newInstance(ctx) == null) {
            updateStatus("SIP is not supported on this device");
        } else {
            updateStatus("Connecting...");
        }
    }

    /** Shows the SIP call state in the call dialog while it is open. */
    public void updateStatus(String status) {
        if (sipDialog != null && sipDialog.isShowing()) {
            txtSipCallState.setText(status);
        }
    }

    // ---- Bring the app forward when the SIP dialog is asked for in the background ----

    /**
     * Starts the package's launch intent, which brings its task forward. This app's own launch
     * intent is used when the named package has none.
     */
    public void handleSipDialogInBackground(String packageName, Context ctx) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    public void openApp(String packageName, Context ctx) {
        handleSipDialogInBackground(packageName, ctx);
    }

    public void launchApp(String packageName, Context ctx) {
        handleSipDialogInBackground(packageName, ctx);
    }

    public void bringAppToFront(String packageName, Context ctx) {
        handleSipDialogInBackground(packageName, ctx);
    }

    // ---- A short vibration at the start of a click or back navigation ----

    /** A 50 ms vibration. Package-private: UserGuideActivity overrides it. */
    void vibrate2() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    void onButtonClick() {
        vibrate2();
    }

    void handleUserInteraction() {
        vibrate2();
    }

    void prepareBackNavigation() {
        vibrate2();
    }

    void handleBackNavigation() {
        vibrate2();
    }

    void beforeNavigate() {
        vibrate2();
    }
}
