/*
 * Reports trigger events to the server's getSignal endpoint with the stored reference id and phone
 * number. Each sendTriggerSignal call reloads the number, reference id, flags and message type
 * from preferences into static fields and merges in its status and sub type arguments. With a
 * network, it passes everything to signalCall, which creates the Retrofit call and enqueues it
 * through getSignalResponse. ServiceCall calls it right after writing Triggerfrom,
 * FallDetectTrigger and LastUpdatedTime.
 */
package com.torlaVik.networking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.telephony.TelephonyManager;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.model.TriggerSignalBeans;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Builds a "Trigger" signal from the stored trigger state and, when online, sends it through
 * signalCall. A successful reply clears the FallDetectTrigger flag that ServiceCall sets.
 */
public class TriggerSignal {

    static TriggerSignalBeans triggerSignalResponse;
    static Call<TriggerSignalBeans> triggerSignalCall;
    static String imei;
    static String postType;
    /**
     * Has no initial value, so it is null until a call passes a non-null statusText; subType
     * behaves the same way.
     */
    static String statusType;
    static WebRequest webRequest;
    static String refId;
    static String dateTime;
    static String currentDate;
    static String currentTime;
    static String phoneNumber;
    static String messageType;
    static String latitude;
    static String longitude;
    static String signalDateTime;
    static String subType;
    static TelephonyManager telephonyManager;
    static SharedPreferences preferences;
    static String appVersion;
    static String fcmSignalStatus = "";
    static String fcmSignalMessage = "";
    /**
     * triggerFrom, fallDetectTrigger and lastUpdatedTime are read from preferences on every call,
     * but none of them is passed to the server call.
     */
    static String triggerFrom;
    static String fallDetectTrigger = "";
    static Intent intent = new Intent();

    static String lastUpdatedTime;
    static String msgType = "";
    static String messageText = "";
    boolean isPending = false;

    /**
     * Only a successful reply with status "1" removes FallDetectTrigger. apply writes the removal
     * to disk asynchronously. Other statuses and failures leave the flag set.
     */
    public static void getSignalResponse(Call<TriggerSignalBeans> triggerSignalCall) {
        triggerSignalCall.enqueue(new Callback<TriggerSignalBeans>() {
            @Override
            public void onResponse(Call<TriggerSignalBeans> call, Response<TriggerSignalBeans> response) {
                if (response.isSuccessful()) {
                    triggerSignalResponse = response.body();
                    String status = response.body().getStatus();

                    if (status.equalsIgnoreCase("1")) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove("FallDetectTrigger");
                        editor.apply();
                    }
                }
            }

            @Override
            public void onFailure(Call<TriggerSignalBeans> call, Throwable t) {
                t.printStackTrace();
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
     * True when the active network is connected, on any transport.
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
     * A null statusText or subTypeText keeps the status or sub type from the previous call, since both
     * are static. An empty string clears them.
     */
    public static void sendTriggerSignal(Context context, String statusText, String subTypeText) {

        // permitAll drops StrictMode checks for the calling thread, and the policy stays after
        // this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        webRequest = WebRequest.getSingleton(context);
        preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);


        // Forms a timestamp from six date digits and six 24-hour time digits, so a time of 2:07:09
        // PM ends in "140709"; it is taken again just before sending.
        currentDate = get_current_date();
        currentTime = get_current_time();
        dateTime = currentDate + currentTime;
        postType = "GPS";


        if (subTypeText != null) {
            subType = subTypeText;
        }
        appVersion = "v1.2.1";

        try {
            // The IMEI is set to an empty string on every call, so the trigger never carries one.
            imei = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reread on each call; signalCall sends this static value rather than its reference
        // parameter, and sendTriggerSignal passes the same value.
        refId = preferences.getString("REF_ID", "");
        if (statusText != null) {
            statusType = statusText;
        }
        phoneNumber = preferences.getString("number", "");
        messageType = "Trigger";

        signalDateTime = currentDate + currentTime;
        fcmSignalStatus = preferences.getString("FCMSignalStatus", "");
        fcmSignalMessage = preferences.getString("FCMSignalmessage", "");

        triggerFrom = preferences.getString("Triggerfrom", "");
        fallDetectTrigger = preferences.getString("FallDetectTrigger", "");
        lastUpdatedTime = preferences.getString("LastUpdatedTime", "");
        msgType = preferences.getString("msgtype", "");

        try {
            if (isNetworkAvailable(context)) {
                currentDate = get_current_date();
                currentTime = get_current_time();
                dateTime = currentDate + currentTime;

                appVersion = "v1.2.1";

                // A non-empty stored msgtype replaces the default "Trigger" type.
                if (!msgType.isEmpty()) {
                    messageType = msgType;
                }

                if (signalDateTime.equalsIgnoreCase("")) {
                    signalDateTime = currentDate + currentTime;
                }
                // Longitude precedes latitude, matching signalCall's parameter order, and both are
                // read fresh from preferences. FCMSignalStatus is forwarded as the last field
                // rather than used to suppress the send, as the other two signal classes do.
                signalCall(refId, dateTime, imei, phoneNumber, messageType, preferences.getString("currentLONGITUDE", ""), preferences.getString("currentLATTITUDE", ""), signalDateTime, postType, statusType, subType, appVersion, fcmSignalStatus);
            } else {
                currentDate = get_current_date();
                currentTime = get_current_time();
                dateTime = currentDate + currentTime;


                appVersion = "v1.2.1";

                if (!msgType.isEmpty()) {
                    messageType = msgType;
                }

                if (signalDateTime.equalsIgnoreCase("")) {
                    signalDateTime = currentDate + currentTime;
                }

                // The offline message is built here but not sent
                String messageHash = md5("PRT," + dateTime + "," + imei + "," + phoneNumber + "," + messageType + "," + longitude + "," + latitude + "," + currentDate + currentTime + "," + postType + "," + statusType + "," + subType + "," + appVersion);

                String smsMessage = "PRT," + currentDate + currentTime + "," + imei + "," + phoneNumber + "," + messageType + "," + longitude + "," + latitude + "," + currentDate + currentTime + "," + postType + "," + statusType + "," + subType + "," + appVersion + "," + messageHash;
            }

        } catch (Exception e) {
        }
    }

    public static void signalCall( String reference, String dateTime, String imei, String phoneNumber, String messageType,
                                        String longitude, String latitude, String signalDateTime, String postType, String statusType, String subtype
            , String appVersion, String fcmSignalStatus) {

        // Sends the static refId rather than the reference parameter; all other arguments are
        // passed on in the order received.
        triggerSignalCall = WebRequest.apiInterface.getSignal(refId, dateTime, imei, phoneNumber, messageType, longitude, latitude, signalDateTime, postType, statusType, subtype
                , appVersion, fcmSignalStatus);

        getSignalResponse(triggerSignalCall);
    }
}
