/*
 * Shows the user's account and device settings read from shared preferences, lets the user change
 * only the SIP call switch, and performs logout. onCreate loads the stored values and calls
 * intialize_ID to bind views and listeners. It then sets each switch and label from those values
 * and starts or stops SOSService to match the stored SOS state. Session callbacks send a logout
 * request to logout and a SIP dialog request to showDialogView. Logout sends the stored number to
 * the server through Retrofit; when the server answers with status "1", it sends power-off
 * signals, clears timers, preferences, services and alarms, and opens the login screen.
 */
package com.torlaVik.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.torlaVik.R;
import com.torlaVik.Util.CounterClass;
import com.torlaVik.Util.Session;
import com.torlaVik.Util.Utility;
import com.torlaVik.interfaces.OnLogOutListener;
import com.torlaVik.interfaces.OnSipDialogShowService;
import com.torlaVik.model.LogoutModel;
import com.torlaVik.networking.FallHandler;
import com.torlaVik.networking.MainTimerHandler;
import com.torlaVik.networking.PwonSignal;
import com.torlaVik.networking.TriggerSignal;
import com.torlaVik.networking.WebRequest;
import com.torlaVik.notifications.SecondCounterClass;
import com.torlaVik.services.FallDetectService;
import com.torlaVik.services.NoMovementService;
import com.torlaVik.services.SOSService;
import com.torlaVik.services.UpdateCoordinatesFusedApiService;
import com.torlaVik.services.UpdateLocationIntentService;

import java.lang.reflect.Method;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for its own navigation views and receives the SIP dialog and logout
 * callbacks through the Session objects created in onCreate. The preferences object used
 * throughout is not declared here, so it is inherited from OrbisActivity.
 */
public class SettingActivity extends OrbisActivity implements View.OnClickListener, OnSipDialogShowService, OnLogOutListener {
    /**
     * Public static, so it is shared across instances and visible to other classes. onCreate
     * writes "Activated" here only when the stored SOS state is neither "1" nor "0".
     */
    public static String SOSDetected = "";
    public static String calDetected = "";
    public static String fingerPrint = "";
    public static String ripAlarm = "";
    /**
     * Written by the SIP switch listener as "Activated" or "Deactivated", the same words it stores
     * under "SIPCALL".
     */
    public static String sipCall = "";
    private Session mSession;
    /**
     * Each switch's state mirrors preferences. Only btnSip has a listener that writes a change
     * back; the other four show a toast when touched.
     */
    private SwitchCompat btn_SOS, btnCal, btnRipAlarm, btnSip, btnFinger;
    private RelativeLayout rlButtonPressLevel;
    Spinner pressLevelSpinner;
    TextView sensitivityTextView;

    TextView sosLabel, calendarLabel, ripAlarmLabel, sipLabel, fingerPrintLabel, logoutView, devicePairView, escalationView, termsView, privacyView;
    private TextView tv_contact_detail, tv_detail;
    String emailAddress, sosDetected = "";
    TextView nameView, addressView, emailView, offlineLogView, contactNumberView, versionView;
    private TextView txtEscalation, txtMinManDownTimer, txtMaxManDownTimer, txtAmberTimerPreAlert, txtMinAmberTimer, txtMaxAmberTimer, txtGpsPositioningCriteria, txtGpsPosition, txtCoordinateRefreshRate;
    private EditText etTimer;

    ImageView backButton;
    String cityName = "", userName = "";
    /**
     * The first three hold "Activated" or "Deactivated", derived in onCreate from "0" or non-"0"
     * values. isSipCall instead holds the raw "SIPCALL" string.
     */
    private String isRipAlarm, isFingerPrint, isSipCall, isCalActivate;
    /**
     * Snapshots of the "timerrunning" and "falltimerrunning" preferences taken once in onCreate.
     * The logout callback tests these copies, not fresh reads.
     */
    private String timerrunning = "", falltimerRunning = "";
    private Call<LogoutModel> signOutCall;
    private String fullname = "";
    String contactEmail = "";
    private String emailadd = "";
    private String contactNumber = "";
    CounterClass timerCounter;
    Spinner gpsSpinner;
    private String address = "";

    /**
     * Set to true by the touch listeners in intialize_ID. Of these, only isTouchedSip is read back
     * in this class, where it gates the SIP change listener.
     */
    public static boolean isTouchedCalendar = false;
    public static boolean isTouchedRipAlarm = false;
    public static boolean isTouchedTriggerSos = false;
    public static boolean isTouchedFingerPrint = false;
    public static int flagAlarm = 0;
    public static int flagCal = 0;
    /**
     * Set to 1 when the user enables SIP through the switch.
     */
    public static int flagSip = 0;
    public static int flagFinger = 0;
    /**
     * 1 when the SOS switch is shown on and 0 when it is off; set only in onCreate.
     */
    private int flag = 0;
    public static boolean isTouchedSip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_screen);

        // Keeps the soft keyboard hidden when the window gains focus, even though the layout
        // contains an EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Utility.status_bar_color_change(SettingActivity.this);

        mSession = new Session(SettingActivity.this);
        // Registers this activity so that Session can call showDialogView when a SIP dialog must
        // be shown.
        mSession.setOnSipDialogShowService(this);


        address = preferences.getString("address", "");
        // "email" is read into both contactEmail and emailAddress; only emailAddress is put on
        // screen.
        contactEmail = preferences.getString("email", "");
        emailAddress = preferences.getString("email", "");
        emailadd = preferences.getString("emailaddress", "");

        contactNumber = preferences.getString("number", "");
        cityName = preferences.getString("City", "");
        userName = preferences.getString("Name", "");
        sosDetected = preferences.getString("SOSDetected", "");
        // These two flags are captured here once and are not refreshed before logout uses them.
        timerrunning = preferences.getString("timerrunning", "");
        falltimerRunning = preferences.getString("falltimerrunning", "");

        // Only the exact value "0", ignoring case, means off; a missing key gives "" and so counts
        // as Activated. Example: with CalDetected absent, isCalActivate becomes "Activated" and
        // the calendar switch shows ON.
        if (preferences.getString("CalDetected", "").equalsIgnoreCase("0")) {

            isCalActivate = "Deactivated";

        } else {

            isCalActivate = "Activated";
        }

        // Same rule as the calendar: "0" gives Deactivated, and any other value, including an
        // absent key, gives Activated.
        if (preferences.getString("ripalarm", "").equalsIgnoreCase("0")) {

            isRipAlarm = "Deactivated";

        } else {

            isRipAlarm = "Activated";
        }
        if (preferences.getString("FingerPrint", "").equalsIgnoreCase("0")) {

            isFingerPrint = "Deactivated";

        } else {

            isFingerPrint = "Activated";
        }


        // Unlike the three above, SIP uses the stored string directly, so only "Activated" turns
        // the switch on and an absent key leaves it off.
        isSipCall = preferences.getString("SIPCALL", "");


        // A second Session instance registers the logout callback; logOutListener is invoked
        // through it.
        mSession = new Session(SettingActivity.this);
        mSession.setOnLogOutListener(this);

        // Must run before the state blocks below, which use btn_SOS, the labels and the spinner;
        // those fields are null until this call binds them.
        intialize_ID();


        // "1" shows SOS on, enables the sensitivity spinner and starts SOSService, while "0" shows
        // it off and stops the service. Any other value, such as an absent key, is treated as on
        // and written back as "1" with "SOSDetection" set to "Activated", so the next visit takes
        // the first branch.
        if (sosDetected.equalsIgnoreCase("1")) {
            flag = 1;
            btn_SOS.setChecked(true);
            sensitivityTextView.setTextColor(getResources().getColor(R.color.white));
            pressLevelSpinner.setEnabled(true);
            pressLevelSpinner.setAlpha(0.5f);
            sosLabel.setText("ON");
            sosLabel.setTextColor(getResources().getColor(R.color.white));
            pressLevelSpinner.setAlpha(0.5f);
            Intent intent = new Intent(SettingActivity.this, SOSService.class);
            startService(intent);
        } else if (sosDetected.equalsIgnoreCase("0")) {
            flag = 0;
            btn_SOS.setChecked(false);
            pressLevelSpinner.setEnabled(false);
            pressLevelSpinner.setAlpha(0.5f);
            sosLabel.setText("OFF");
            sosLabel.setTextColor(getResources().getColor(R.color.disabless));
            sensitivityTextView.setTextColor(getResources().getColor(R.color.rectangle_color));
            Intent intent = new Intent(SettingActivity.this, SOSService.class);
            stopService(intent);
        } else {
            flag = 1;
            btn_SOS.setChecked(true);
            sosLabel.setText("ON");
            sosLabel.setTextColor(getResources().getColor(R.color.white));
            Intent intent = new Intent(SettingActivity.this, SOSService.class);
            startService(intent);
            SOSDetected = "Activated";
            // commit writes synchronously, so the stored values are in place before onCreate
            // continues.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SOSDetection", SOSDetected);
            editor.putString("SOSDetected", "1");
            editor.commit();
        }


        if (isCalActivate.equalsIgnoreCase("Activated")) {
            btnCal.setChecked(true);
            calendarLabel.setText("ON");

        } else if (isCalActivate.equalsIgnoreCase("Deactivated")) {
            btnCal.setChecked(false);
            calendarLabel.setText("OFF");
        } else {
            btnCal.setChecked(true);
            calendarLabel.setText("ON");

        }
        // Locked settings use the disabless colour for their label whatever their state.
        calendarLabel.setTextColor(getResources().getColor(R.color.disabless));

        if (isRipAlarm.equalsIgnoreCase("Activated")) {
            btnRipAlarm.setChecked(true);
            ripAlarmLabel.setText("ON");
        } else if (isRipAlarm.equalsIgnoreCase("Deactivated")) {
            btnRipAlarm.setChecked(false);
            ripAlarmLabel.setText("OFF");
        } else {
            btnRipAlarm.setChecked(false);
            ripAlarmLabel.setText("OFF");
        }
        ripAlarmLabel.setTextColor(getResources().getColor(R.color.disabless));
        // btnSip's change listener is already attached by intialize_ID, but isTouchedSip was reset
        // to false there. These programmatic setChecked calls therefore do not write preferences.
        if (isSipCall.equalsIgnoreCase("Activated")) {
            btnSip.setChecked(true);
            sipLabel.setText("ON");
        } else if (isSipCall.equalsIgnoreCase("Deactivated")) {
            btnSip.setChecked(false);
            sipLabel.setText("OFF");
        } else {
            btnSip.setChecked(false);
            sipLabel.setText("OFF");
        }
        // Starts in the disabless colour even when ON; the change listener switches it to white or
        // disabless after a user change.
        sipLabel.setTextColor(getResources().getColor(R.color.disabless));


        if (isFingerPrint.equalsIgnoreCase("Activated")) {
            btnFinger.setChecked(true);

            fingerPrintLabel.setText("ON");
        } else if (isFingerPrint.equalsIgnoreCase("Deactivated")) {
            btnFinger.setChecked(false);

            fingerPrintLabel.setText("OFF");
        } else {
            btnFinger.setChecked(false);

            fingerPrintLabel.setText("OFF");
        }
        fingerPrintLabel.setTextColor(getResources().getColor(R.color.disabless));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both checks are inherited and run on every return to the foreground, not only after
        // creation.
        gpsCheck(this);
        checkLocationEnable(this);
    }

    /**
     * Binds every view, fills the read-only settings text from preferences and attaches listeners.
     * Within it, the spinner adapter must be set before setSelection, and isTouchedSip must be
     * reset before onCreate calls setChecked on btnSip.
     */
    private void intialize_ID() {

        txtEscalation = findViewById(R.id.txtEscalation);
        txtMinManDownTimer = findViewById(R.id.txtMinManDownTimer);
        txtMaxManDownTimer = findViewById(R.id.txtMaxManDownTimer);
        txtAmberTimerPreAlert = findViewById(R.id.txtAmberTimerPreAlert);
        txtMinAmberTimer = findViewById(R.id.txtMinAmberTimer);
        txtMaxAmberTimer = findViewById(R.id.txtMaxAmberTimer);
        txtGpsPositioningCriteria = findViewById(R.id.txtGpsPositioningCriteria);
        txtGpsPosition = findViewById(R.id.txtGpsPosition);
        txtCoordinateRefreshRate = findViewById(R.id.txtCoordinateRefreshRate);

        tv_contact_detail = findViewById(R.id.tv_contact_detail);
        tv_detail = findViewById(R.id.tv_detail);
        etTimer = findViewById(R.id.etTimer);

        ripAlarmLabel = findViewById(R.id.txtRipAlarm);
        sosLabel = findViewById(R.id.txtTriggerSos);
        calendarLabel = findViewById(R.id.txtCal);
        sipLabel = findViewById(R.id.txtSIP);
        fingerPrintLabel = findViewById(R.id.txtFingerPrint);
        rlButtonPressLevel = findViewById(R.id.rl_press);
        sensitivityTextView = findViewById(R.id.tv_sentivitytext);
        pressLevelSpinner = findViewById(R.id.sp_press_status);
        btnSip = findViewById(R.id.btn_sip);
        gpsSpinner = findViewById(R.id.sp_gps);
        // The spinner's entries come from the array_press_status resource; the stored
        // "pressdetectedlevel" is used as a position in it.
        ArrayAdapter<CharSequence> adapters = ArrayAdapter.createFromResource(this, R.array.array_press_status, R.layout.spinner_item_fall);
        adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pressLevelSpinner.setAdapter(adapters);
        tv_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        tv_contact_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Once a selection is delivered, including the one from setSelection below, the listener
        // disables the spinner again.
        pressLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                pressLevelSpinner.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Integer.parseInt throws NumberFormatException on the "" default, so "pressdetectedlevel"
        // must hold a numeric position within the array before this screen opens; for example "2"
        // selects the third entry.
        pressLevelSpinner.setSelection(Integer.parseInt(preferences.getString("pressdetectedlevel", "")));
        pressLevelSpinner.setAlpha(0.5f);
        btnRipAlarm = findViewById(R.id.btn_rip_alarm);
        nameView = findViewById(R.id.et_name);
        offlineLogView = findViewById(R.id.tv_offline_log);
        addressView = findViewById(R.id.et_address);
        emailView = findViewById(R.id.et_email);
        contactNumberView = findViewById(R.id.et_contactno);
        btn_SOS = findViewById(R.id.btn_SOS);

        offlineLogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the log screen on top of this one; this activity stays on the back stack.
                startActivity(new Intent(SettingActivity.this, LogDetailActivity.class));
            }
        });

        btnCal = findViewById(R.id.btn_cal);
        btnFinger = findViewById(R.id.btn_finger);

        isTouchedSip = false;
        // Each line joins two stored strings with unit words. For example, minutes "2" and seconds
        // "30" give "2 Minutes 30 Seconds", and absent keys give " Minutes  Seconds".
        txtMinManDownTimer.setText(preferences.getString("minmandowntimerminutes", "") + " Minutes " + preferences.getString("minmandowntimerseconds", "") + " Seconds");
        txtMaxManDownTimer.setText(preferences.getString("maxmandowntimerminutes", "") + " Minutes " + preferences.getString("maxmandowntimerseconds", "") + " Seconds");
        txtAmberTimerPreAlert.setText(preferences.getString("AmberTimerPreAlertMinutes", "") + " Minutes " + preferences.getString("AmberTimerPreAlertSecond", "") + " Seconds");

        txtMinAmberTimer.setText(preferences.getString("minambertimerhours", "") + " Hours " + preferences.getString("minambertimerminutes", "") + " Minute");
        txtMaxAmberTimer.setText(preferences.getString("maxambertimerhours", "") + " Hours " + preferences.getString("maxambertimerminutes", "") + " Minute");


        // Codes "1", "2" and "3" map to named criteria; any other value, including an absent key,
        // shows "Activity Based Locations".
        if (preferences.getString("gpsposcriteria", "").equalsIgnoreCase("1")) {
            txtGpsPositioningCriteria.setText("Alarm Activation Only");
        } else if (preferences.getString("gpsposcriteria", "").equalsIgnoreCase("2")) {
            txtGpsPositioningCriteria.setText("All Signals But No Timer");
        } else if (preferences.getString("gpsposcriteria", "").equalsIgnoreCase("3")) {
            txtGpsPositioningCriteria.setText("All Signals And Timer");
        } else {
            txtGpsPositioningCriteria.setText("Activity Based Locations");
        }

        // Only "0" shows Restricted; anything else, including an absent value, shows Allowed.
        if (preferences.getString("escalation_status", "").equalsIgnoreCase("0")) {
            txtEscalation.setText("Restricted");
        } else {
            txtEscalation.setText("Allowed");
        }


        // Values are shown as stored, with unit text appended; they are neither parsed nor
        // range-checked.
        txtGpsPosition.setText(preferences.getString("gpsFrequencyUpdateTime", "") + " Minutes");
        txtCoordinateRefreshRate.setText(preferences.getString("coordinatesRefreshTime", "") + " Sec");
        // Returns false so the event is not consumed and the switch still handles it. The flag
        // marks the next check change as one made by the user.
        btnSip.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTouchedSip = true;
                return false;
            }
        });

        // Only react to changes the user made by touching the switch
        btnSip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is cleared first so that later programmatic changes are ignored again.
                // "SIPCALL" stores the word that onCreate reads back, and "SipCall" stores the
                // same state as "1" or "0".
                if (isTouchedSip) {
                    isTouchedSip = false;
                    if (isChecked) {
                        // The switch already has this state, and CompoundButton only notifies on
                        // an actual change, so this call does not re-enter the listener.
                        btnSip.setChecked(true);
                        flagSip = 1;
                        sipCall = "Activated";
                        sipLabel.setText("ON");
                        sipLabel.setTextColor(getResources().getColor(R.color.white));
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("SIPCALL", sipCall);
                        editor.putString("SipCall", "1");
                        editor.commit();
                    } else {
                        btnSip.setChecked(false);
                        sipCall = "Deactivated";
                        sipLabel.setText("OFF");
                        sipLabel.setTextColor(getResources().getColor(R.color.disabless));
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("SIPCALL", sipCall);
                        editor.putString("SipCall", "0");
                        editor.commit();
                    }
                }
            }
        });

        // The fingerprint, calendar, RIP alarm and SOS switches share this pattern. The touch sets
        // a public static flag, turns clickability off before the switch's own touch handling
        // runs, and shows a toast saying the setting is fixed. onTouch runs for each MotionEvent
        // of a gesture, not only the first.
        btnFinger.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTouchedFingerPrint = true;
                btnFinger.setClickable(false);
                Toast.makeText(SettingActivity.this, "This setting cannot be changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        // Same pattern as btnFinger, for the calendar switch.
        btnCal.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTouchedCalendar = true;
                btnCal.setClickable(false);
                Toast.makeText(SettingActivity.this, "This setting cannot be changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        // Same pattern as btnFinger, for the RIP alarm switch.
        btnRipAlarm.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTouchedRipAlarm = true;
                btnRipAlarm.setClickable(false);
                Toast.makeText(SettingActivity.this, "This setting cannot be changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        // Same pattern as btnFinger. In this class the stored SOS state is written only in
        // onCreate, never from this switch.
        btn_SOS.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTouchedTriggerSos = true;
                btn_SOS.setClickable(false);
                Toast.makeText(SettingActivity.this, "This setting cannot be changed.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        // The profile fields are set here and again at the end of this method. getString with a ""
        // default returns "" for an absent key, so each field shows empty text rather than
        // failing.
        try {
            nameView.setText(userName);
            addressView.setText(address);
            emailView.setText(emailAddress);
            contactNumberView.setText(contactNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

        termsView = findViewById(R.id.tv_terms);
        privacyView = findViewById(R.id.tv_privacy);
        logoutView = findViewById(R.id.tv_logout);
        escalationView = findViewById(R.id.tv_esclation);
        devicePairView = findViewById(R.id.tv_device_pair);
        // All navigation views share this activity's onClick, which branches on the view ID.
        escalationView.setOnClickListener(this);
        logoutView.setOnClickListener(this);
        devicePairView.setOnClickListener(this);
        versionView = findViewById(R.id.tv_version);
        try
        {
            versionView.setText("Version: v1.2.1");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        termsView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
        backButton = findViewById(R.id.iv_back_setting);
        backButton.setOnClickListener(this);
        termsView.setOnClickListener(this);
        privacyView.setOnClickListener(this);

        if (userName != null) {
            nameView.setText(userName);
        }
        if (address != null) {
            addressView.setText(address);
        }
        if (emailAddress != null) {
            emailView.setText(emailAddress);
        }
        if (contactNumber != null) {
            contactNumberView.setText(contactNumber);
        }

    }

    /**
     * Called through the Session registered in onCreate; starts the same logout flow as the logout
     * view.
     */
    @Override
    public void logOutListener() {

        logout("test");
    }

    @Override
    public void showDialogView() {
        // In the background, the app is brought to the front by package name and "SIPDIALOG" is
        // stored as "1" instead of showing the dialog here; in the foreground, the dialog is shown
        // directly.
        if (isAppIsInBackground(SettingActivity.this)) {
            openApp("com.orbisalertNew", SettingActivity.this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SIPDIALOG", "1");
            editor.commit();
        } else {
            showDialogForSip(SettingActivity.this);

        }
    }

    /**
     * Shows a progress dialog, then runs the call asynchronously. Retrofit on Android delivers
     * callbacks on the main thread, so views and preferences are used directly inside them. Full
     * cleanup happens only for an HTTP success whose body status is "1"; any other response just
     * dismisses the progress dialog.
     */
    private void getSignOutResponse(Call<LogoutModel> logoutCall) {
        showProgressDialog(SettingActivity.this, "Please wait...");
        logoutCall.enqueue(new Callback<LogoutModel>() {
            @Override
            public void onResponse(Call<LogoutModel> call, Response<LogoutModel> response) {
                if (response.isSuccessful()) {

                    String statusCode = response.body().getStatus();


                    // Only status "1" runs the cleanup below; any other status falls through to
                    // the dismiss call.
                    if (statusCode.equalsIgnoreCase("1")) {
                        String triggertype = "PWOFF";
                        try {

                            // The trigger type is stored under "Triggerfrom" before
                            // sendTriggerSignal runs with empty string arguments.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("Triggerfrom", triggertype);
                            editor.commit();
                            TriggerSignal.sendTriggerSignal(SettingActivity.this, "", "");

                            // Tests the snapshot from onCreate, so a timer started after this
                            // activity was created does not take this branch. The stored flag is
                            // reset to "0" before the shared timer instances are cleared and
                            // cancelled.
                            if (timerrunning.equalsIgnoreCase("1")) {
                                SharedPreferences.Editor cteditor = preferences.edit();
                                cteditor.putString("timerrunning", "0");
                                cteditor.commit();
                                MainTimerHandler.clearInstance();
                                timerCounter = CounterClass.getInstance();
                                timerCounter.setFormatedTime();
                                timerCounter.clear();
                                timerCounter.cancel();
                                timerCounter = null;
                            }

                        } catch (Exception e) {

                            e.printStackTrace();

                        }

                        // Same reset for the fall timer. It sits outside the try above, so an
                        // exception in the main timer cleanup does not skip it. Its own try keeps
                        // logout going if the counter cleanup throws.
                        if (falltimerRunning.equalsIgnoreCase("1")) {

                            SharedPreferences.Editor cteditor = preferences.edit();
                            cteditor.putString("falltimerrunning", "0");
                            cteditor.commit();


                            MainTimerHandler.clearInstance();
                            try {
                                FallHandler.clearInstance();
                                SecondCounterClass secondCounter = SecondCounterClass.getInstance();
                                secondCounter.setFFormatedTime();
                                secondCounter.clear();
                                secondCounter.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Removes the settings keys while leaving profile keys such as "number",
                        // "email" and "address" in place. Removing a key twice has no further
                        // effect.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove("STATUS");
                        editor.remove("selectedminute");
                        editor.remove("selectedsecond");
                        editor.remove("FallDetection");
                        editor.remove("fallDetected");
                        editor.remove("MoveDetection");
                        editor.remove("moveChecked");
                        editor.remove("selectedHours");
                        editor.remove("selectedMinutes");
                        editor.remove("locationupdate");
                        editor.remove("CALDETECTION");
                        editor.remove("gpsposcriteria");
                        editor.remove("CalDetected");
                        editor.remove("minambertimerhours");
                        editor.remove("minambertimerminutes");
                        editor.remove("maxambertimerhours");
                        editor.remove("maxambertimerminutes");
                        editor.remove("settings");
                        editor.remove("minmandowntimerminutes");
                        editor.remove("maxmandowntimerminutes");
                        editor.remove("minmandowntimerseconds");
                        editor.remove("maxmandowntimerseconds");
                        editor.remove("RIPALARM");
                        editor.remove("OTADATA");
                        editor.remove("settingName");
                        editor.remove("PUD_TIMER");
                        editor.remove("SIPCALL");
                        editor.remove("SipCall");
                        editor.remove("SOSDetection");
                        editor.remove("pressdetectedlevel");
                        editor.remove("fallDetected");
                        editor.remove("FallDetection");
                        editor.remove("spinnerSelection");
                        editor.remove("falldetectedsensitivity");
                        editor.remove("spinnerSelection1");
                        editor.apply();
                        preferences.getBoolean("dashfirstRun", false);
                        editor.commit();

                        // Sends a PWOFF signal with the application context, then stops the SOS,
                        // fall and no-movement services.
                        PwonSignal.sendPWONSignal(getApplicationContext(), "PWOFF");
                        stopService(new Intent(getApplicationContext(), SOSService.class));
                        stopService(new Intent(getApplicationContext(), FallDetectService.class));
                        stopService(new Intent(getApplicationContext(), NoMovementService.class));

                        // Deletes the app cache through the inherited helper before the location
                        // alarms are cancelled.
                        deleteCache(SettingActivity.this);


                        try {
                            // Cancelling needs a PendingIntent that matches the scheduled one:
                            // same service component and request code 0, as schedulePudUpdate uses.
                            // Any exception here is logged so logout still continues.
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            Intent locationIntent = new Intent(SettingActivity.this, UpdateLocationIntentService.class);
                            PendingIntent locationPendingIntent = PendingIntent.getService(SettingActivity.this, 0, locationIntent, 0);
                            alarmManager.cancel(locationPendingIntent);
                            AlarmManager coordinatesAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            Intent coordinatesIntent = new Intent(SettingActivity.this, UpdateCoordinatesFusedApiService.class);
                            PendingIntent coordinatesPendingIntent = PendingIntent.getService(SettingActivity.this, 0, coordinatesIntent, 0);
                            coordinatesAlarmManager.cancel(coordinatesPendingIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Runs even if cancelling the alarms threw, because that step catches its
                        // own exceptions.
                        stopService(new Intent(getApplicationContext(), UpdateLocationIntentService.class));
                        stopService(new Intent(getApplicationContext(), UpdateCoordinatesFusedApiService.class));

                        // CLEAR_TOP removes the activities above an existing LoginActivity in the
                        // task. finish closes this screen, and return skips the dismiss call
                        // below.
                        Intent mainpage = new Intent(SettingActivity.this, LoginActivity.class);
                        mainpage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainpage);
                        finish();
                        return;
                    }
                }
                // Reached for HTTP errors and for status values other than "1"; the user gets no
                // message in these cases.
                dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<LogoutModel> call, Throwable t) {
                // On a network or conversion failure, the progress dialog is closed, an alert is
                // shown and the stack trace is logged.
                dismissProgressDialog();
                showBuilder(SettingActivity.this, "Alert", "Please enter correct OTP");
                t.printStackTrace();
            }
        });
    }

    private void logout(String someref) {

        // Builds the logout request from the stored "number"; an absent number sends "".
        signOutCall = WebRequest.apiInterface.logoutUser(preferences.getString("number", ""));
        getSignOutResponse(signOutCall);

    }

    /**
     * super.onBackPressed finishes this activity first. The tab host is then started with
     * CLEAR_TOP, which closes any activities above an existing instance, and a slide animation is
     * applied.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        DashboardActivity.onbackPressForFingerPrint = true;
        Intent intent = new Intent(SettingActivity.this, TabHostActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        finish();

    }

    /**
     * Switching on view IDs needs the R.id fields to be compile-time constants, as they are in an
     * application module.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same navigation as onBackPressed, but it calls the inherited beforeNavigate first
            // and does not call super.
            case R.id.iv_back_setting:
                beforeNavigate();
                DashboardActivity.onbackPressForFingerPrint = true;
                Intent intent = new Intent(SettingActivity.this, TabHostActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                finish();
                break;
            // Opens pairing and finishes this screen without calling beforeNavigate.
            case R.id.tv_device_pair:
                Intent pairIntent = new Intent(SettingActivity.this, TordaLioPaireBluetoothActivity.class);
                pairIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(pairIntent);
                finish();
                break;
            // Starts escalation on top of this activity, which stays on the back stack.
            case R.id.tv_esclation:
                beforeNavigate();
                startActivity(new Intent(SettingActivity.this, EscalationActivity.class));
                break;
            case R.id.tv_logout:
                beforeNavigate();
                logout("ref");
                break;
            case R.id.tv_terms:
                beforeNavigate();
                // ACTION_VIEW with a web URL lets the system choose a browser; startActivity
                // throws ActivityNotFoundException if nothing can handle it.
                Intent intentTerms = new Intent(Intent.ACTION_VIEW);
                intentTerms.setData(Uri.parse("http://app.example/android/hs2/terms/"));
                startActivity(intentTerms);
                break;
            case R.id.tv_privacy:
                beforeNavigate();
                Intent intentPrivacy = new Intent(Intent.ACTION_VIEW);
                intentPrivacy.setData(Uri.parse("http://app.example/android/hs2/privacy/"));
                startActivity(intentPrivacy);
                break;

        }
    }

    /**
     * Looks up UserManager.getUserHandle by reflection and returns true only when the handle is 0,
     * the device's system user. Any exception, for example when the method cannot be found, leaves
     * the result false.
     */
    public boolean isCurrentUserOwner(Context context) {
        boolean result = false;
        try {
            Object userManager = context.getSystemService(Context.USER_SERVICE);
            Method getUserHandle = UserManager.class.getMethod("getUserHandle");
            int userHandle = (Integer) getUserHandle.invoke(userManager);
            result = userHandle == 0;
        } catch (Exception e) {
        }
        return result;
    }
}
