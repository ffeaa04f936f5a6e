/*
 * Lets the user send a status with a short message: a spinner picks the status, the text box gives
 * the message, and the send button joins them as "status:message". onCreate loads the IMEI, phone
 * number, stored coordinates and FCM flags from the shared preferences, then binds the views in
 * intialize_ID. onClick runs the send once the GPS and location checks pass and always fires a
 * trigger signal first. With a network, signal_Send builds the signal web call and
 * getSignalResponse reports the reply in a toast. Without a network, the signal is stored in the
 * local database, or handed to the session's SMS callback when the "sms" preference is "1".
 */
package com.torlaVik.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.torlaVik.R;
import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.Util.Session;
import com.torlaVik.Util.Utility;
import com.torlaVik.database.DatabaseHelper;
import com.torlaVik.interfaces.OnSipDialogShowService;
import com.torlaVik.model.AllSignalModel;
import com.torlaVik.model.SignalBeans;
import com.torlaVik.networking.TriggerSignal;
import com.torlaVik.networking.WebRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself with its Session as the SIP dialog listener, and handles both view clicks and
 * root-layout touches itself.
 */
public class MessageActivity extends OrbisActivity implements OnSipDialogShowService, View.OnClickListener, View.OnTouchListener {
    TextView tvTitle;
    RelativeLayout rootLayout;
    private Session mSession;
    private DatabaseHelper databaseHelper;
    WebRequest webRequest;
    String currentTime, currentDate, timestamp;
    Call<SignalBeans> signalCall;
    SignalBeans signalResponse;
    String imei, phoneNumber, messageId, messageType, recipientNumber = "07700900123";
    /**
     * messageHash holds the md5 of the comma-joined "PRT," record, computed only on the two
     * offline paths in onClick.
     */
    String latitude, longitude, postType, statusMessage, messageHash = "", interval;
    /**
     * Both FCM values default to "", which is not "0", so a missing preference still allows the
     * web call and the SMS hand-off.
     */
    String fcmSignalStatus = "", fcmSignalMessage = "", appVersion;
    TextView tvMessage, txtCurrentStatus;
    Spinner spStatus;
    Button ivSendMessage;
    ImageView ivBack;
    EditText etMessage;
    TelephonyManager telephonyManager;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message__screen);
        webRequest = WebRequest.getSingleton(MessageActivity.this);
        Utility.status_bar_color_change(MessageActivity.this);
        mSession = new Session(this);
        mSession.setOnSipDialogShowService(this);
        currentDate = get_current_date();
        currentTime = get_current_time();
        telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Date and time strings are joined with no separator; the same pattern later forms the
        // send stamp and messageId.
        timestamp = currentDate + currentTime;

        // Without READ_PHONE_STATE, onCreate stops here: no preferences are loaded, no database
        // helper is made and no views are bound, so the screen's buttons have no listeners.
        if (ContextCompat.checkSelfPermission(MessageActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        imei = preferences.getString("IMEI_NUMBER", "");
        phoneNumber = preferences.getString("number", "");
        // messageId is fixed at creation time and is only refilled in onClick when it equals "".
        messageId = currentDate + currentTime;
        fcmSignalStatus = preferences.getString("FCMSignalStatus", "");
        fcmSignalMessage = preferences.getString("FCMSignalmessage", "");
        appVersion = "v1.2.1";

        databaseHelper = new DatabaseHelper(MessageActivity.this);
        try {
            // A latitude or longitude not yet set, or of "0.0", counts as no fix and is replaced by
            // the last stored coordinates. Any exception here is caught so that intialize_ID still
            // runs.
            if (latitude == null || latitude.equalsIgnoreCase("0.0")) {
                latitude = preferences.getString("currentLATTITUDE", "");
            }
            if (longitude == null || longitude.equalsIgnoreCase("0.0")) {
                longitude = preferences.getString("currentLONGITUDE", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        intialize_ID();
    }

    private void intialize_ID() {
        rootLayout = findViewById(R.id.rl);
        tvTitle = findViewById(R.id.tv_Title);
        Utility.text_font_helvetica(MessageActivity.this, tvTitle);
        tvMessage = findViewById(R.id.tv_message);
        txtCurrentStatus = findViewById(R.id.txtCurrentStatus);
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        spStatus = findViewById(R.id.sp_status);
        ivSendMessage = findViewById(R.id.iv_send_message);
        ivSendMessage.setOnClickListener(this);
        etMessage = findViewById(R.id.et_message);
        rootLayout.setOnTouchListener(this);
        // The spinner lists the status array resource, and the default "Arrived" is found by its
        // text, so it stays correct if the array order changes.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_current_status, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStatus.setAdapter(adapter);
        int spinnerPosition = adapter.getPosition("Arrived");
        spStatus.setSelection(spinnerPosition);
        showLog(String.valueOf(spStatus.getSelectedItem()));
        // Touching send vibrates for 50 ms; returning false leaves the touch unconsumed, so the
        // click still reaches onClick.
        ivSendMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only two views are handled: back, and send.
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_send_message:
                // GPS must be on before location access is checked; a failure at either step opens
                // the matching prompt and nothing is sent.
                boolean gps = Utility.checkGpsStatus(MessageActivity.this);
                if (gps) {
                    boolean isLocationEnable = isLocationEnable();
                    if (isLocationEnable) {
                        // Only an exactly empty box is rejected; a message of spaces passes.
                        if (etMessage.getText().toString().equalsIgnoreCase("")) {
                            showToast("Please enter message");
                            etMessage.requestFocus();
                            showLog(etMessage.getText().toString());
                        } else {
                            // Commas are removed because the status text is one field of the
                            // comma-separated "PRT," record. Example: status "Arrived" and text
                            // "at gate, north" give "Arrived:at gate north".
                            String msgWithOutComma = etMessage.getText().toString().replace(",", "");
                            statusMessage = spStatus.getSelectedItem() + ":" + msgWithOutComma;
                            // commit() writes the chosen status and the "Message" trigger source
                            // synchronously, before the trigger signal is sent.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("messageStatus", String.valueOf(spStatus.getSelectedItem()));
                            editor.putString("Triggerfrom","Message");
                            editor.commit();
                            // The trigger signal goes out on every valid send, whether or not a
                            // network is available.
                            TriggerSignal.sendTriggerSignal(MessageActivity.this, statusMessage, "");
                            currentDate = get_current_date();
                            currentTime = get_current_time();
                            // Three outcomes follow: a web call when online; otherwise a local
                            // database row, or an SMS hand-off when "sms" is "1".
                            if (isNetworkAvailable()) {
                                interval = "";
                                appVersion="";
                                messageType = "STA";
                                postType = "GPS";
                                // Android O and later gets an immediate notification; older
                                // versions get one scheduled with a 500 delay.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    notification("Status & message sent to ARC");
                                } else {
                                    scheduleNotification(getNotification(MessageActivity.this, "Status & message sent to ARC"), 500);
                                }
                                msgWithOutComma = etMessage.getText().toString().replace(",", "");
                                statusMessage = spStatus.getSelectedItem() + ":" + msgWithOutComma;
                                if (messageId == "") {
                                    messageId = currentDate + currentTime;
                                }
                                // An FCM status of "0" suppresses only the web call; the spinner
                                // and text box are still reset below.
                                if (!fcmSignalStatus.equalsIgnoreCase("0")) {
                                    appVersion = "v1.2.1";
                                    // The same date-time stamp is passed as both the system date
                                    // and the post date-time.
                                    signal_Send(currentDate+currentTime, imei, phoneNumber, messageType, latitude, longitude, currentDate+currentTime, postType, statusMessage, interval,appVersion);
                                }
                                // Resetting to position 0 and clearing the text makes the form
                                // ready for the next message.
                                spStatus.setSelection(0);
                                etMessage.setText("");
                            } else {
                                String sendMsgornot = preferences.getString("sms", "");
                                // Any value other than "1", including a missing preference, takes
                                // the local-storage path.
                                if (!sendMsgornot.equalsIgnoreCase("1")) {
                                    // No network and SMS disabled: store the signal locally
                                    currentDate = get_current_date();
                                    currentTime = get_current_time();
                                    messageType = "STA";
                                    postType = "GPS";
                                    interval = "";
                                    msgWithOutComma = etMessage.getText().toString().replace(",", "");
                                    statusMessage = spStatus.getSelectedItem() + ":" + msgWithOutComma;
                                    // The hash covers the fields in record order: stamp, IMEI,
                                    // number, type, latitude, longitude, stamp, post type, status,
                                    // interval and app version.
                                    messageHash = md5("PRT," + currentDate+currentTime + "," + imei + "," + phoneNumber + "," + messageType + "," + latitude + "," + longitude + "," + currentDate+currentTime + "," + postType + "," + statusMessage + "," + interval+","+appVersion);
                                    currentDate = get_current_date();
                                    currentTime = get_current_time();
                                    if (messageId == "") {
                                        messageId = currentDate + currentTime;
                                    }
                                    appVersion = "v1.2.1";
                                    spStatus.setSelection(0);
                                    etMessage.setText("");
                                    // The stored row carries the app version in its speed field,
                                    // and gets separate date and time values from getCurrentDate
                                    // and getCurrentTimeDB rather than the joined stamp.
                                    AllSignalModel allSignalModel = new AllSignalModel();
                                    allSignalModel.setSpeed(appVersion);
                                    allSignalModel.setImei(imei);
                                    allSignalModel.setInterval(interval);
                                    allSignalModel.setStatusType(statusMessage);
                                    allSignalModel.setPostType(postType);
                                    allSignalModel.setPostDateTime(currentDate+currentTime);
                                    allSignalModel.setCurrentLng(longitude);
                                    allSignalModel.setCurrentLat(latitude);
                                    allSignalModel.setMessageType(messageType);
                                    allSignalModel.setNumber(phoneNumber);
                                    allSignalModel.setDate(getCurrentDate());
                                    allSignalModel.setTime(getCurrentTimeDB());
                                    databaseHelper.createProductTable(allSignalModel);
                                } else {
                                    messageType = "STA";
                                    currentDate = get_current_date();
                                    currentTime = get_current_time();
                                    messageType = "STA";
                                    postType = "GPS";
                                    interval = "";
                                    msgWithOutComma = etMessage.getText().toString().replace(",", "");
                                    statusMessage = spStatus.getSelectedItem() + ":" + msgWithOutComma;

                                    messageHash = md5("PRT," + currentDate+currentTime + "," + imei + "," + phoneNumber + "," + messageType + "," + latitude + "," + longitude + "," + currentDate+currentTime + "," + postType + "," + statusMessage + "," + interval+","+appVersion);
                                    currentDate = get_current_date();
                                    currentTime = get_current_time();
                                    if (messageId == "") {
                                        messageId = currentDate + currentTime;
                                    }
                                    appVersion = "v1.2.1";
                                    spStatus.setSelection(0);
                                    etMessage.setText("");
                                    // The SMS text is the hashed record with the hash appended as
                                    // the last field. Since interval is empty, it looks like
                                    // "PRT,<stamp>,<imei>,<number>,STA,<lat>,<lng>,<stamp>,GPS,Arrived:msg,,v1.2.1,<hash>".
                                    String smsText = "PRT," + currentDate+currentTime + "," + imei + "," + phoneNumber + ",STA," + latitude + "," + longitude + "," + currentDate+currentTime + "," + postType + "," + statusMessage + "," + interval+","+appVersion+"," + messageHash;
                                    if (!fcmSignalStatus.equalsIgnoreCase("0")) {
                                        recipientNumber = "07700900456";
                                        // The record and the status text are placed in
                                        // DashboardActivity's static fields before the hand-off
                                        // below.
                                        DashboardActivity.sMessageType = smsText;
                                        DashboardActivity.messageStatus = statusMessage;
                                        sendSMS("07700900123", smsText);
                                    }
                                }
                            }
                        }
                    } else {
                        checkLocationEnable(MessageActivity.this);
                    }
                } else {
                    gpsCheck(MessageActivity.this);
                }
                break;
        }
    }

    /**
     * Creates a new Session and asks its SMS callback to handle the fixed type "STA".
     */
    private void sendSMS(String no, String msg) {
        Session session = new Session(MessageActivity.this);
        session.getSmsCallBack("STA");
    }

    // Picks the coordinates and status text to send depending on the GPS position mode and any pending event status
    private void signal_Send(String systemdate, String imeiNumber, String phoneNumber, String messageType, String latitude, String longitude, String postDateTime, String postType, String statusMessage, String intervalValue,String appVersion) {
        // Preferences are reloaded so that the latest coordinates and IMEI are used, rather than
        // the values captured in onCreate.
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE);
        // A GPS position mode of "1" skips the fix checks and goes straight to the last branch,
        // which sends the stored coordinates and statusMessage.
        if (DashboardActivity.gpsPosition.isEmpty() || !DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
            // "currentLATTITUDE" must hold a parseable number; a missing value counts as 0.0.
            double lat = Double.valueOf(preferences.getString("currentLATTITUDE", "0"));
            boolean isGpsEnabled = Utility.checkGpsStatus(this);
            // A stored latitude other than 0.0 with GPS on counts as a fix. A pending
            // DashboardActivity.eventStatus replaces the typed status text in the request.
            if (lat != 0.0d && isGpsEnabled) {
                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    if (DashboardActivity.gpsPosition.isEmpty() || !DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                        // The latitude, longitude and IMEI parameters are not used here: the
                        // coordinates and IMEI are read again from the preferences.
                        signalCall = webRequest.apiInterface.signal(systemdate, preferences.getString("IMEI_NUMBER", ""), phoneNumber, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), postDateTime, postType, statusMessage, intervalValue, appVersion);
                        getSignalResponse(signalCall);
                    } else {
                        signalCall = webRequest.apiInterface.signal(systemdate, preferences.getString("IMEI_NUMBER", ""), phoneNumber, messageType, "", "", postDateTime, postType, statusMessage, intervalValue, appVersion);
                        getSignalResponse(signalCall);
                    }
                } else {
                    signalCall = webRequest.apiInterface.signal(systemdate, preferences.getString("IMEI_NUMBER", ""), phoneNumber, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), postDateTime, postType, DashboardActivity.eventStatus, intervalValue, appVersion);
                    getSignalResponse(signalCall);
                }
            } else {
                // Without a fix, the request still sends the stored coordinates; the only choice
                // is between statusMessage and a pending eventStatus.
                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    signalCall = webRequest.apiInterface.signal(systemdate, preferences.getString("IMEI_NUMBER", ""), phoneNumber, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), postDateTime, postType, statusMessage, intervalValue, appVersion);
                    getSignalResponse(signalCall);
                } else {
                    signalCall = webRequest.apiInterface.signal(systemdate, preferences.getString("IMEI_NUMBER", ""), phoneNumber, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), postDateTime, postType, DashboardActivity.eventStatus, intervalValue, appVersion);
                    getSignalResponse(signalCall);
                }
            }
        } else {
            signalCall = webRequest.apiInterface.signal(systemdate, preferences.getString("IMEI_NUMBER", ""), phoneNumber, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), postDateTime, postType, statusMessage, intervalValue, appVersion);
            getSignalResponse(signalCall);
        }
    }

    /**
     * Runs the call asynchronously, and Retrofit delivers the callback on the Android main thread,
     * so the toasts can be shown directly.
     */
    private void getSignalResponse(Call<SignalBeans> signalCall) {
        signalCall.enqueue(new Callback<SignalBeans>() {
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                // A non-2xx reply shows no toast at all; only a body status of "1" counts as sent.
                if (response.isSuccessful()) {
                    signalResponse = response.body();
                    if (response.body().getStatus().equalsIgnoreCase("1")) {
                        showToast("message sent");
                    } else {
                        showToast("Message Sending Failed");
                    }
                }
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                // A network failure is only logged, so the user sees neither toast.
                t.printStackTrace();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Both checks run again on every resume, including a return from the system settings these
     * prompts open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        gpsCheck(MessageActivity.this);
        checkLocationEnable(MessageActivity.this);
    }


    /**
     * Touching the root layout hides the soft keyboard for that view's window, and returning true
     * consumes the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        return true;
    }

    /**
     * When the app is in the background, the SIP dialog is handled through
     * handleSipDialogInBackground and the "SIPDIALOG" preference is set to "1"; otherwise the
     * dialog is shown at once.
     */
    @Override
    public void showDialogView() {
        if (isAppIsInBackground(this)) {
            handleSipDialogInBackground("com.orbisalertNew",MessageActivity.this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SIPDIALOG", "1");
            editor.commit();
        } else {
            showDialogForSip(this);
        }
    }


}
