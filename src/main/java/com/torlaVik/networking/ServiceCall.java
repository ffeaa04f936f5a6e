/*
 * Sends a fall-detection signal of type "FDA" and keeps a record when it cannot be delivered.
 * sendSignal stores trigger flags in preferences and fires TriggerSignal.sendTriggerSignal. With a
 * network, and FCMSignalStatus not "0", it goes through sendSignalRequest, which builds the
 * Retrofit call, and getSignalResponse enqueues it; a failed call is written to the database
 * through DatabaseHelper. Offline, the "sms" preference chooses between storing a database row and
 * building a hashed "PRT" text for the SMS path through Session. sendSignal fills the static
 * fields, so it must run before the other methods or the callback read them.
 */
package com.torlaVik.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.torlaVik.OrbisRedAlert;
import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.Util.Session;
import com.torlaVik.activity.DashboardActivity;
import com.torlaVik.database.DatabaseHelper;
import com.torlaVik.model.AllSignalModel;
import com.torlaVik.model.SignalBeans;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceCall {
    static String imei;
    static String postType;
    /**
     * Starts empty and this class never assigns it, so it is sent empty unless
     * DashboardActivity.eventStatus overrides it.
     */
    static String statusType = "";
    static WebRequest webRequest;

    static String dateTime, currentDate, currentTime;

    static String phoneNumber;
    static String messageType;
    static String latitude;
    static String longitude;
    static String signalDateTime;

    /**
     * Reporting interval read from preferences in sendSignal; the network call, the SMS text and
     * the failure callback all reuse it.
     */
    static String interval = "";
    private static SharedPreferences preferences;
    static TelephonyManager telephonyManager;
    static  String appVersion = "v1.2.1";
    static SignalBeans signalResponse;
    static Call<SignalBeans> signalCall;
    public static Context sContext;
    static String fdaMessage = "";
    static String redAlertSmsNumber = "";
    static String fcmSignalStatus = "";
    static String fcmSignalMessage = "";
    /**
     * Created in sendSignal; the failure callback writes through it, so sendSignal must have run
     * first.
     */
    private static DatabaseHelper databaseHelper;
    /**
     * MD5 of messageBody, appended as the last field of fdaMessage.
     */
    static String messageHash = "";
    static String messageBody = "";
    public static BroadcastReceiver broadcastReceiver;

    /**
     * Location and IMEI come from preferences at call time, so the longitude and latitude
     * parameters are not used. A non-empty DashboardActivity.eventStatus replaces the statusType
     * argument. A gpsPosition of "1" sends empty location strings and, unlike PwonSignal, leaves
     * gpsPosition set.
     */
    static void sendSignalRequest(String dateTime, String imei, String phoneNumber, String messageType, String longitude, String latitude,
                                  String signalDateTime, String postType, String statusType, String interval, String appVersion) {

        if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
            if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                signalCall = WebRequest.apiInterface.signal(dateTime, preferences.getString("IMEI_NUMBER", ""), phoneNumber, messageType, "", "", signalDateTime, postType, statusType, interval, appVersion);
            } else {
                signalCall = WebRequest.apiInterface.signal(dateTime, preferences.getString("IMEI_NUMBER", ""), phoneNumber, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), signalDateTime, postType, statusType, interval, appVersion);
            }
        } else {
            if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                signalCall = WebRequest.apiInterface.signal(dateTime, preferences.getString("IMEI_NUMBER", ""), phoneNumber, messageType, "", "", signalDateTime, postType, DashboardActivity.eventStatus, interval, appVersion);
            } else {
                signalCall = WebRequest.apiInterface.signal(dateTime, preferences.getString("IMEI_NUMBER", ""), phoneNumber, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), signalDateTime, postType, DashboardActivity.eventStatus, interval, appVersion);
            }
        }
        getSignalResponse(signalCall);
    }

    /**
     * Display date for the stored row, with the month as a locale-dependent abbreviation, so its
     * form differs from the six-digit get_current_date value.
     */
    public static String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yy");
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    /**
     * Uses 12-hour time with an AM/PM marker for the stored row, so 14:07:09 becomes "02:07:09
     * PM"; the network and SMS use the 24-hour get_current_time instead.
     */
    public static String getCurrentTimeDB() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss aa");
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    /**
     * A successful reply is stored without its status being checked, and no preference is written.
     * On failure, the database row is built from the static fields the last sendSignal call
     * filled, not from the failed call's arguments, using the same status and blank-location rules
     * as the offline branch of sendSignal.
     */
    private static void getSignalResponse(Call<SignalBeans> signalCall) {
        signalCall.enqueue(new Callback<SignalBeans>() {
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {

                if (response.isSuccessful()) {
                    signalResponse = response.body();
                }
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
                // Not delivered: the signal is queued as an offline one is.
                AllSignalModel allSignalModel = new AllSignalModel();
                allSignalModel.setSpeed(appVersion);
                allSignalModel.setImei(imei);
                allSignalModel.setInterval(interval);
                allSignalModel.setStatusType(DashboardActivity.eventStatus.equalsIgnoreCase("") ? statusType : DashboardActivity.eventStatus);
                allSignalModel.setPostType(postType);
                allSignalModel.setPostDateTime(currentDate + currentTime);
                allSignalModel.setCurrentLng(DashboardActivity.gpsPosition.equalsIgnoreCase("1") ? " " : longitude);
                allSignalModel.setCurrentLat(DashboardActivity.gpsPosition.equalsIgnoreCase("1") ? " " : latitude);
                allSignalModel.setMessageType(messageType);
                allSignalModel.setNumber(phoneNumber);
                allSignalModel.setDate(getCurrentDate());
                allSignalModel.setTime(getCurrentTimeDB());
                databaseHelper.createProductTable(allSignalModel);
                new DashboardActivity().changeOfflineUi();
            }
        });
    }

    public static String get_current_date() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("ddMMyy");
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    public static String get_current_time() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HHmmss");
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    /**
     * Counts only the active network and accepts any transport, whereas PwonSignal's check also
     * requires cellular or Wi-Fi on API 23 and later.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The number and text parameters are not used; a new Session over the context is only asked
     * for its SMS callback with "FDA".
     */
    public static void sendSMS(String redSmsNumber, String messageText, Context context) {
        Session session = new Session(context);
        session.getSmsCallBack("FDA");
    }

    /**
     * The context must give access to the app's preferences and system services; the database
     * helper uses the application context instead.
     */
    public static void sendSignal(Context context) {
        databaseHelper = new DatabaseHelper(OrbisRedAlert.getAppContext());

        webRequest = WebRequest.getSingleton(context);
        preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);

        try {
            currentDate = get_current_date();
            currentTime = get_current_time();
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            currentDate = get_current_date();
            currentTime = get_current_time();

            dateTime = currentDate + currentTime;
            imei = preferences.getString("IMEI_NUMBER", "");
            phoneNumber = preferences.getString("number", "");
            latitude = preferences.getString("currentLATTITUDE", "");
            longitude = preferences.getString("currentLONGITUDE", "");
            messageType = "FDA";

            signalDateTime = currentDate + currentTime;
            interval = preferences.getString("interval", "");

            fcmSignalStatus = preferences.getString("FCMSignalStatus", "");
            fcmSignalMessage = preferences.getString("FCMSignalmessage", "");
            redAlertSmsNumber = preferences.getString("redalertsmsnumber", "");

            // An empty stored red-alert number falls back to a fixed number.
            if(redAlertSmsNumber.equalsIgnoreCase("")){
                redAlertSmsNumber = "07700900000";
            }

            String timeStampString = String.valueOf(System.currentTimeMillis());
            // commit writes synchronously, so Triggerfrom "FallDetect", FallDetectTrigger "1" and
            // the millisecond LastUpdatedTime are already stored when sendTriggerSignal reads them
            // on the next line. A successful trigger reply later removes FallDetectTrigger.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("Triggerfrom", "FallDetect");
            editor.putString("FallDetectTrigger", "1");
            editor.putString("LastUpdatedTime", timeStampString);
            editor.commit();

            // Empty strings clear TriggerSignal's stored status and sub type, so the trigger goes
            // out with both empty. It is fired before the FDA signal, whatever the network state.
            TriggerSignal.sendTriggerSignal(context, "" , "");

            if (isNetworkAvailable(context)) {
                dateTime = currentDate + currentTime;
                currentDate = get_current_date();
                currentTime = get_current_time();

                if (signalDateTime == "") {
                    signalDateTime = currentDate + currentTime;
                }


                postType = "GPS";
                appVersion = "v1.2.1";

                // A status of "0" skips the network send entirely; the trigger above has already
                // been fired.
                if (fcmSignalStatus.equalsIgnoreCase("0")) {

                } else {
                    // The message type is the literal "FDA", and the fresh timestamp fills both
                    // date-time arguments.
                    sendSignalRequest(currentDate + currentTime, imei, phoneNumber, "FDA", longitude, latitude, currentDate + currentTime, postType, statusType, interval, appVersion);
                }
            } else {
                String sms_status = preferences.getString("sms", "");
                // Any value other than "1", including an empty or missing preference, stores the
                // signal in the database instead of preparing an SMS.
                if(!sms_status.equalsIgnoreCase("1")) {
                    currentDate = get_current_date();
                    currentTime = get_current_time();
                    if (signalDateTime == "") {
                        signalDateTime = currentDate + currentTime;
                    }

                    postType = "GPS";
                    appVersion = "v1.2.1";

                    messageBody = "PRT," + dateTime + "," + imei + "," + phoneNumber + "," + messageType + "," + longitude + "," + latitude + "," + signalDateTime + "," + postType + "," + statusType + "," + interval + "," + appVersion;
                    messageHash = md5(messageBody);
                    AllSignalModel allSignalModel = new AllSignalModel();
                    allSignalModel.setSpeed(appVersion);
                    allSignalModel.setImei(imei);
                    allSignalModel.setInterval(interval);
                    String eventStatus;
                    if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                        eventStatus = statusType;
                    } else {
                        eventStatus = DashboardActivity.eventStatus;
                    }
                    allSignalModel.setStatusType(eventStatus);
                    allSignalModel.setPostType(postType);
                    allSignalModel.setPostDateTime(currentDate + currentTime);
                    // A gpsPosition of "1" stores single-space coordinates instead of the saved
                    // ones.
                    if (DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                        allSignalModel.setCurrentLng(" ");
                        allSignalModel.setCurrentLat(" ");
                    } else {
                        allSignalModel.setCurrentLng(longitude);
                        allSignalModel.setCurrentLat(latitude);
                    }
                    allSignalModel.setMessageType(messageType);
                    allSignalModel.setNumber(phoneNumber);
                    allSignalModel.setDate(getCurrentDate());
                    allSignalModel.setTime(getCurrentTimeDB());

                    databaseHelper.createProductTable(allSignalModel);
                    DashboardActivity dashboardActivity = new DashboardActivity();
                    dashboardActivity.changeOfflineUi();
                } else {
                    currentDate = get_current_date();
                    currentTime = get_current_time();
                    if (signalDateTime == "") {
                        signalDateTime = currentDate + currentTime;
                    }

                    postType = "GPS";
                    appVersion = "v1.2.1";

                    // Builds twelve comma-separated fields, with longitude before latitude and the
                    // dateTime taken at the start of sendSignal; the MD5 of this text becomes the
                    // hash field of fdaMessage.
                    messageBody = "PRT," + dateTime + "," + imei + "," + phoneNumber + "," + messageType + "," + longitude + "," + latitude + "," + signalDateTime + "," + postType + "," + statusType + "," + interval + "," + appVersion;
                    messageHash = md5(messageBody);

                    // Both layouts have 13 fields: the twelve of the hashed text, with the fresh
                    // timestamp in both date-time positions, plus the hash. A gpsPosition of "1"
                    // leaves the location fields blank.
                    if (DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                        fdaMessage = "PRT," + currentDate + currentTime + "," + imei + "," + phoneNumber + ",FDA, , ," + currentDate + currentTime + "," + postType + "," + statusType + "," + interval + "," + appVersion + "," + messageHash;
                    } else {
                        fdaMessage = "PRT," + currentDate + currentTime + "," + imei + "," + phoneNumber + ",FDA," + longitude + "," + latitude + "," + currentDate + currentTime + "," + postType + "," + statusType + "," + interval + "," + appVersion + "," + messageHash;

                    }

                    Log.e("FDAmessage",fdaMessage);

                    // sendSMS passes only "FDA" to Session, so the composed text is published
                    // here, before that call.
                    DashboardActivity.sMessageType = fdaMessage;
                    // With "0", a dialog reports the restriction instead of sending. showBuilder
                    // needs a context that can show a dialog, and an exception it throws ends in
                    // the catch below.
                    if (fcmSignalStatus.equalsIgnoreCase("0")) {
                        showBuilder(context, "Request Failed","Your data requests are restricted. Please contact Kestrel");
                    } else {
                        ServiceCall.sendSMS("07700900000", fdaMessage, context);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows a titled dialog whose only button, OK, dismisses it; the context must be one that can
     * host a dialog window.
     */
    public static void showBuilder(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
