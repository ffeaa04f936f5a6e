/*
 * Runs a screen with two features: a fall-detection switch that starts or stops FallDetectService,
 * and a no-movement countdown whose length the user picks on minute and second wheels. Choices
 * live in shared preferences and static fields, so onCreate rebuilds the switches, the sensitivity
 * spinner and a running countdown from them. A user touch on the move switch leads through
 * disablePowerSaver, and possibly onActivityResult, to startTimer, which starts the counter, two
 * services and a one-second tick. At zero the tick calls timeReset, which alerts through
 * showNotification and sendMoveSignal and restarts the counter two seconds later. stopCounter ends
 * the countdown and writes the off state.
 */
package com.torlaVik.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationCompat;

import com.torlaVik.R;
import com.torlaVik.Util.Session;
import com.torlaVik.Util.Utility;
import com.torlaVik.database.DatabaseHelper;
import com.torlaVik.interfaces.OnSipDialogShowService;
import com.torlaVik.model.AllSignalModel;
import com.torlaVik.model.SignalBeans;
import com.torlaVik.networking.FallHandler;
import com.torlaVik.networking.ServiceCall;
import com.torlaVik.networking.TriggerSignal;
import com.torlaVik.networking.WebRequest;
import com.torlaVik.notifications.SecondCounterClass;
import com.torlaVik.services.AmberService;
import com.torlaVik.services.FallDetectService;
import com.torlaVik.services.NoMovementService;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Inherits preferences and the location, network, dialog, time and md5 helpers it calls from
 * OrbisActivity, and implements OnSipDialogShowService so that Session, once onCreate registers
 * this instance, can reach showDialogView.
 */
public class FallMoveDetectActivity extends OrbisActivity implements OnSipDialogShowService {
    /**
     * Set by the fall switch's touch listener when the GPS and location checks pass, and cleared
     * by the change listener before it acts, so only a real touch changes detection and the
     * listener's own setChecked calls do nothing.
     */
    public static boolean isFallDetect;
    /**
     * The same touch marker for the move switch; its change listener clears it before calling
     * stopCounter or disablePowerSaver.
     */
    public static boolean isFallMovement;
    public static String fallDetected = "";
    /**
     * The current countdown, kept static so a later instance of this screen still reaches a
     * counter started by an earlier one; stopCounter sets it to null, and the tick does nothing
     * while it is null.
     */
    public static SecondCounterClass fallCounterClass;
    /**
     * Shared handler that runs the one-second tick and the delayed restart from timeReset; it
     * comes from FallHandler so stopCounter and resetFallHandler can clear every runnable posted
     * on it.
     */
    public static Handler fallHandler;
    /**
     * Picked seconds here and minutes in selectMin, both static so they outlive the screen.
     * onCreate restores them from preferences, startTimer and timeReset read them, and stopCounter
     * sets both to 0.
     */
    public static int selectSec;
    /**
     * Both are parsed in startTimer from the same HH:mm:ss text, so their difference is 0;
     * timeReset reads them again to compute the same second counter argument.
     */
    public static Date dateCurrent;
    public static Date dateDifference;
    public static int selectMin;
    /**
     * Time of the last send as the integer value of currentTime, 0 until the first send. The
     * offline paths of sendMoveSignal send only when the new value is far enough above it; the
     * online path only updates it.
     */
    public static int lastTime;
    /**
     * 1 while fall detection is on and 0 while off. onCreate sets it from preferences, and the
     * switch listener decides on and off from this value rather than from its checked argument.
     */
    public static int flag;
    String statusType = "";
    TextView countView;
    LinearLayout timerLayout;
    private DatabaseHelper databaseHelper;
    TextView timeText;
    String currentDate;
    String postDateTime;
    String postType;
    String interval;
    String speed;
    TelephonyManager telephonyManager;
    String currentTime;
    String dateTime;
    String imeiNumber;
    String phoneNumber;
    SignalBeans signalResponse;
    String md5 = "";
    WebRequest webRequest;
    String allowUser = "";
    String moveCheckedPref;
    String fallDetectedPref;
    String savedMinute = "";
    String savedSecond = "";
    String moveDetectionPref;
    String currentLatitude;
    String currentLongitude;
    SwitchCompat fallDetectSwitch;
    /**
     * Comma-separated signal text with the md5 value of the preceding fields as its last field;
     * sendMoveSignal rebuilds it before each offline send.
     */
    String signalMessage = "";
    String fcmSignalStatus = "", fcmSignalMessage = "";
    String gpslatitude;
    String gpslongitude;
    LoopView minloopView, loopViewsec;
    Boolean isLoopReady;
    Call<SignalBeans> signalCall;
    String fallSensitivity = "";
    Boolean isListReady;
    Spinner fallSensitivityValues;
    /**
     * The wheel listeners change the picked time only while this is null.
     */
    Toast toast;
    Runnable counterRunnable;
    String signalCode;
    String redAlertSmsNumber = "";
    String fallDetectEnabled = "";
    Intent callIntent;
    /**
     * Receiver for the SMS sent result, kept in a field so the next sendSMS and onDestroy can
     * unregister it.
     */
    private BroadcastReceiver broadcastReceiver;
    private Session mSession;
    TextView fallStatusText,moveStatusText,noMoveText;

    Calendar mcurrentTime;
    SimpleDateFormat dateFormat;
    SwitchCompat moveSwitch;
    String currentTimeText;
    String rawMessage = "";
    /**
     * First field of every signal text built here.
     */
    String messagePrefix = "PRT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fall_detect_screen);

        // Takes the shared FallHandler instance first, so a tick posted by an earlier instance of
        // this screen can be cleared below.
        if (fallHandler == null)
            fallHandler = FallHandler.getSubFallInstance();

        // A single space stands for no message status; sendSMS and sendMoveSignal test for exactly
        // this value.
        DashboardActivity.messageStatus = " ";
        Utility.status_bar_color_change(this);
        webRequest = WebRequest.getSingleton(this);
        currentDate = get_current_date();
        currentTime = get_current_time();

        telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        dateTime = currentDate + currentTime;
        imeiNumber = preferences.getString("IMEI_NUMBER", "");
        mSession = new Session(this);
        // Registers this activity so Session can call showDialogView on it.
        Session.setOnSipDialogShowService(this);
        phoneNumber = preferences.getString("number", "");
        signalCode = "FDA";
        databaseHelper = new DatabaseHelper(this);
        fcmSignalStatus = preferences.getString("FCMSignalStatus", "");
        fcmSignalMessage = preferences.getString("FCMSignalmessage", "");

        redAlertSmsNumber = preferences.getString("redalertsmsnumber", "");
        // With no stored SMS number, a fixed fallback number receives the offline alerts.
        if (redAlertSmsNumber.equalsIgnoreCase("")) {
            redAlertSmsNumber = "07700900001";
        }
        savedMinute = preferences.getString("selectedminute", "");
        savedSecond = preferences.getString("selectedsecond", "");
        moveCheckedPref = preferences.getString("moveChecked", "");
        allowUser = preferences.getString("allow_user", "");
        fallDetectedPref = preferences.getString("fallDetected", "");
        fallDetectEnabled = preferences.getString("falldetectenabled", "");
        fallSensitivity = preferences.getString("falldetectedsensitivity", "");

        // When the preference is set, flag takes its integer value, so the stored text has to
        // parse as an int or onCreate throws.
        if(fallDetectEnabled!="")
        {
            flag = Integer.parseInt(fallDetectEnabled);
        }
        // Both preferences default to "", so with nothing saved parseInt("") throws; the catch
        // then keeps selectMin and selectSec at their previous static values, and a failing minute
        // also leaves the second unparsed.
        try {
            if (savedMinute != null) {
                selectMin = Integer.parseInt(savedMinute);
            }
            if (savedSecond != null) {
                selectSec = Integer.parseInt(savedSecond);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        interval = "";
        postDateTime = currentDate + currentTime;
        if (postDateTime == null) {
            postDateTime = currentDate + currentTime;
        }
        postType = "GPS";

        speed = "v1.2.1";

        // Fields in order: prefix, date and time, IMEI, phone number, signal code, longitude,
        // latitude, post time, post type, status, interval and the speed text. signalMessage
        // repeats them and appends the md5 value of this raw text as a thirteenth field.
        rawMessage = messagePrefix + "," + dateTime + "," + imeiNumber + "," + phoneNumber + "," + signalCode + "," + currentLongitude + "," + currentLatitude + "," + postDateTime + "," + postType + ","
                + statusType + "," + interval + "," + speed;
        md5 = md5(rawMessage);
        signalMessage = messagePrefix + "," + dateTime + "," + imeiNumber + "," + phoneNumber + "," + signalCode + "," + currentLongitude + "," + currentLatitude + "," + postDateTime + "," + postType + ","
                + statusType + "," + interval + "," + speed + "," + md5;
        // Read once here; onResume compares this saved copy with "1".
        moveDetectionPref = preferences.getString("MoveDetection", "");
        initializeID();

        try {
            fallCounterClass = SecondCounterClass.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to a plain handler on the main thread if FallHandler gave none.
        if (fallHandler == null)
            fallHandler = new Handler();
        // The tick shows the counter's formatted time each second. At "00:00:00" it removes
        // pending posts and calls timeReset, but the postDelayed at the end runs after that
        // removal, so the tick reschedules itself every time, also after an exception.
        counterRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (fallCounterClass != null) {
                        if (SecondCounterClass.getFFormatedTime() != null) {
                            countView.setText(SecondCounterClass.getFFormatedTime());
                            if (SecondCounterClass.getFFormatedTime().equalsIgnoreCase("00:00:00")) {
                                fallHandler.removeCallbacks(counterRunnable);
                                timeReset();
                                
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fallHandler.postDelayed(counterRunnable, 1000);
            }
        };
        // moveChecked "0" means a countdown was running when the screen was left: the count shows,
        // the pickers hide and the tick restarts at once. Clearing all posts first keeps a tick
        // from an earlier instance from running beside the new one. Any other value resets the
        // saved picks and writes the off state.
        if (moveCheckedPref.equalsIgnoreCase("0")) {
            moveStatusText.setText("ON");
            moveSwitch.setChecked(true);
            noMoveText.setTextColor(getResources().getColor(R.color.white));
            countView.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.INVISIBLE);
            fallHandler.removeCallbacks(counterRunnable);
            fallHandler.removeCallbacksAndMessages(null);
            fallHandler.postDelayed(counterRunnable, 0);

        } else {
            moveStatusText.setText("OFF");
            moveSwitch.setChecked(false);
            noMoveText.setTextColor(getResources().getColor(R.color.light_grey_fall));
            countView.setVisibility(View.INVISIBLE);
            timerLayout.setVisibility(View.VISIBLE);
            // Off state: the picks are zeroed in memory and removed from preferences. putString
            // with null for moveminutes removes that key as well.
            selectMin=0;
            selectSec=0;
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("selectedminute");
            editor.remove("selectedsecond");
            editor.apply();
            SharedPreferences.Editor editor3 = preferences.edit();
            editor3.putString("MoveDetection", "Deactivated");
            editor3.putString("moveChecked", "1");
            editor3.putString("moveminutes", null);
            editor3.commit();
        }
    }

    /**
     * populate views
     */
    private void initializeID() {

        noMoveText = findViewById(R.id.tv_no_move);
        timerLayout = findViewById(R.id.rl_timmer);
        countView = findViewById(R.id.tv_count);
        fallSensitivityValues = findViewById(R.id.sp_fall_status);
        minloopView = findViewById(R.id.fall_minloopView);
        loopViewsec = findViewById(R.id.fall_loopViewsec);

        // Minute wheel items are "0" to "58", 59 entries; the listener stores the index, which
        // equals the number shown.
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < 59; i++) {
            list.add("" + i);
        }
        minloopView.setCenterTextColor(getResources().getColor(R.color.white));
        loopViewsec.setCenterTextColor(getResources().getColor(R.color.white));
        minloopView.setDividerColor(getResources().getColor(R.color.white));
        loopViewsec.setDividerColor(getResources().getColor(R.color.white));

        // set listener
        minloopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // A new wheel position counts only while toast is null.
                if (toast == null) {
                    selectMin = index;
                }
            }
        });
        minloopView.setItems(list);
        minloopView.setInitPosition(0);

        // Second wheel items are "0" to "59", 60 entries, so the index again equals the number
        // shown.
        List<String> list1 = new ArrayList<String>();
        for (int i = 00; i < 60; i++) {
            list1.add("" + i);
        }
        loopViewsec.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (toast == null) {
                    selectSec = index;
                }
            }
        });
        loopViewsec.setItems(list1);
        loopViewsec.setInitPosition(0);

        fallStatusText = findViewById(R.id.tv_fall1);
        fallStatusText.setVisibility(View.VISIBLE);
        timeText = findViewById(R.id.tv_time);
        moveStatusText = findViewById(R.id.tv_mov1);

        moveStatusText.setVisibility(View.VISIBLE);

        moveSwitch = findViewById(R.id.btn_fall_move);
        fallDetectSwitch = findViewById(R.id.btn_fallDetect);

        isListReady = true;
        isLoopReady = true;
        // With a server value present, the spinner shows the stored sensitivity minus one, so "3"
        // selects the third item, and the text has to parse as an int. The user may change it only
        // when allowUser is "1". Without a server value the spinner starts enabled and is greyed
        // below when detection is off.
        if (fallDetectEnabled != "") {
                ArrayAdapter<CharSequence> fallSensitivityAdapter = ArrayAdapter.createFromResource(this, R.array.array_fall_status,
                        R.layout.spinner_item_fall);
                fallSensitivityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                fallSensitivityValues.setAdapter(fallSensitivityAdapter);
                if (!allowUser.equalsIgnoreCase("1")) {
                    fallSensitivityValues.setSelection(Integer.parseInt(fallSensitivity) - 1);
                    fallSensitivityValues.setEnabled(false);
                } else {
                    fallSensitivityValues.setSelection(Integer.parseInt(fallSensitivity) - 1);
                    fallSensitivityValues.setEnabled(true);
                }
        } else {
            ArrayAdapter<CharSequence> fallSensitivityAdapter = ArrayAdapter.createFromResource(this, R.array.array_fall_status,
                    R.layout.spinner_item_fall);
            fallSensitivityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            fallSensitivityValues.setAdapter(fallSensitivityAdapter);
            fallSensitivityValues.setEnabled(true);
        }

        // Without a server value the local fallDetected preference decides, and FallDetectService
        // is restarted or stopped to match. With one, only flag, the label, the switch and the
        // spinner alpha follow the preference, and the service is left as it is.
        if (fallDetectEnabled.equalsIgnoreCase("")) {

            if (fallDetectedPref.equalsIgnoreCase("1")) {
                flag=1;
                fallStatusText.setText("ON");
                fallDetectSwitch.setChecked(true);
                fallSensitivityValues.setEnabled(true);
                fallSensitivityValues.setAlpha(1f);
                // Stopping before starting makes the service begin anew even if it was already
                // running.
                Intent intent = new Intent(this, FallDetectService.class);
                stopService(intent);
                startService(intent);
            } else {
                flag=0;
                fallStatusText.setText("OFF");
                fallDetectSwitch.setChecked(false);
                fallSensitivityValues.setEnabled(false);
                fallSensitivityValues.setAlpha(0.5f);
                Intent intent = new Intent(this, FallDetectService.class);
                stopService(intent);
            }


        } else {
            if (fallDetectedPref.equalsIgnoreCase("1")) {

                flag=1;
                fallStatusText.setText("ON");
                fallDetectSwitch.setChecked(true);
                fallSensitivityValues.setAlpha(1f);
            } else {
                flag=0;
                fallStatusText.setText("OFF");
                fallDetectSwitch.setChecked(false);
                fallSensitivityValues.setAlpha(0.5f);
            }


        }

        // The touch runs before the change. When GPS and location are on, it marks the touch and
        // keeps the switch clickable; otherwise it shows the matching prompt and makes the switch
        // unclickable until a later touch passes both checks. Returning false lets the touch go on
        // to the switch.
        fallDetectSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (Utility.checkGpsStatus(FallMoveDetectActivity.this)) {
                            if (isLocationEnable()) {
                                isFallDetect = true;
                                fallDetectSwitch.setClickable(true);
                                return false;
                            } else {
                                checkLocationEnable(FallMoveDetectActivity.this);
                            }
                }
                        else {
                    gpsCheck(FallMoveDetectActivity.this);
                }

                fallDetectSwitch.setClickable(false);

                return false;
            }
        });

        // With allowUser "0" no change listener is set, so toggling only moves the switch and
        // detection, the preferences and the service stay unchanged.
        if (!allowUser.equalsIgnoreCase("0")) {
            fallDetectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (Utility.checkGpsStatus(FallMoveDetectActivity.this)) {
                        if (isLocationEnable()) {
                            // isFallDetect is cleared before any setChecked call, so a nested
                            // callback raised by setChecked finds it false and returns. flag 1
                            // turns detection off and 0 turns it on; each way saves FallDetection
                            // and fallDetected and stops or restarts FallDetectService.
                            if (isFallDetect) {
                                isFallDetect = false;
                                if (flag==1) {
                                    flag=0;
                                    fallDetectSwitch.setChecked(false);
                                    fallDetected = "Deactivated";
                                    fallSensitivityValues.setAlpha(0.5f);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("FallDetection", "Deactivated");
                                    editor.putString("fallDetected", "0");
                                    editor.commit();
                                    Intent intent = new Intent(FallMoveDetectActivity.this, FallDetectService.class);
                                    stopService(intent);
                                    fallStatusText.setText("OFF");
                                    fallSensitivityValues.getSelectedView().setEnabled(false);
                                    fallSensitivityValues.setEnabled(false);
                                } else {
                                    flag=1;
                                    fallSensitivityValues.setAlpha(1.0f);
                                    fallDetectSwitch.setChecked(true);
                                    fallDetected = "Activated";
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("FallDetection", "Activated");
                                    editor.putString("fallDetected", "1");
                                    editor.commit();
                                    fallStatusText.setText("ON");
                                    Intent intent = new Intent(FallMoveDetectActivity.this, FallDetectService.class);
                                    stopService(intent);
                                    startService(intent);
                                    fallSensitivityValues.getSelectedView().setEnabled(true);
                                    fallSensitivityValues.setEnabled(true);
                                }
                            }
                        } else {
                            checkLocationEnable(FallMoveDetectActivity.this);
                        }
                    } else {
                        gpsCheck(FallMoveDetectActivity.this);
                    }
                }
            });
        }

        // Marks a user touch for the change listener below; returning false lets the switch handle
        // the touch as usual.
        moveSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isFallMovement = true;
                return false;
            }
        });
        moveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (Utility.checkGpsStatus(FallMoveDetectActivity.this)) {
                    if (isLocationEnable()) {
                        // setChecked calls from startTimer and stopCounter arrive with the flag
                        // false and are ignored. While a counter exists, also in the pause after
                        // its alert, this touch stops it. Otherwise the start path begins with the
                        // battery-optimization check.
                        if (isFallMovement) {
                            isFallMovement = false;
                            if (SecondCounterClass.getInstance() != null) {
                                stopCounter();
                            } else if (SecondCounterClass.getInstance() == null) {
                                disablePowerSaver();
                            }
                        }
                        return;
                    } else {
                        checkLocationEnable(FallMoveDetectActivity.this);
                    }
                }
                else {
                    gpsCheck(FallMoveDetectActivity.this);
                }
                // Reached only when the GPS or location check failed: after the prompt the switch
                // is put back off, whatever the user chose.
                moveSwitch.setChecked(false);
                moveStatusText.setText("OFF");
            }
        });

        if (!allowUser.equalsIgnoreCase("0")) {
            // Stores the chosen position twice: falldetectedsensitivity as the 0-based position
            // and FallDetectSenstivityApi as position plus one, so the third item gives "2" and
            // "3".
            fallSensitivityValues.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("spinnerSelection", position);
                    editor.putString("falldetectedsensitivity", String.valueOf(position));
                    editor.putString("FallDetectSenstivityApi", String.valueOf(position + 1));
                    editor.commit();


                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // Restores the last spinner position, 2 when none was saved, over the selection set
            // above; the listener can then write that position back to preferences.
            int spinnerSelection = preferences.getInt("spinnerSelection", 2);
            fallSensitivityValues.setSelection(spinnerSelection);
        }


    }

    /**
     * send sms method
     *
     * @param phoneNumber destination number
     * @param message text to send
     */
    private void sendSMS(final String phoneNumber, String message) {
        // Both PendingIntents wrap plain action intents with request code 0 and flags 0; the
        // receivers below pick their results out by these action strings.
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);

        final PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), 0);

        // Shows the delivery outcome as a toast; result codes other than OK and CANCELED show
        // nothing.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(getBaseContext(), "SMS delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getBaseContext(), "SMS not delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter(DELIVERED));

        // The receiver of an earlier send is replaced below, so it is unregistered first.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AllSignalModel signal = null;

                // On generic failure, no service or radio off, the signal is stored in the
                // database; success, a null PDU and any other code end with a toast or nothing.
                // The stored cases differ: generic failure takes the status from
                // DashboardActivity.messageStatus, no service uses statusType, and radio off keeps
                // the coordinates even when gpsPosition is "1".
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(getBaseContext(), "SMS sent",
                                Toast.LENGTH_SHORT).show();
                        return;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(getBaseContext(), "Generic failure",
                                Toast.LENGTH_SHORT).show();

                        signal = new AllSignalModel();
                        signal.setSpeed(speed);
                        signal.setImei(imeiNumber);
                        signal.setInterval(interval);
                        if (DashboardActivity.messageStatus.equalsIgnoreCase(" ")) {
                            signal.setStatusType(" ");
                        } else {
                            signal.setStatusType(DashboardActivity.messageStatus);
                        }
                        signal.setPostType(postType);
                        signal.setPostDateTime(currentDate + currentTime);
                        if (DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                            signal.setCurrentLng(" ");
                            signal.setCurrentLat(" ");
                        } else {
                            signal.setCurrentLng(currentLongitude);
                            signal.setCurrentLat(currentLatitude);
                        }
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(getBaseContext(), "No service",
                                Toast.LENGTH_SHORT).show();

                        signal = new AllSignalModel();
                        signal.setSpeed(speed);
                        signal.setImei(imeiNumber);
                        signal.setInterval(interval);
                        signal.setStatusType(statusType);
                        signal.setPostType(postType);
                        signal.setPostDateTime(currentDate + currentTime);
                        if (DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                            signal.setCurrentLng(" ");
                            signal.setCurrentLat(" ");
                        } else {
                            signal.setCurrentLng(currentLongitude);
                            signal.setCurrentLat(currentLatitude);
                        }
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(getBaseContext(), "Null PDU",
                                Toast.LENGTH_SHORT).show();
                        return;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(getBaseContext(), "Radio off",
                                Toast.LENGTH_SHORT).show();

                        signal = new AllSignalModel();
                        signal.setSpeed(speed);
                        signal.setImei(imeiNumber);
                        signal.setInterval(interval);
                        signal.setStatusType(statusType);
                        signal.setPostType(postType);
                        signal.setPostDateTime(currentDate + currentTime);
                        signal.setCurrentLng(currentLongitude);
                        signal.setCurrentLat(currentLatitude);
                        break;
                    default:
                        return;
                }
                // Every case that reaches this point has assigned signal; the others return.
                signal.setMessageType("MAND");
                signal.setNumber(FallMoveDetectActivity.this.phoneNumber);
                signal.setDate(getCurrentDate());
                signal.setTime(getCurrentTimeDB());
                databaseHelper.createProductTable(signal);
            }


        };

        // The sent receiver is registered before sending, so the result broadcast of this message
        // reaches it.
        registerReceiver(broadcastReceiver, new IntentFilter(SENT));
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }

    /**
     * enqueue the signal call and keep the server response
     */

    private void getSignalResponse(Call<SignalBeans> signal) {
        // The call runs asynchronously. Only a successful response body replaces signalResponse;
        // an HTTP error leaves the previous value and a failure is only printed.
        signal.enqueue(new Callback<SignalBeans>() {
            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                if (response.isSuccessful())
                    signalResponse = response.body();
            }
        });
    }

    /**
     * post the signal to the server; the position comes from the saved location preferences
     */
    private void signal_Send(String dateTimeValue, String imei, String number, String messageType, String gpsLongitude,
            String gpsLatitude, String postDateTimeValue, String postTypeValue, String statusTypeValue,
            String intervalValue, String version) {
        // Coordinates come from the stored location preferences. When "gpsPosition" is "1", both
        // are blank: "" if a non-zero stored latitude exists and GPS is on, " " otherwise. Else
        // the stored coordinates are sent only under the same condition. The stored latitude must
        // parse as a number, or Double.valueOf throws; a missing one counts as 0.0.
        String lat;
        String lng;
        if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
            if (Double.valueOf(preferences.getString("currentLATTITUDE", "0")) != 0.0 && Utility.checkGpsStatus(this)) {
                lat = "";
                lng = "";
            } else {
                lat = " ";
                lng = " ";
            }
        } else {
            if (Double.valueOf(preferences.getString("currentLATTITUDE", "0")) != 0.0 && Utility.checkGpsStatus(this)) {
                lat = preferences.getString("currentLATTITUDE", "");
                lng = preferences.getString("currentLONGITUDE", "");
            } else {
                lat = " ";
                lng = " ";
            }
        }
        // A non-empty DashboardActivity.eventStatus takes precedence over the status argument.
        String status = DashboardActivity.eventStatus.equalsIgnoreCase("") ? statusTypeValue : DashboardActivity.eventStatus;
        // The IMEI sent is read from preferences at this moment, not taken from the imei argument.
        signalCall = WebRequest.apiInterface.signal(dateTimeValue, preferences.getString("IMEI_NUMBER", ""), number,
                messageType, lat, lng, postDateTimeValue, postTypeValue, status, intervalValue, version);
        getSignalResponse(signalCall);
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test ignores case: manufacturer "maker" with model "maker M2" gives "Maker
        // M2", and with model "M2" gives "Maker M2".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        // Null or empty input gives ""; only the first character can change, so "abc" becomes
        // "Abc" and "Abc" comes back as is.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void disablePowerSaver() {
        try {
            // Starts the timer at once when the device name contains the fixed maker text or the
            // app is already exempt from battery optimization. Otherwise it asks the system for
            // the exemption under request code 1, which onActivityResult handles. Any exception,
            // also one from startTimer, is caught and dropped.
            if (getDeviceName().contains("Samsung") == true||((PowerManager) OrbisActivity.appContext.getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()) == true) {
                startTimer();
            } else {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
        }
    }

    void resetFallHandler() {
        // Removes every runnable and message on the shared handler, which ends the tick and any
        // pending restart, then calls FallHandler.clearInstance and blanks the count. fallHandler
        // still holds the handler taken here, which stopCounter clears once more.
        fallHandler = FallHandler.getSubFallInstance();
        fallHandler.removeCallbacksAndMessages(null);
        fallHandler.removeCallbacks(null);
        FallHandler.clearInstance();
       countView.setText(" ");
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 comes from disablePowerSaver; the timer starts only if the exemption was
        // granted, and a refusal starts nothing.
        if (requestCode == 1) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                startTimer();
            }
        }
    }

    public void startTimer() {
        // Picked minutes in milliseconds, for example 5 minutes give 300000; the largest wheel
        // value, 58, gives 3480000, well within int range.
        int timemillis = 1000 * 60 * selectMin;
        int minDeviceTime;
        int maxDeviceTime;
        // The allowed minute range comes from preferences, 5 to 59 when unset; stored values have
        // to parse as ints.
        String minTime = preferences.getString("minmandowntimerminutes", "");
        if (minTime.isEmpty()) {
            minDeviceTime = 5;
        } else {
            minDeviceTime = Integer.parseInt(preferences.getString("minmandowntimerminutes", ""));
        }
        String maxTime = preferences.getString("maxmandowntimerminutes", "");
        if (maxTime.isEmpty()) {
            maxDeviceTime = 59;
        } else {
            maxDeviceTime = Integer.parseInt(preferences.getString("maxmandowntimerminutes", ""));
        }
        // Only minutes are checked, inclusive at both ends: with the defaults, 4 min 59 s is
        // refused and 5 min 0 s is accepted.
        if(selectMin>=minDeviceTime && selectMin<=maxDeviceTime) {
            moveSwitch.setChecked(true);
            countView.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.INVISIBLE);
            noMoveText.setTextColor(getResources().getColor(R.color.white));
            // Saved so onCreate can restore the running countdown: moveChecked "0" together with
            // the picked minute and second.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("MoveDetection", "Activated");
            editor.putString("moveChecked", "0");
            editor.putString("selectedminute", String.valueOf(selectMin));
            editor.putString("selectedsecond", String.valueOf(selectSec));
            editor.putString("falltimerrunning", "1");
            editor.putString("timerstatus", "active");
            editor.commit();
            moveStatusText.setText("ON");
            // Counter length is minutes plus seconds in milliseconds: 5 min 30 s give 300000 +
            // 30000 = 330000.
            int timesec = 1000 * selectSec;
            try {
                mcurrentTime = Calendar.getInstance();
                dateFormat = new SimpleDateFormat("HH:mm:ss");
                currentTimeText = dateFormat.format(mcurrentTime.getTime());
                dateCurrent = dateFormat.parse(dateFormat.format(mcurrentTime.getTime()));
                dateDifference = dateFormat.parse(currentTimeText);
                // dateCurrent and dateDifference are parsed from the same text, so secmilli is 0
                // and totalSecond is selectMin + selectSec, 35 for 5 min 30 s.
                long secmilli = dateCurrent.getTime() - dateDifference.getTime();
                int totalSecond = (int) (selectMin + selectSec - secmilli);
                startService(new Intent(getApplicationContext(), AmberService.class));
                if (fallHandler == null)
                    fallHandler = FallHandler.getSubFallInstance();
                fallCounterClass = SecondCounterClass.initInstance(timemillis + timesec, totalSecond);
                fallCounterClass.start();
                // First tick after 64 ms; from then on the tick reposts itself every second.
                fallHandler.postDelayed(counterRunnable, 64);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // NoMovementService starts even when the block above threw.
            Intent intent = new Intent(this, NoMovementService.class);
            startService(intent);
        }
        else
        {
            // Out of range nothing starts and the switch goes back off; the message names the
            // bound that was crossed, so 3 minutes with minimum 5 asks for at least 5.
            moveSwitch.setChecked(false);
            noMoveText.setTextColor(getResources().getColor(R.color.light_grey_fall));
            if(selectMin>=minDeviceTime) {
                showBuilder(this, "Error", "Please select maximum time " + String.valueOf(maxDeviceTime) + " minutes");
            }else
            {
                showBuilder(this, "Error", "Please select at least " + String.valueOf(minDeviceTime) + " minutes");
            }
        }
    }

    /**
     * Stops the countdown, the services and the tick, resets the pickers and stores the off state.
     * It expects a counter to exist. The move switch calls it only when one does.
     */
    public void stopCounter() {
        noMoveText.setTextColor(getResources().getColor(R.color.rectangle_color));
        // selectMin is zeroed before the counter stops and again at the end together with
        // selectSec.
        selectMin=0;
        stopService(new Intent(this, NoMovementService.class));
        try {
            fallCounterClass = SecondCounterClass.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Finish, clear, reset the formatted time and cancel run in this order; the reference is
        // then dropped, so the tick and timeReset find no counter.
        fallCounterClass.onFinish();
        fallCounterClass.clear();
        SecondCounterClass.setFFormatedTime();
        fallCounterClass.cancel();
        fallCounterClass = null;
        countView.setVisibility(View.INVISIBLE);
        timerLayout.setVisibility(View.VISIBLE);
        moveSwitch.setChecked(false);
        moveStatusText.setText("OFF");
        // Clears the shared handler, ending the tick and any restart still pending from timeReset.
        resetFallHandler();
        fallHandler.removeCallbacksAndMessages(null);
        fallHandler.removeCallbacks(null);
        minloopView.setCurrentPosition(0);
        loopViewsec.setCurrentPosition(0);
        // falltimerrunning is removed and then written as "0", so it ends as "0"; the other keys
        // end in the same off state that onCreate writes.
        SharedPreferences.Editor editor5 = preferences.edit();
        editor5.remove("selectedminute");
        editor5.remove("selectedsecond");
        editor5.remove("falltimerrunning");
        editor5.apply();
        SharedPreferences.Editor editor8 = preferences.edit();
        editor8.putString("falltimerrunning","0");
        editor8.putString("MoveDetection", "Deactivated");
        editor8.putString("moveChecked", "1");
        editor8.putString("moveminutes", null);
        editor8.commit();
        selectMin=0;
        selectSec=0;
        stopService(new Intent(getApplicationContext(), AmberService.class));
    }

    public void timeReset() {
        // The zero is handled here: the tick, which keeps running, must not alert again before the restart.
        SecondCounterClass.setFFormatedTime();
        showNotification();
        // Posted on the shared handler, so stopCounter cancels the restart and the call.
        FallHandler.getSubFallInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    fallCounterClass.cancel();
                    // The restart reuses the picks; secmilli comes from the dates set in
                    // startTimer and is 0. If fallCounterClass is null, the first cancel throws
                    // and the catch skips the restart, while the call below still runs.
                    int timemillis = 1000 * 60 * selectMin;
                    int timesec = 1000 * selectSec;
                    long secmilli = dateCurrent.getTime() - dateDifference.getTime();
                    int totalSCount = (int) (selectMin + selectSec - secmilli);

                    if (fallCounterClass != null) {
                        fallCounterClass.cancel();
                        fallCounterClass = null;
                    }
                    fallHandler = FallHandler.getSubFallInstance();
                    fallCounterClass = SecondCounterClass.initInstance(timemillis + timesec, totalSCount);
                    fallCounterClass.start();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Unless the stored FCMSignalStatus is "0", a phone call to a fixed number is
                // started right after the restart.
                if (!fcmSignalStatus.equalsIgnoreCase("0")) {
                    callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.setData(Uri.parse("tel:" + URLEncoder.encode("01632960001")));
                    startActivity(callIntent);
                }
            }
        }, 2000);

    }

    private void showNotification() {
        // The signal goes out before any notification work, so it is sent on every Android
        // version.
        sendMoveSignal();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager notificationManager = (NotificationManager) OrbisActivity.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(FallMoveDetectActivity.this, SetAmberActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(FallMoveDetectActivity.this, 0, intent, 0);
            AudioAttributes attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern starts at once, then gives five 100 ms pulses separated by 500 ms
            // pauses; -1 means it does not repeat.
            vibrator.vibrate(new long[]{0, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500}, -1);
            // Tapping opens SetAmberActivity. The notification names channel my_channel_01, which
            // is created below before notify is called; on Android 8 and later a notification for
            // a missing channel is not shown.
            Notification mNotification = new Notification.Builder(this, "my_channel_01").setSmallIcon(R.drawable.app_icon).setContentTitle("Man down activated!").setContentText("Signal sent").
                    setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentIntent(pendingIntent).build();
            // Created on each alert; creating a channel that already exists keeps the sound,
            // vibration and importance it already has.
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", "My Notifications", NotificationManager.IMPORTANCE_MAX);
            notificationChannel.setSound(soundUri, attr);
            notificationChannel.setDescription("Signal sent");
            notificationChannel.enableLights(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.shouldShowLights();
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            // ID 1 here and 101 in the older branch, so a new alert replaces the previous one of
            // the same branch.
            notificationManager.notify(1, mNotification);
        } else {
            // Before Android 8 no channel is needed; DEFAULT_ALL gives the default sound,
            // vibration and lights, and a tap opens TabHostActivity.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle("No Move Detected");
            builder.setContentText("Signal sent");
            builder.setTicker("New Message Alert!");
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setSmallIcon(R.drawable.app_icon);
            Intent intent = new Intent(this, TabHostActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
            builder.setContentIntent(contentIntent);
            Notification mNotification = builder.build();
            mNotificationManager.notify(101, mNotification);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregisters the SMS sent receiver; an IllegalArgumentException, as raised when it is
            // not registered, is printed.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // moveDetectionPref was read in onCreate, so a change made since then is not seen here; on
        // "1" both countdown services are stopped.
        if (moveDetectionPref.equalsIgnoreCase("1")) {
            Intent intentMove = new Intent(FallMoveDetectActivity.this, NoMovementService.class);
            stopService(intentMove);
            stopService(new Intent(getApplicationContext(), AmberService.class));
        }
        // The GPS and location checks run again each time the screen comes back to the front.
        gpsCheck(FallMoveDetectActivity.this);
        checkLocationEnable(FallMoveDetectActivity.this);
        try {
            // Unregisters the receiver held by ServiceCall; any exception, for instance when it is
            // not registered, is printed.
            unregisterReceiver(ServiceCall.broadcastReceiver);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // send the no-movement signal to the server, or store it / send it by SMS when offline
    public void sendMoveSignal() {
        SharedPreferences.Editor editor6 = preferences.edit();
        editor6.putString("Triggerfrom", "NoMovement");
        editor6.commit();
        TriggerSignal.sendTriggerSignal(this,"","");
        // Coordinates come from the stored location preferences and fill both field pairs; they
        // are empty when nothing is stored.
        currentLatitude = gpslatitude = preferences.getString("currentLATTITUDE", "");
        currentLongitude = gpslongitude = preferences.getString("currentLONGITUDE", "");
        int gap;
        // Online: fresh date and time, interval set to the picked minutes, and unless
        // FCMSignalStatus is "0" the signal is posted, a toast shown and lastTime updated. No gap
        // check applies on this path.
        if (isNetworkAvailable()) {
            currentDate = get_current_date();
            currentTime = get_current_time();
            dateTime = currentDate + currentTime;
            interval = String.valueOf(selectMin);
            if (!fcmSignalStatus.equalsIgnoreCase("0")) {
                lastTime = Integer.parseInt(currentTime);
                signal_Send(currentDate + currentTime, imeiNumber, phoneNumber, "MAND", gpslongitude, gpslatitude, currentDate + currentTime, postType, statusType, interval, "v1.2.1");
                showToast("Signal Sent");
            }
        } else {
            // Offline: the sms preference "1" sends the text by SMS to redAlertSmsNumber; any
            // other value stores the signal in the database.
            String allowSMS = preferences.getString("sms", "");
            if (!allowSMS.equalsIgnoreCase("1")) {
                // dateTime takes the date and time from before the refresh on the next steps.
                dateTime = currentDate + currentTime;
                currentDate = get_current_date();
                currentTime = get_current_time();
                interval = String.valueOf(selectMin);

                String rawMessage;
                // Fields: prefix, date and time, IMEI, phone, MAND, longitude, latitude, date and
                // time, post type, status, interval and version, then the md5 value of everything
                // before it. gpsPosition "1" puts single spaces in place of the coordinates.
                if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                    rawMessage = messagePrefix + "," + currentDate + currentTime + "," + imeiNumber + "," + phoneNumber + "," + "MAND" + "," + gpslongitude + "," + gpslatitude + "," ;
                } else {
                    rawMessage = messagePrefix + "," + currentDate + currentTime + "," + imeiNumber + "," + phoneNumber + "," + "MAND" + "," + " " + "," + " " + ",";
                }
                rawMessage += currentDate + currentTime + "," + postType + "," + statusType + "," + interval + "," + "v1.2.1";

                signalMessage = rawMessage + "," + md5(rawMessage);
                if (!fcmSignalStatus.equalsIgnoreCase("0")) {
                    // Gap check: with lastTime 0 the gap is the whole currentTime value and must
                    // exceed 1000; later it must exceed 450. lastTime 120000 and currentTime
                    // 120500 give a gap of 500, so the signal is stored; 120300 gives 300 and
                    // nothing happens. currentTime has to parse as an int.
                    int minGap = 1000;
                    if (lastTime != 0) {
                        minGap = 450;
                    }
                    gap = Integer.parseInt(currentTime) - lastTime;
                    if (gap > minGap) {
                        lastTime = Integer.parseInt(currentTime);
                        // The stored record matches the generic-failure record of sendSMS: status
                        // from DashboardActivity.messageStatus and blank coordinates when
                        // gpsPosition is "1".
                        AllSignalModel signal = new AllSignalModel();
                        signal.setSpeed(speed);
                        signal.setImei(imeiNumber);
                        signal.setInterval(interval);
                        if (DashboardActivity.messageStatus.equalsIgnoreCase(" ")) {
                            signal.setStatusType(" ");
                        } else {
                            signal.setStatusType(DashboardActivity.messageStatus);
                        }
                        signal.setPostType(postType);
                        signal.setPostDateTime(currentDate + currentTime);
                        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                            signal.setCurrentLng(currentLongitude);
                            signal.setCurrentLat(currentLatitude);
                        } else {
                            signal.setCurrentLng(" ");
                            signal.setCurrentLat(" ");
                        }
                        signal.setMessageType("MAND");
                        signal.setNumber(phoneNumber);
                        signal.setDate(getCurrentDate());
                        signal.setTime(getCurrentTimeDB());
                        databaseHelper.createProductTable(signal);

                    }
                }
            } else {
                dateTime = currentDate + currentTime;
                currentDate = get_current_date();
                currentTime = get_current_time();
                interval = String.valueOf(selectMin);

                String rawMessage;
                if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                    rawMessage = messagePrefix + "," + currentDate + currentTime + "," + imeiNumber + "," + phoneNumber + "," + "MAND" + "," + gpslongitude + "," + gpslatitude + "," ;
                } else {
                    rawMessage = messagePrefix + "," + currentDate + currentTime + "," + imeiNumber + "," + phoneNumber + "," + "MAND" + "," + " " + "," + " " + ",";
                }
                rawMessage += currentDate + currentTime + "," + postType + "," + statusType + "," + interval + "," + "v1.2.1";

                signalMessage = rawMessage + "," + md5(rawMessage);
                if (!fcmSignalStatus.equalsIgnoreCase("0")) {
                    // The same gap check as above; passing it sends signalMessage by SMS, and
                    // sendSMS stores the signal when sending fails with a generic failure, no
                    // service or radio off.
                    int minGap = 1000;
                    if (lastTime != 0) {
                        minGap = 450;
                    }
                    gap = Integer.parseInt(currentTime) - lastTime;
                    if (gap > minGap) {
                        lastTime = Integer.parseInt(currentTime);
                        sendSMS(redAlertSmsNumber, signalMessage);
                    }
                }
            }
        }
    }

    @Override
    public void showDialogView() {
        // Called through Session. When the app is in the background it launches the app package
        // and records SIPDIALOG as "1"; in the foreground the dialog opens at once.
        if (isAppIsInBackground(this)) {
            launchApp("com.orbisalertNew", this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SIPDIALOG", "1");
            editor.commit();
        } else {

            showDialogForSip(this);
        }
    }
}
