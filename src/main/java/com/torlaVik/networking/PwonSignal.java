/*
 * Sends a "PWON" signal either to the server or, without a network, as an SMS. sendPWONSignal
 * loads the stored IMEI, phone number, last location and status flags from shared preferences into
 * static fields. Online, it calls signal_Send, which builds a Retrofit signal call and hands it to
 * getSignalResponse for an asynchronous enqueue. Offline, it formats a comma-separated "PRT" text
 * and sends it by SMS to a fixed number. Because all state is static, each call overwrites the
 * last, and sendPWONSignal must set preferences before signal_Send or the callback read it.
 */
package com.torlaVik.networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.torlaVik.OrbisRedAlert;
import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.activity.DashboardActivity;
import com.torlaVik.model.SignalBeans;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PwonSignal {
    static SignalBeans signalResponse;
    static Call<SignalBeans> signalCall;
    static String imei;
    static String postType;
    /**
     * Starts empty and no code in this class assigns it, so the status field of both the server
     * call and the SMS is empty unless another class in the package sets it.
     */
    static String statusType = "";
    static WebRequest webRequest;
    static String refId;
    static String dateTime;
    static String currentDate;
    static String currentTime;
    static String phoneNumber;
    static String signalType;
    static String latitude;
    static String longitude;
    static String signalDateTime;
    static String subType;
    static TelephonyManager telephonyManager;
    /**
     * Assigned on each sendPWONSignal call; signal_Send and the response callback read it, so
     * neither can run before sendPWONSignal has run once.
     */
    static SharedPreferences preferences;
    static  String appVersion;
    /**
     * Loaded from the FCMSignalStatus preference; the value "0" stops the signal on both the
     * network and the SMS route, and PwonStatus is then left unchanged.
     */
    static  String fcmSignalStatus = "";
    static  String fcmSignalMessage = "";
    static  String speed = "";
    static  String smsMessage = "";
    static String redAlertSmsNumber = "";
    static String messagePrefix = "PRT";



    /**
     * Enqueues the call, so the request runs asynchronously and sendPWONSignal returns at once.
     * Only a successful HTTP reply whose status equals "1", ignoring case, stores PwonStatus "1",
     * and commit writes it synchronously. Any other status, an HTTP error code or a transport
     * failure leaves PwonStatus untouched.
     */
    private static void getSignalResponse(Call<SignalBeans> signalCall) {
        signalCall.enqueue(new Callback<SignalBeans>() {
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                if (response.isSuccessful()) {
                    signalResponse = response.body();
                    String status = response.body().getStatus();

                    if (status.equalsIgnoreCase("1")) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("PwonStatus", "1");
                        editor.commit();
                    }
                }
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Formats today as day, month and two-digit year, two digits each, giving six digits that
     * precede the time below.
     */
    public static String get_current_date() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("ddMMyy");
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    /**
     * Uses a 24-hour clock with no separators, so 2:07:09 PM becomes "140709"; joined with the
     * date, this forms the 12-digit timestamp used in both the server call and the SMS.
     */
    public static String get_current_time() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HHmmss");
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    /**
     * The context argument is not used; the application context from OrbisRedAlert is queried
     * instead, and a null one counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {

        if (OrbisRedAlert.getAppContext() == null)
            return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) OrbisRedAlert.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Before API 23, any connected network counts. From API 23, only the active network
            // counts, and only when it has cellular or Wi-Fi transport, so an active network of
            // another transport is treated as offline and the signal goes by SMS.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo[] netInfoArray = connectivityManager.getAllNetworkInfo();
                for (NetworkInfo netInfo : netInfoArray) {
                    if (netInfo.isConnected())
                        return true;
                }
            } else {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities nwc = connectivityManager.getNetworkCapabilities(network);
                    if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        return true;
                    else
                        return false;
                }
            }
        }
        return false;
    }

    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so a byte of -1 gives
                // "ff". The loop pads a single digit, such as 10 ("a"), to "0a", giving 32
                // lowercase hex characters in all.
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

    public static  void sendPWONSignal(final Context context, String signalTypes) {

        // permitAll lifts StrictMode checks for the calling thread, and the policy stays in place
        // after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        webRequest = WebRequest.getSingleton(context);
        preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        dateTime = currentDate + currentTime;
        postType = "GPS";
        subType = "";
        appVersion = "v1.2.1";

        try {
            imei = preferences.getString("IMEI_NUMBER", "");
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        refId = preferences.getString("REF_ID", "");
        phoneNumber = preferences.getString("number", "");
        latitude = preferences.getString("currentLATTITUDE", "");
        longitude = preferences.getString("currentLONGITUDE", "");
        signalType =  signalTypes;

        signalDateTime = currentDate + currentTime;
        fcmSignalStatus = preferences.getString("FCMSignalStatus", "");
        fcmSignalMessage = preferences.getString("FCMSignalmessage", "");
        redAlertSmsNumber = preferences.getString("redalertsmsnumber", "");

        try {
            if (isNetworkAvailable(context)) {
                signalType = signalTypes;
                currentDate = get_current_date();
                currentTime = get_current_time();
                if (signalDateTime.equalsIgnoreCase("")) {
                    signalDateTime = currentDate + currentTime;
                }
                if (fcmSignalStatus.equalsIgnoreCase("0")) {
                } else {
                    if (signalDateTime == "") {
                        signalDateTime = currentDate + currentTime;
                    }
                    // With no stored number, or the number "0", nothing goes out on the network
                    // route.
                    if (phoneNumber.equalsIgnoreCase("") || phoneNumber.equalsIgnoreCase("0")) {

                    } else {
                        appVersion = "v1.2.1";
                        // The fresh timestamp fills both the date-time and the signal date-time
                        // arguments. The latitude and longitude passed here are not used, since
                        // signal_Send reads them again from preferences.
                        signal_Send(currentDate + currentTime, imei, phoneNumber, signalType, latitude, longitude, currentDate + currentTime, postType, statusType, subType, appVersion);
                    }
                }
            } else {
                currentDate = get_current_date();
                currentTime = get_current_time();
                if (fcmSignalStatus.equalsIgnoreCase("0")) {

                } else {
                    if (signalDateTime.equalsIgnoreCase("")) {
                        signalDateTime = currentDate + currentTime;
                    }
                    signalType = signalTypes;
                    // When gpsPosition is "1", the two location fields are blank but still
                    // present, so the text keeps its 13 comma-separated fields; otherwise latitude
                    // precedes longitude.
                    if (DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {

                        smsMessage = messagePrefix + "," + currentDate + currentTime + "," + imei + "," + phoneNumber + "," + signalType + ", , ," + currentDate + currentTime + "," + postType + "," + statusType + "," + subType + "," + appVersion + "," + speed;
                    } else {
                        smsMessage = messagePrefix + "," + currentDate + currentTime + "," + imei + "," + phoneNumber + "," + signalType + "," + latitude + "," + longitude +
                                "," + currentDate + currentTime + "," + postType + "," + statusType + "," + subType + "," + appVersion + "," + speed;
                    }
                    // No sent or delivery intent is given, so nothing reports whether the SMS
                    // arrived. An exception thrown here is swallowed by the catch below, and
                    // PwonStatus is then not set.
                    SmsManager.getDefault().sendTextMessage("07700900000", null, smsMessage, null, null);
                    // Offline, PwonStatus is set to "1" once the SMS is handed over, the same flag
                    // a successful server reply sets.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("PwonStatus", "1");
                    editor.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void signal_Send(String dateTime, String imei, String phoneNumber, String eventName, String latitude, String longitude,
                             String signalDateTime, String postType, String statusType, String subtype, String appVersion) {
            // A gpsPosition of "1" sends single-space location fields and then clears gpsPosition,
            // so the next signal carries coordinates again unless gpsPosition is set back to "1".
            if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                signalCall = WebRequest.apiInterface.signal(dateTime, preferences.getString("IMEI_NUMBER", ""), phoneNumber, eventName, " ", " ", signalDateTime, postType, statusType, subtype, appVersion);
                DashboardActivity.gpsPosition = "";
            } else {
                // A stored latitude of exactly "0.0" is treated as no fix and also sends blanks,
                // but gpsPosition is left as it was.
                if (preferences.getString("currentLATTITUDE", "").equalsIgnoreCase("0.0")) {
                    signalCall = WebRequest.apiInterface.signal(dateTime, preferences.getString("IMEI_NUMBER", ""), phoneNumber, eventName, " ", " ", signalDateTime, postType, statusType, subtype, appVersion);
                } else {
                    // Coordinates and IMEI are read from preferences at this moment, not taken
                    // from the parameters, so a location saved after sendPWONSignal read its copy
                    // is the one sent.
                    signalCall = WebRequest.apiInterface.signal(dateTime, preferences.getString("IMEI_NUMBER", ""), phoneNumber, eventName, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), signalDateTime, postType, statusType, subtype, appVersion);
                }
            }


        getSignalResponse(signalCall);
    }
}
