/*
 * Handles phone-number login with a one-time code, then sets up the signed-in device before
 * opening the main tabbed screen. onCreate registers an SMS-retrieval receiver, starts the SMS
 * Retriever, and cancels any location alarms and services left running. The login button checks
 * network, GPS and location, saves the number and sends a login request; a reply with status "1"
 * opens the code dialog and a 30-second resend countdown. The code is typed by the user or filled
 * in by the SMS receiver through onOtpReceived, and both paths send it through verify_OTP. A
 * verified reply is written into SharedPreferences, location alarms and services are started, and
 * after five seconds TabHostActivity replaces this screen.
 */
package com.torlaVik.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.torlaVik.OrbisRedAlert;
import com.torlaVik.R;
import com.torlaVik.Util.AppSignatureHelper;
import com.torlaVik.Util.EasyPermissions;
import com.torlaVik.Util.FusedLocationManager;
import com.torlaVik.Util.Session;
import com.torlaVik.Util.Utility;
import com.torlaVik.interfaces.OnPermissionListener;
import com.torlaVik.interfaces.OtpReceivedInterface;
import com.torlaVik.model.LoginBeans;
import com.torlaVik.model.UserDataBeans;
import com.torlaVik.model.VerifyBeans;
import com.torlaVik.networking.KillSignalAPICall;
import com.torlaVik.networking.PwonSignal;
import com.torlaVik.networking.SettingsAPICall;
import com.torlaVik.networking.UpdateLocationSignal;
import com.torlaVik.networking.WebRequest;
import com.torlaVik.receivers.SmsBroadcastReceiver;
import com.torlaVik.services.FusedLocation;
import com.torlaVik.services.GPSTracker;
import com.torlaVik.services.SOSService;
import com.torlaVik.services.UpdateCoordinatesFusedApiService;
import com.torlaVik.services.UpdateLocationIntentService;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives codes from SmsBroadcastReceiver through OtpReceivedInterface, and handles clicks and
 * touches for both the main layout and the code dialog.
 */
public class LoginActivity extends OrbisActivity implements OtpReceivedInterface, View.OnClickListener, View.OnTouchListener {
    /**
     * The alarm fields are set only in the verify handler, on the branch that schedules
     * UpdateLocationIntentService.
     */
    AlarmManager alarmManager;
    double latitude;
    double longitude;
    Intent serviceIntent;
    PendingIntent pendingIntent;
    String latitudeText;
    String longitudeText;
    /**
     * Sent to the verify request as the device type.
     */
    String deviceType = "android";
    Calendar calendar;
    WebRequest webRequest;

    RelativeLayout phoneLayout;
    RelativeLayout loginLayout;
    EditText phoneEditText;
    ImageView loginButton;


    String phoneNumber, deviceToken, androidId;
    private Dialog dialog;
    GPSTracker gpsTracker;
    /**
     * Read once when the activity is built; every alarm-scheduling branch compares it with KITKAT
     * and M.
     */
    final int sdkVersion = Build.VERSION.SDK_INT;


    /**
     * Used in onCreate only to check whether SEND_SMS and CALL_PHONE are already granted.
     */
    private EasyPermissions permissions;

    /**
     * Passed to verify_OTP as the appName argument.
     */
    String appName = "OrbisRedAlert";

    String otp;
    /**
     * lIndex and refId are filled from the verify response and saved under L_INDEX and REF_ID.
     */
    String lIndex = "";
    String refId = "";
    /**
     * Set to "First_time" before a verify call and to "RESEND" when the user asks for a new code.
     */
    String otpState = "";

    /**
     * Loaded in onCreate from FCMSignalStatusHS2. While it equals "0", the login and verify
     * requests are skipped with no message shown.
     */
    String fcmSignalStatus = "";
    String fcmSignalMessage = "";

    Call<VerifyBeans> verifyCall;
    VerifyBeans verifyBeans;


    /**
     * Shows a non-cancellable explanation dialog whose only button dismisses it. It does not
     * request any permission itself.
     */
    private void acceptPermissions() {
        dialog = new Dialog(LoginActivity.this);
        if (dialog != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_accept_permissions);
            dialog.setCanceledOnTouchOutside(false);
            TextView btn_allow_auto_start = dialog.findViewById(R.id.btn_allow_autostart);
            btn_allow_auto_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    // This method is started for the user Login with the given parameters
    private void getLoginResponse(Call<LoginBeans> loginCall) {
        // The progress dialog is dismissed in every callback branch, so it never outlives the
        // request.
        showProgressDialog(LoginActivity.this, "Login...");
        // Asynchronous Retrofit call. On Android its callbacks run on the main thread, so the
        // dialogs below can be shown directly.
        loginCall.enqueue(new Callback<LoginBeans>() {
            @Override
            public void onResponse(Call<LoginBeans> call, Response<LoginBeans> response) {
                dismissProgressDialog();

                // On a non-2xx response the progress dialog is closed and nothing else is shown.
                if (response.isSuccessful()) {
                    loginBeans = response.body();
                    // Only status "1" counts as a known number. Any other status, compared
                    // ignoring case, shows the unrecognised-number alert.
                    if (response.body().getStatus().equalsIgnoreCase("1")) {
                        // Open OTP Dialog
                        otp = response.body().getOtp();
                        // The dialog must be built before the countdown starts, because the timer
                        // writes into views that otp_Dialog looks up. A failure here is logged so
                        // it does not crash the callback.
                        try {
                            otp_Dialog();
                            startResendOtpCountDown();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        AlertDialog.Builder alerDialog = new AlertDialog.Builder(LoginActivity.this);
                        alerDialog.setTitle("Error");
                        alerDialog.setMessage("You have entered an unrecognised number, please check and try again. If you are still having problems then please contact support on 0000 000 0000 or email support@company.example");
                        alerDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                        alerDialog.show();
                    }

                }
            }

            // Network or parsing failures end up here and are reported as having no internet
            // connection.
            @Override
            public void onFailure(Call<LoginBeans> call, Throwable e) {
                // Some thing went wrong
                dismissProgressDialog();
                showBuilder(LoginActivity.this, "Network Error", "Please Connect to the Internet");
                e.printStackTrace();
            }

        });

    }

    // This method is started for the Verification of the entered OTP
    private void getVerifyOtpResponse(Call<VerifyBeans> verifyCall) {
        // On success the progress dialog stays up; move_withDelay closes it five seconds later,
        // together with the code dialog.
        showProgressDialog(LoginActivity.this, "Verifying OTP...");
        verifyCall.enqueue(new Callback<VerifyBeans>() {
            @Override
            public void onResponse(Call<VerifyBeans> call, Response<VerifyBeans> response) {
                // A 2xx response ends SMS listening. The unregister is wrapped because onDestroy
                // unregisters the same receiver, and Android throws IllegalArgumentException for a
                // receiver that is already unregistered.
                if (response.isSuccessful()) {
                    try {
                        getApplicationContext().unregisterReceiver(mSmsBroadcastReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    verifyBeans = response.body();

                    String status = verifyBeans.getStatus();

                    // The switch takes the status string as-is. Only the exact value "1" signs the
                    // user in, and every other value is treated as a wrong code.
                    switch (status) {
                        case "1":
                            // Profile fields are copied out first, because they are saved after
                            // the settings branch, whichever branch runs.
                            UserDataBeans userDetailBean = verifyBeans.getData();
                            String username = userDetailBean.getFullname();
                            refId = userDetailBean.getRef();
                            String email = userDetailBean.getEmailaddress();
                            String address_one = userDetailBean.getContractarea();
                            String address_two = userDetailBean.getOffice();
                            lIndex = userDetailBean.getLindex();


                            // An updateTemplateSettings of "0" means fixed built-in defaults are
                            // used in place of the server's settings. A null value falls through
                            // to the server branch.
                            if (userDetailBean.getUpdateTemplateSettings() != null && userDetailBean.getUpdateTemplateSettings().equalsIgnoreCase("0")) {

                                // OTADATA holds a JSON snapshot of the settings. In this branch
                                // every value is a fixed default, for example
                                // coordinatesRefreshTime "45" and gpsFrequencyUpdateTime "15".
                                JSONObject jsonObject = new JSONObject();

                                try {
                                    jsonObject.put("sms", "1");
                                    jsonObject.put("FingerPrint", "0");
                                    jsonObject.put("gpsFrequencyUpdateTime", "15");
                                    jsonObject.put("CalDetected", "0");
                                    jsonObject.put("coordinatesRefreshTime", "45");
                                    jsonObject.put("triggerSos", "1");
                                    jsonObject.put("ripAlarm", "0");
                                    jsonObject.put("fallDetect", "0");
                                    jsonObject.put("gpsposcriteria", "4");
                                    jsonObject.put("settingName", "Default");
                                    jsonObject.put("fallSenstivity", "3");
                                    jsonObject.put("minmandowntimerminutes", "5");
                                    jsonObject.put("minmandowntimerseconds", "0");
                                    jsonObject.put("maxmandowntimerminutes", "60");
                                    jsonObject.put("minambertimerhours", "0");
                                    jsonObject.put("minambertimerminutes", "5");
                                    jsonObject.put("maxambertimerhours", "12");
                                    jsonObject.put("maxambertimerminutes", "0");

                                    // Writes the same defaults as individual keys.
                                    // startCoordinateFromFusedLocation later reads
                                    // coordinatesRefreshTime from here.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("OTADATA", jsonObject.toString());
                                    editor.putString("sms", "1");
                                    editor.putString("coordinatesRefreshTime", "45");
                                    editor.putString("escalation_status", "0");
                                    editor.putString("updateTemplateSettings", userDetailBean.getUpdateTemplateSettings());
                                    editor.putString("RedUnred", userDetailBean.getUnread_messages());
                                    editor.putString("pressdetectedlevel", "0");

                                    editor.putString("PUD_TIMER", "15");
                                    editor.putString("gpsposcriteria", "4");

                                    editor.putString("AmberTimerPreAlertMinutes", "2");
                                    editor.putString("AmberTimerPreAlertSecond", "0");

                                    editor.putString("activity_based_locations", "0");

                                    editor.putString("gpsFrequencyUpdateTime", "15");

                                    editor.commit();

                                    // With the defaults (gpsposcriteria "4"), a PUD signal is sent
                                    // at once and the time is stored in whole seconds; for example
                                    // 1700000000123 ms is saved as "1700000000".
                                    PwonSignal.sendPWONSignal(OrbisRedAlert.getAppContext(), "PUD");
                                    new Session(LoginActivity.this).setPrefrences("oldPudTime", String.valueOf(System.currentTimeMillis() / 1000));
                                    schedulePudUpdate();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    appendLog(getLocalClassName() + "  " + e.toString());
                                }
                            } else {

                                // Server-driven settings: OTADATA is built from the response
                                // values, without the sms and coordinate keys used in the default
                                // branch.
                                JSONObject jsonObject = new JSONObject();

                                try {
                                    jsonObject.put("triggerSos", userDetailBean.getTriggerSos());
                                    jsonObject.put("ripAlarm", userDetailBean.getRipAlarm());
                                    jsonObject.put("escalation_status", userDetailBean.getEscalation_status());
                                    jsonObject.put("fallDetect", userDetailBean.getFallDetect());
                                    jsonObject.put("gpsposcriteria", userDetailBean.getGpsposcriteria());
                                    jsonObject.put("settingName", userDetailBean.getSettingName());
                                    jsonObject.put("fallSenstivity", userDetailBean.getFallSenstivity());
                                    jsonObject.put("minmandowntimerminutes", userDetailBean.getMinmandowntimerminutes());
                                    jsonObject.put("minmandowntimerseconds", userDetailBean.getMinmandowntimerseconds());
                                    jsonObject.put("maxmandowntimerminutes", userDetailBean.getMaxmandowntimerminutes());
                                    jsonObject.put("maxmandowntimerseconds", userDetailBean.getMaxmandowntimerseconds());
                                    jsonObject.put("minambertimerhours", userDetailBean.getMinambertimerhours());
                                    jsonObject.put("minambertimerminutes", userDetailBean.getMinambertimerminutes());
                                    jsonObject.put("maxambertimerhours", userDetailBean.getMaxambertimerhours());
                                    jsonObject.put("maxambertimerminutes", userDetailBean.getMaxambertimerminutes());

                                    // Mirrors each server setting into its own preference key.
                                    // PUD_TIMER and gpsFrequencyUpdateTime both take the
                                    // gpsfrequencyupdate value.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("OTADATA", jsonObject.toString());
                                    editor.putString("settingId", userDetailBean.getSettingId());
                                    editor.putString("updateTemplateSettings", userDetailBean.getUpdateTemplateSettings());
                                    editor.putString("SOSDetected", userDetailBean.getTriggerSos());
                                    editor.putString("AmberTimerPreAlertMinutes", userDetailBean.getAmber_timer_pre_alert_minutes());
                                    editor.putString("AmberTimerPreAlertSecond", "0");
                                    editor.putString("escalation_status", userDetailBean.getEscalation_status());
                                    editor.putString("settingName", userDetailBean.getSettingName());
                                    // Maps presslabel "1" to level "0" and "2" to level "1". Any
                                    // other value leaves pressdetectedlevel as it was.
                                    if (userDetailBean.getPresslabel().equalsIgnoreCase("1")) {
                                        editor.putString("pressdetectedlevel", "0");
                                    } else if (userDetailBean.getPresslabel().equalsIgnoreCase("2")) {
                                        editor.putString("pressdetectedlevel", "1");
                                    }
                                    editor.putString("FingerPrint", userDetailBean.getFinger_print_lock());
                                    // Finger_print_lock "1" stores "Activated"; anything else
                                    // stores "Deactivated". A null value would throw here and be
                                    // caught only if it is a JSONException, which it is not.
                                    editor.putString("FINGERPRINT", (userDetailBean.getFinger_print_lock().
                                            equalsIgnoreCase("1")) ?
                                            "Activated" : "Deactivated");
                                    editor.putString("sms", userDetailBean.getSms());
                                    editor.putString("RedUnred", userDetailBean.getUnread_messages());
                                    editor.putString("CalDetected", userDetailBean.getCalendar());
                                    editor.putString("minambertimerhours", userDetailBean.getMinambertimerhours());
                                    editor.putString("minambertimerminutes", userDetailBean.getMinambertimerminutes());
                                    editor.putString("maxambertimerhours", userDetailBean.getMaxambertimerhours());
                                    editor.putString("maxambertimerminutes", userDetailBean.getMaxambertimerminutes());
                                    editor.putString("minmandowntimerminutes", userDetailBean.getMinmandowntimerminutes());
                                    editor.putString("minmandowntimerseconds", userDetailBean.getMinmandowntimerseconds());
                                    editor.putString("maxmandowntimerminutes", userDetailBean.getMaxmandowntimerminutes());
                                    editor.putString("maxmandowntimerseconds", userDetailBean.getMaxmandowntimerseconds());
                                    editor.putString("coordinatesRefreshTime", userDetailBean.getCoordinateRefreshRate());
                                    editor.putString("PUD_TIMER", userDetailBean.getGpsfrequencyupdate());
                                    editor.putString("settings", userDetailBean.getSettings());
                                    editor.putString("gpsposcriteria", userDetailBean.getGpsposcriteria());
                                    editor.putString("ripalarm", userDetailBean.getRipAlarm());
                                    editor.putString("fallDetected", userDetailBean.getFallDetect());
                                    editor.putString("FallDetectSenstivityApi", userDetailBean.getFallSenstivity());
                                    editor.putString("PressLevelApi", userDetailBean.getPresslabel());

                                    editor.putString("activity_based_locations", userDetailBean.getActivity_based_locations());

                                    editor.putString("gpsFrequencyUpdateTime", userDetailBean.getGpsfrequencyupdate());

                                    editor.commit();

                                    // Both lookups run, but the GPSTracker values are assigned
                                    // last, so they are the ones used.
                                    gpsTracker = new GPSTracker(LoginActivity.this);

                                    // Get the current geo coordinates of the user
                                    latitude = FusedLocationManager.getInstance(LoginActivity.this).getLatitude();
                                    longitude = FusedLocationManager.getInstance(LoginActivity.this).getLongitude();

                                    latitude = gpsTracker.getLatitude();
                                    longitude = gpsTracker.getLongitude();

                                    // Location reporting is scheduled here only when
                                    // activity_based_locations is "0". Criteria "3" uses a
                                    // one-shot alarm, criteria "4" uses the PUD schedule, and any
                                    // other value schedules nothing.
                                    if (userDetailBean.getActivity_based_locations() != null && userDetailBean.getActivity_based_locations().
                                            equalsIgnoreCase("0")) {
                                        if (userDetailBean.getGpsposcriteria().equalsIgnoreCase("3")) {
                                            UpdateLocationSignal.sendUpdateSignal(LoginActivity.this, latitude, longitude);
                                            // Converts minutes to milliseconds. For example "15"
                                            // gives 15 × 60 × 1000 = 900000 ms, and a non-numeric
                                            // value throws NumberFormatException.
                                            int pudTimer = Integer.valueOf(userDetailBean.getGpsfrequencyupdate()) * 60 * 1000;
                                            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                            serviceIntent = new Intent(LoginActivity.this, UpdateLocationIntentService.class);
                                            // Request code 0 with the same service component lets
                                            // onCreate cancel this exact alarm on a later launch.
                                            pendingIntent = PendingIntent.getService(LoginActivity.this, 0, serviceIntent, 0);
                                            // Picks the strongest one-shot alarm the API level
                                            // offers. From M on, setExactAndAllowWhileIdle also
                                            // fires while the device is in Doze.
                                            if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + pudTimer, pendingIntent);
                                            } else if (Build.VERSION_CODES.KITKAT <= sdkVersion && sdkVersion < Build.VERSION_CODES.M) {
                                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + pudTimer, pendingIntent);
                                            } else if (sdkVersion >= Build.VERSION_CODES.M) {
                                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + pudTimer, pendingIntent);
                                            }
                                        } else if (userDetailBean.getGpsposcriteria().equalsIgnoreCase("4")) {
                                            // Sends an immediate PUD signal, records its time in
                                            // seconds under oldPudTime, then hands off to the PUD
                                            // scheduling in schedulePudUpdate.
                                            PwonSignal.sendPWONSignal(OrbisRedAlert.getAppContext(), "PUD");
                                            new Session(LoginActivity.this).setPrefrences("oldPudTime", String.valueOf(System.currentTimeMillis() / 1000));
                                            schedulePudUpdate();
                                        }
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    appendLog(getLocalClassName() + "  " + e.toString());
                                }
                            }

                            // Runs after either settings branch: saves the profile and the raw
                            // status, and marks the trigger source as PUD.
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putString("Name", username);
                            editor.putString("useremail", email);
                            editor.putString("address_one", address_one);
                            editor.putString("address_two", address_two);
                            editor.putString("STATUS", status);
                            editor.putString("L_INDEX", lIndex);
                            editor.putString("REF_ID", refId);
                            editor.putString("Triggerfrom", "PUD");
                            editor.commit();

                            // Reads the position again for the stored current coordinates. As
                            // above, the GPSTracker values overwrite the fused ones before they
                            // are saved as strings.
                            gpsTracker = new GPSTracker(LoginActivity.this);

                            latitude = FusedLocationManager.getInstance(LoginActivity.this).getLatitude();
                            longitude = FusedLocationManager.getInstance(LoginActivity.this).getLongitude();

                            latitude = gpsTracker.getLatitude();
                            longitude = gpsTracker.getLongitude();

                            SharedPreferences.Editor locationEditor = preferences.edit();
                            locationEditor.putString("currentLONGITUDE", String.valueOf(longitude));
                            locationEditor.putString("currentLATTITUDE", String.valueOf(latitude));
                            locationEditor.commit();

                            calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());

                            // Starts the settings and kill-signal requests, then SOSService. These
                            // run even when the settings branch above hit a JSONException.
                            SettingsAPICall.getSettings(LoginActivity.this);

                            KillSignalAPICall.getKillSignal(LoginActivity.this);

                            Intent serviceIntent = new Intent(getApplicationContext(), SOSService.class);
                            startService(serviceIntent);

                            // The PWON signal is sent before Triggerfrom is switched to "PWON" in
                            // the next edit.
                            PwonSignal.sendPWONSignal(LoginActivity.this, "PWON");

                            SharedPreferences.Editor editorPUS = preferences.edit();
                            editorPUS.putString("Triggerfrom", "PWON");
                            editorPUS.putString("geofence_settings", userDetailBean.getGeofence_settings());
                            editorPUS.commit();

                            // Navigation is queued before the coordinate alarm is set; the
                            // five-second delay leaves time for the remaining setup steps to run
                            // first.
                            move_withDelay();

                            // Requires coordinatesRefreshTime to hold an integer string. Both
                            // settings branches write that key before this call.
                            startCoordinateFromFusedLocation();

                            // Geofence details are stored through Session only when
                            // geofence_settings is "1". Otherwise any values saved earlier stay as
                            // they were.
                            if (userDetailBean.getGeofence_settings().equalsIgnoreCase("1")) {
                                new Session(LoginActivity.this).setPrefrences("GeolatSaved", userDetailBean.getGeofence_latitude());
                                new Session(LoginActivity.this).setPrefrences("GeolngSaved", userDetailBean.getGeofence_longitude());
                                new Session(LoginActivity.this).setPrefrences("title", userDetailBean.getGeofence_name());
                                new Session(LoginActivity.this).setPrefrences("radius", userDetailBean.getGeofence_radius());
                            }

                            break;

                        // Any status other than "1", including "0", is reported as a wrong code,
                        // and the SMS receiver stays unregistered.
                        default:
                            dismissProgressDialog();
                            showBuilder(LoginActivity.this, "Alert", "Please enter correct OTP");
                            break;
                    }

                } else {
                    // A non-2xx verify response only closes the progress dialog, with no message
                    // shown.
                    dismissProgressDialog();
                }
            }

            // Transport failures show the same wrong-code message as a rejected code.
            @Override
            public void onFailure(Call<VerifyBeans> call, Throwable e) {
                // Some thing went wrong
                dismissProgressDialog();
                showBuilder(LoginActivity.this, "Alert", "Please enter correct OTP");
                e.printStackTrace();
            }

        });
    }


    private TextView resendOtpView;
    private TextView countDownTimerOtp;

    EditText otpEditText;
    Button cancelOtpButton, loginOtpButton;
    Dialog otpDialog;
    private LinearLayout llCountDown;
    private LinearLayout llResend;
    private SmsBroadcastReceiver mSmsBroadcastReceiver;

    /**
     * Rebuilt on every successful login reply, so a resend gets a fresh dialog and fresh view
     * references. The fields set here are also used by the countdown, onOtpReceived and onClick.
     */
    private void otp_Dialog() {
        otpDialog = new Dialog(LoginActivity.this);
        otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        otpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        otpDialog.setContentView(R.layout.otp_layout);
        // Not cancellable, so it closes only through the cancel or resend buttons or after
        // verification.
        otpDialog.setCancelable(false);
        otpEditText = otpDialog.findViewById(R.id.et_otp);
        llCountDown = otpDialog.findViewById(R.id.llCounter);
        loginOtpButton = otpDialog.findViewById(R.id.btn_login_otp);
        cancelOtpButton = otpDialog.findViewById(R.id.btn_cancel_otp);
        resendOtpView = otpDialog.findViewById(R.id.resend_otp);
        countDownTimerOtp = otpDialog.findViewById(R.id.txtCountDownTimer);
        llResend = otpDialog.findViewById(R.id.llResend);

        // All three buttons route to this activity's onClick, which tells them apart by view id.
        resendOtpView.setOnClickListener(LoginActivity.this);
        cancelOtpButton.setOnClickListener(LoginActivity.this);
        loginOtpButton.setOnClickListener(LoginActivity.this);

        otpDialog.show();
    }

    /**
     * Counts 30 seconds in 1-second ticks. Each tick shows "00:" plus whole seconds left, for
     * example 29600 ms shows "00:29", and 9000 ms shows "00:9" with no padding.
     */
    private void startResendOtpCountDown() {
        new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownTimerOtp.setText("00:" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // When the count ends, the counter row is hidden and the resend link is shown.
                llCountDown.setVisibility(View.GONE);
                resendOtpView.setVisibility(View.VISIBLE);
            }
        }.start();
    }


    /**
     * Called from onCreate after setContentView, so every findViewById here resolves against the
     * login layout.
     */
    private void initialiseID() {

        // The Android ID read here is sent with the verify request.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        loginLayout = findViewById(R.id.rl_login);
        loginLayout.setOnTouchListener(this);
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);

        phoneLayout = findViewById(R.id.rl_phone);
        // Alpha 45 out of 255 leaves the phone field background about 18% opaque.
        phoneLayout.getBackground().setAlpha(45);
        phoneEditText = findViewById(R.id.et_phone);

        loginTextView = findViewById(R.id.tv_login);
        Utility.text_font_helvetica(LoginActivity.this, loginTextView);

        // Falls back to the last stored coordinates when a value reads "0.0". Any exception is
        // printed and ignored, so the layout setup is not stopped.
        try {
            gpsTracker = new GPSTracker(this);

            if (latitudeText.equalsIgnoreCase("0.0")) {
                latitudeText = preferences.getString("currentLATTITUDE", "");
            }

            if (longitudeText.equalsIgnoreCase("0.0")) {
                longitudeText = preferences.getString("currentLONGITUDE", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Vibrates for 50 ms on every touch event the button receives (down, move, up). Returning
        // false lets the normal click still reach onClick.
        loginButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                return false;
            }
        });

    }

    Call<LoginBeans> loginCall;
    LoginBeans loginBeans;
    TextView loginTextView;

    /**
     * Sends the number with the hash from AppSignatureHelper and a fixed app label. The reply is
     * handled in getLoginResponse.
     */
    private void login(String phoneNumber) {
        new FusedLocation(this);
        loginCall = WebRequest.apiInterface.userLogin(phoneNumber, AppSignatureHelper.KeyHash, "Orbis Red Alert");
        getLoginResponse(loginCall);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void verify_OTP(String phoneNumber, String appName, String deviceType, String androidId, String deviceToken, String enteredOtp) {
        TelephonyManager tMgr = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Sends the app label, version, device identifier, number, device details and entered
        // code. getDeviceIMEI also stores the identifier under IMEI_NUMBER as a side effect.
        verifyCall = WebRequest.apiInterface.verifyOTP("Orbis Red Alert Professional", "1.2.1", getDeviceIMEI(), phoneNumber, appName, deviceType, androidId, deviceToken, enteredOtp, tMgr.getNetworkOperatorName(), android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);

        // Saved under the lowercase key "number"; the login button and resend use the separate key
        // "NUMBER".
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("number", phoneNumber);
        editor.commit();

        showLog(phoneNumber);
        getVerifyOtpResponse(verifyCall);
    }

    /**
     * Returns the distance in metres between two latitude/longitude points, using
     * Location.distanceTo. The provider names are left empty because only the coordinates are
     * used.
     */
    @Override
    public float distance(double lat_a, double lng_a, double lat_b, double lng_b) {
        Location loc1 = new Location("");
        loc1.setLatitude(lat_a);
        loc1.setLongitude(lng_a);

        Location loc2 = new Location("");
        loc2.setLatitude(lat_b);
        loc2.setLongitude(lng_b);

        return loc1.distanceTo(loc2);
    }

    /**
     * A single Timer per activity, used only for the delayed move to the main screen.
     */
    Timer timer = new Timer();

    /**
     * After 5000 ms, closes both dialogs, finishes this activity and opens TabHostActivity with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void move_withDelay() {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    otpDialog.dismiss();
                    dismissProgressDialog();
                    finish();
                    Intent intent = new Intent(LoginActivity.this, TabHostActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }, 5000);
        } catch (Exception e) {
            e.printStackTrace();
            appendLog(getLocalClassName() + "  " + e.toString());
        }
    }

    /**
     * Ordering matters: the receiver is registered before the SMS Retriever starts, and
     * initialiseID runs after setContentView so its view lookups succeed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);

        // The receiver calls back into this activity through onOtpReceived and onOtpTimeout.
        mSmsBroadcastReceiver = new SmsBroadcastReceiver();
        mSmsBroadcastReceiver.setOnOtpListeners(this);

        // This action string is the SMS Retriever broadcast. The receiver is registered on the
        // application context and unregistered from both the verify handler and onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        getApplicationContext().registerReceiver(mSmsBroadcastReceiver, filter);
        startSMSListener();

        webRequest = WebRequest.getSingleton(this);

        // A placeholder dialog so the cancel and resend handlers have an object before the first
        // login reply replaces it.
        otpDialog = new Dialog(LoginActivity.this);

        // Both values come from preferences written elsewhere. Only the status is checked in this
        // class.
        fcmSignalStatus = preferences.getString("FCMSignalStatusHS2", "");
        fcmSignalMessage = preferences.getString("FCMSignalmessageHS2", "");

        Utility.status_bar_color_change(this);
        initialiseID();

        // The listener callbacks are empty, so granting or denying a permission has no effect
        // here.
        permissions = new EasyPermissions.Builder()
                .with(LoginActivity.this)
                .listener(new OnPermissionListener() {
                    @Override
                    public void onPermissionsGranted(@NonNull List<String> permissions) {

                    }

                    @Override
                    public void onAllPermissionsGranted(@NonNull List<String> permissions) {

                    }

                    @Override
                    public void onPermissionsDenied(@NonNull List<String> permissions) {

                    }
                })
                .build();

        // The explanation dialog appears if either SEND_SMS or CALL_PHONE is missing.
        if (!permissions.hasPermission(Manifest.permission.SEND_SMS) || !permissions.hasPermission(Manifest.permission.CALL_PHONE)) {
            acceptPermissions();
        }

        // Recreates the PendingIntents with the same request code 0 and component used when
        // scheduling, so cancel matches and removes alarms left from an earlier session.
        try {
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel
                    (PendingIntent.getService(this, 0, new Intent(this, UpdateLocationIntentService.class), 0));
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel
                    (PendingIntent.getService(this, 0, new Intent(this, UpdateCoordinatesFusedApiService.class), 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops both location services after their alarms are cancelled, so a fresh login starts
        // from nothing running.
        stopService(new Intent(getApplicationContext(), UpdateLocationIntentService.class));
        stopService(new Intent(getApplicationContext(), UpdateCoordinatesFusedApiService.class));
    }


    /**
     * Automatic path for a code filled in from SMS, using the same checks as the dialog's login
     * button: GPS on, location enabled, code not blank, status not "0".
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void loginWithOTP() {

        try {
            if (Utility.checkGpsStatus(this)) {  // checks if GPS is ON
                if (isLocationEnable()) {
                    if (otpEditText.getText().toString().equalsIgnoreCase("")) {
                        // If OTP field is blank
                        showToast("Please Enter OTP");
                    } else {
                        // When the status is "0", the code is neither sent nor reported to the
                        // user.
                        if (!fcmSignalStatus.equalsIgnoreCase("0")) {
                            otpState = "First_time";
                            String enterdOtp = otpEditText.getText().toString();
                            deviceToken = preferences.getString("DEVICE_TOKEN", "");
                            verify_OTP(phoneNumber, appName, deviceType, androidId, deviceToken, enterdOtp);//Verify API
                        }
                    }
                } else {
                    checkLocationEnable(LoginActivity.this);
                }
            } else {
                gpsCheck(LoginActivity.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules one UpdateCoordinatesFusedApiService run after coordinatesRefreshTime seconds. For
     * example "45" gives 45000 ms, and an empty or non-numeric value throws NumberFormatException.
     */
    public void startCoordinateFromFusedLocation() {
        int refreshMillis = Integer.valueOf(preferences.getString("coordinatesRefreshTime", "")) * 1000;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent serviceIntent = new Intent(this, UpdateCoordinatesFusedApiService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
        // Uses the same API-level alarm choice as the location alarm in the verify handler.
        if (sdkVersion < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + refreshMillis, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= sdkVersion && sdkVersion < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + refreshMillis, pendingIntent);
        } else if (sdkVersion >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + refreshMillis, pendingIntent);
        }
    }

    /**
     * One handler for the main login button and the three dialog buttons, told apart by view id.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void onClick(View v) {

        // A FusedLocation is constructed on every click, before the switch.
        new FusedLocation(this);


        switch (v.getId()) {

            // Checks run in order: network, GPS, location, then a non-empty phone number. The
            // first failing check shows its own prompt and stops.
            case R.id.btn_login:

                onButtonClick();
                gpsTracker = new GPSTracker(this);
                gpsTracker.getLocation();
                if (isNetworkAvailable()) {
                    if (Utility.checkGpsStatus(this)) {
                        if (isLocationEnable()) {
                            try {
                                if (phoneEditText.getText().toString().equalsIgnoreCase("")) {
                                    showToast("Please enter phone number");
                                    phoneEditText.requestFocus();
                                } else {
                                    if (!fcmSignalStatus.equalsIgnoreCase("0")) {
                                        // The trimmed number is kept in the phoneNumber field for
                                        // verify_OTP and saved under NUMBER for resend.
                                        phoneNumber = phoneEditText.getText().toString().trim();
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("NUMBER", phoneNumber);
                                        editor.commit();
                                        login(phoneNumber);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                appendLog(getLocalClassName() + "  " + e.toString());
                            }

                        } else {
                            checkLocationEnable(LoginActivity.this);
                        }
                    } else {
                        gpsCheck(LoginActivity.this);
                    }

                } else {
                    showBuilder(LoginActivity.this, "Network Error", "Please Connect to the Internet");
                }
                break;

            // Closes the current dialog and repeats the login with the saved number; a successful
            // reply builds a new dialog and restarts the countdown.
            case R.id.resend_otp:
                onButtonClick();
                otpState = "RESEND";
                otpDialog.dismiss();
                login(preferences.getString("NUMBER", ""));
                break;

            // Setting the dialog to null makes onOtpReceived ignore any code that arrives later.
            case R.id.btn_cancel_otp:
                onButtonClick();
                otpDialog.dismiss();
                otpDialog = null;
                break;

            // Manual entry path. It uses the same steps as loginWithOTP, and any exception is
            // logged, not thrown.
            case R.id.btn_login_otp:
                onButtonClick();
                try {
                    if (Utility.checkGpsStatus(this)) {  // checks if GPS is ON
                        if (isLocationEnable()) {
                            if (otpEditText.getText().toString().equalsIgnoreCase("")) {
                                // If OTP field is blank
                                showToast("Please Enter OTP");
                            } else {
                                if (!fcmSignalStatus.equalsIgnoreCase("0")) {
                                    otpState = "First_time";
                                    String enterdOtp = otpEditText.getText().toString();
                                    deviceToken = preferences.getString("DEVICE_TOKEN", "");
                                    verify_OTP(phoneNumber, appName, deviceType, androidId, deviceToken, enterdOtp);//Verify API
                                }
                            }
                        } else {
                            checkLocationEnable(LoginActivity.this);
                        }
                    } else {
                        gpsCheck(LoginActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    appendLog(e.toString());
                }

                break;
        }
    }

    /**
     * Returns true, which consumes every touch event on the views it is attached to. The only
     * action is on view id rl_login1.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.rl_login1:
                // Wrapped because otpDialog is null after the user cancels it.
                try {
                    otpDialog.setCancelable(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
        return true;
    }


    /**
     * Unregisters the SMS receiver; the catch covers the case where the verify handler already
     * removed it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(mSmsBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * GPS is checked each time the screen comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        gpsCheck(this);
    }

    /**
     * Called by SmsBroadcastReceiver with the extracted code. It fills the field and submits right
     * away, and the resend row is hidden afterwards.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onOtpReceived(String otp) {
        // The OTP dialog is null once the user has cancelled it.
        if (otpDialog == null) {
            return;
        }
        // Looks the field up again on the current dialog so the code goes into the dialog on
        // screen.
        otpEditText = otpDialog.findViewById(R.id.et_otp);
        otpEditText.setText(otp);
        loginWithOTP();
        llResend.setVisibility(View.GONE);
    }

    /**
     * A retriever timeout has no effect; the user can still type the code or resend.
     */
    @Override
    public void onOtpTimeout() {

    }

    /**
     * Starts Google Play services SMS Retriever. A matching SMS arrives as the broadcast
     * registered in onCreate. Success and failure are both ignored.
     */
    public void startSMSListener() {
        SmsRetrieverClient mClient = SmsRetriever.getClient(this);
        Task<Void> mTask = mClient.startSmsRetriever();
        mTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });
        mTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    /**
     * Returns a device identifier for the verify request and stores it under IMEI_NUMBER.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public String getDeviceIMEI() {
        // Above Android P (API 29 and later), a single space is stored and an empty string is
        // returned, without calling TelephonyManager.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("IMEI_NUMBER", " ");
            editor.commit();
            return "";
        } else {
            String deviceUniqueIdentifier = null;
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                // getImei needs API 26, which is why the method and its callers carry
                // @RequiresApi(O).
                deviceUniqueIdentifier = tm.getImei();
            }
            // A null or empty IMEI falls back to the Android ID, so the stored value comes from
            // whichever source produced one.
            if (null == deviceUniqueIdentifier || 0 == deviceUniqueIdentifier.length()) {
                deviceUniqueIdentifier = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("IMEI_NUMBER", deviceUniqueIdentifier);
            editor.commit();
            return deviceUniqueIdentifier;
        }
    }
}
