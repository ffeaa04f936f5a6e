package com.torlaVik.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipSession;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.torlaVik.OrbisRedAlert;
import com.torlaVik.R;
import com.torlaVik.Util.CounterClass;
import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.Util.Session;
import com.torlaVik.Util.Utility;
import com.torlaVik.database.DatabaseHelper;
import com.torlaVik.interfaces.OnAmberExtendListener;
import com.torlaVik.interfaces.OnAmberStopListener;
import com.torlaVik.interfaces.OnSipDialogShowService;
import com.torlaVik.model.AllSignalModel;
import com.torlaVik.model.SignalBeans;
import com.torlaVik.networking.MainTimerHandler;
import com.torlaVik.networking.TriggerSignal;
import com.torlaVik.networking.WebRequest;
import com.torlaVik.receivers.IncomingCallReceiver;
import com.torlaVik.services.AmberIntentService;
import com.torlaVik.services.AmberService;
import com.torlaVik.services.FallDetectService;
import com.torlaVik.services.UpdateWidgetService;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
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
 * Implements the button click handler plus the stop, extend and SIP-dialog listener interfaces
 * that onCreate registers with Session; updateStatus is the status callback used by the SIP call
 * listener below.
 */
public class SetAmberActivity extends OrbisActivity implements OnSipDialogShowService, View.OnClickListener , OnAmberStopListener, OnAmberExtendListener {

    WebRequest webRequest;
    /**
     * Holds the most recent Retrofit call built by signal_Send or signal_Send_stop; each new send
     * overwrites it before the call is queued.
     */
    Call<SignalBeans> signalCall;
    /**
     * Body of the last successful reply, written by both response handlers.
     */
    SignalBeans signalResponse;
    TelephonyManager telephonyManager;
    Intent callIntent;
    /**
     * Local handle on the CounterClass instance. It is refreshed from getInstance in several
     * places and set to null by the stop paths, so it can be null when extend runs.
     */
    CounterClass counter;
    LoopView hourLoop,minuteLoop;
    TextView countText,titleText,amberTitle;
    ImageView backImage;
    LinearLayout timerLayout;
    Button startButton,extendButton,stopButton;
    int retryCount = 0;
    /**
     * Wheel labels, filled once in intialize_ID; the stop handlers hand the same lists back to the
     * wheels when resetting them.
     */
    ArrayList<String> minuteItems= new ArrayList<>();
    ArrayList<String> hourItems= new ArrayList<>();
    /**
     * Chooses between starting and cancelling the notification loop in toggleNotificationLoop;
     * false starts it.
     */
    boolean timerPaused = false;
    /**
     * Set true whenever an AMEXP send completes or fails; it starts out true.
     */
    boolean expiryHandled = true;
    /**
     * Upper limits for the wheels, derived in onCreate from fixedambertime; at most one of the two
     * gets a value per run, and 0 selects the built-in wheel range.
     */
    int maxHours;
    int maxMinutes;
    private Session mSession;
    public DatabaseHelper databaseHelper;
    /**
     * Scratch values for the HH:mm:ss timing arithmetic repeated in the start, extend and
     * timerTick code.
     */
    SimpleDateFormat dateFormat;
    Calendar calendar;
    Date nowDate = null ;
    private String date_time ,datetime;
    Date currentDate ;
    private static final String CALL_ACTION = "android.SIPSample.INCOMING_CALL";
    /**
     * Log tag used by myMakeAudioCall.
     */
    private static final String TAG = "sampleuser42";
    private Toast toast;
    /**
     * Queued signal rows read from the database in onCreate and written to the debug log.
     */
    private List<AllSignalModel> allSignals ;
    /**
     * Pre-alert moment as two-digit strings; timerTick starts the notification loop when the
     * counter reads 00:<minutes>:<seconds>.
     */
    private String amberPreAlertMinutes;
    private String amberPreAlertSeconds;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Static, so it outlives this activity. It is refreshed from MainTimerHandler.getMainInstance
     * in onCreate, stopTimers, extend and toggleNotificationLoop, and carries notificationLoop.
     */
    static Handler mainHandler;
    /**
     * Carries timerTick; obtained in onCreate and re-obtained by stopTimers.
     */
    Handler subHandler;
    public SipManager sipManager;
    public SipProfile sipProfile;
    public SipAudioCall call;
    public IncomingCallReceiver callReceiver;
    /**
     * Static and replaced on every onCreate; removeCallbacks on the sub handler only matches the
     * instance currently stored here.
     */
    public static Runnable timerTick;
    /**
     * Shows the alert notification and reposts itself every INTERVAL_update ms on mainHandler, so
     * once started it repeats until that handler's callbacks are removed.
     */
    Runnable notificationLoop = new Runnable() {
        public void run() {
            showNotification();
            mainHandler.postDelayed(notificationLoop, INTERVAL_update);
        }
    };
    /**
     * 10,000 ms, so the notification loop fires every 10 seconds.
     */
    private static final int INTERVAL_update = 10000;
    /**
     * Static strings keep their values across activity instances. interval is the timer length in
     * whole minutes as text (1 h 30 min becomes "90") and starts as "5"; savedHours and
     * savedMinutes, when non-null, seed the selection in onCreate and the interval at expiry.
     */
    static String remainingTime, savedRemainingTime, savedMinutes,savedHours, interval = "5";
    private String status = "",date,time,number;
    /**
     * amberAction names the current operation ("start", "extend", "stop", "startexpire");
     * getSignalResponse acts on "startexpire" alone.
     */
    private String amberAction = "", checksum = "",lat,lng;
    /**
     * Leading field of every SMS line built in this class.
     */
    private String prt = "PRT";
    /**
     * messagechck is the text hashed for the checksum in onCreate; messagesend is rebuilt each
     * time an SMS line is needed.
     */
    private String messagesend ="", messagechck = "";
    private String amber_hour = "", amber_min = "";
    /**
     * Fallback numbers are written in onCreate when the matching preference is empty.
     */
    private String imei, redalertsmsnumber = "", amberalertnumber = "", messageType ;
    private String fcmstatus = "",fcmmessage = "";
    /**
     * postype and speed are fixed in onCreate; speed is passed as the last argument of signal_Send
     * and as the twelfth SMS field.
     */
    private String postype ,posdatatime, speed;
    /**
     * Listener for SIP calls; the busy and ended callbacks close the call dialog and report the
     * state through updateStatus.
     */
    private SipAudioCall.Listener audioCallListener = new SipAudioCall.Listener() {
        @Override
        public void onCallBusy(SipAudioCall call) {
            super.onCallBusy(call);
            updateStatus("call busy");
            dialog.dismiss();
        }
        @Override
        public void onCallEnded(SipAudioCall call) {
            super.onCallEnded(call);
            updateStatus("Call disconnect");
            dialog.dismiss();
        }

        // Starts audio with the speaker on; onCalling has left the call muted, so toggleMute here
        // unmutes it once audio is running.
        @Override
        public void onCallEstablished(SipAudioCall call) {
            updateStatus(STATE_CONNECTED);
            call.startAudio();
            call.setSpeakerMode(true);
            call.toggleMute();
        }

        // Forces the call muted while it is being placed and shows the calling state with the
        // peer's user name.
        @Override
        public void onCalling(SipAudioCall call) {
            if (!call.isMuted()){
                call.toggleMute();
            }
            txtCallState.setText(STATE_CALLING);
            updateStatus("Calling... " + call.getPeerProfile().getUserName());
        }

        @Override
        public void onRinging(SipAudioCall call, SipProfile caller) {
            super.onRinging(call, caller);
        }
    };

    /**
     * SipCall preference; "1" sends the start action to the SIP dialog instead of a phone call.
     */
    private String sipEnable = "";
    private TextView txtCallState;
    private TextView txtHangUp;
    /**
     * SIP call dialog; the busy and ended callbacks dismiss it.
     */
    private Dialog dialog;
    /**
     * The chosen duration. Static, so it survives between instances and is what extendAmberTime
     * reads when Session calls it.
     */
    public static int select_hours = 0;
    public static int select_min = 0;
    /**
     * Labels shown in the SIP call dialog and passed to updateStatus.
     */
    public static final String STATE_CALLING = "Calling...";
    public static final String STATE_CONNECTING = "Connecting...";
    public static final String STATE_CONNECTED = "Connected";
    public static final String STATE_CONNECTED_FAILURE = "Register failed, try to refresh";

    /**
     * Pads a one-character value with a leading zero so it matches the two-digit fields of the
     * counter text: "5" becomes "05", while "" and "12" come back unchanged.
     */
    private String checkLength(String text) {
        String padded=text;
        if (padded.length()==1){
            padded= "0"+padded;
        }
         return padded;
    }


    /**
     * Counts down 30 seconds with a toast each second, then calls itself from onFinish, so once
     * started it repeats without end.
     */
    private void countDownTimer(){
        new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                Toast.makeText(getApplicationContext(),"seconds remaining: " + millisUntilFinished / 1000, Toast.LENGTH_SHORT).show();
            }

            public void onFinish() {
                Toast.makeText(getApplicationContext(), "Done",Toast.LENGTH_SHORT).show();
                countDownTimer();
            }

        }.start();
    }

    private void getSignalResponse(Call<SignalBeans> call) {
        // Retrofit delivers these callbacks on the main thread. A reply with status "1" while
        // amberAction is "startexpire" writes redalert "2" and Triggerfrom "Amber", then replaces this
        // screen with RedAlertActivity.
        call.enqueue(new Callback<SignalBeans>() {
            // Runs only for a successful HTTP reply; a non-2xx reply falls through without any
            // action.
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                if (response.isSuccessful()) {
                    signalResponse = response.body();
                    // The expiry flag is set for any successful AMEXP reply, before the status
                    // check below.
                    if (messageType.equals("AMEXP")) {
                        expiryHandled = true;
                    }
                    if ((response.body().getStatus().equalsIgnoreCase("1"))&&(amberAction.equalsIgnoreCase("startexpire"))) {
                        // commit writes synchronously, so RedAlertActivity sees redalert,
                        // Triggerfrom and interval as soon as it starts.
                        SharedPreferences.Editor ed = preferences.edit();
                        ed.putString("redalert", "2");
                        ed.putString("Triggerfrom", "Amber");
                        ed.putString("interval", interval);
                        ed.commit();
                        appendLogAmberTime("Amber expired and trying to start activity");
                        Intent i = new Intent(SetAmberActivity.this, RedAlertActivity.class);
                        // CLEAR_TOP removes activities above an existing RedAlertActivity in the
                        // task instead of stacking a second one; finish then closes this screen.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        appendLogAmberTime("Amber expired Started Red alert activity");
                        finish();
                    }
                }
            }
            // Only an expiry send has a fallback here; a failed start or extend is just logged.
            // With fcmstatus "0" the user gets a dialog, otherwise the expiry goes out by SMS and
            // the app switches to RedAlertActivity as on success, also writing timerrunning "0".
            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
                if (messageType.equals("AMEXP")) {
                    date = get_current_date();
                    time = get_current_time();
                    if (fcmstatus.equalsIgnoreCase("0")) {
                        showBuilder(SetAmberActivity.this, "Request Failed", "Your data requests are restricted. Please contact Northwind");
                    } else {
                        messageType = "AMEXP";
                        date = get_current_date();
                        time = get_current_time();
                        // Fields are comma-separated in this order: prefix, date+time, IMEI,
                        // number, type, lat, lng, date+time, position type, status, interval,
                        // speed label, checksum; the checksum is the one computed once in
                        // onCreate.
                        messagesend = prt + "," + date +time + "," + imei + "," + number + "," + "AMEXP" + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," +interval + "," + speed + "," + checksum;
                        Integer.parseInt(time);
                        // Sent directly through SmsManager to a fixed number, without the Session
                        // SMS callback the other offline paths use.
                        SmsManager.getDefault().sendTextMessage("07700900123", null, messagesend, null, null);
                        SharedPreferences.Editor ed = preferences.edit();
                        ed.putString("redalert", "2");
                        ed.putString("Triggerfrom", "Amber");
                        ed.putString("timerrunning", "0");
                        ed.commit();
                        Intent i = new Intent(SetAmberActivity.this, RedAlertActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        expiryHandled = true;
                    }
                    expiryHandled = true;
                }
            }
        });
    }

    /**
     * Queues a stop signal; the reply is stored and a failure is logged, with no screen change
     * either way.
     */
    private void getStopSignalResponse(Call<SignalBeans> call) {
        call.enqueue(new Callback<SignalBeans>() {

            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                if (response.isSuccessful()) {
                    signalResponse = response.body();
                }
            }
            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Must run after onCreate has set maxHours and maxMinutes, because the wheel lists are built
     * from them; it also wires every button and restores the last selection.
     */
    private void intialize_ID() {
        hourLoop =findViewById(R.id.loopView_hour);
        minuteLoop=findViewById(R.id.loopView_mint);

        // The hour wheel lists 0 through maxHours inclusive, so maxHours 2 gives "0", "1", "2";
        // with maxHours 0 it lists 0 through 12.
        if(maxHours != 0) {
            for (int i = 0; i <= maxHours; i++) {
                hourItems.add(i+"");
            }
        }
        else {
            for (int i = 0; i <= 12; i++) {
                hourItems.add(i+"");
            }
        }
        hourLoop.setCenterTextColor(getResources().getColor(R.color.white));
        minuteLoop.setCenterTextColor(getResources().getColor(R.color.white));
        hourLoop.setDividerColor(getResources().getColor(R.color.white));
        minuteLoop.setDividerColor(getResources().getColor(R.color.white));

        hourLoop.setListener(new OnItemSelectedListener() {
            // Saves the wheel index under select_hours_preferences and reads it back into
            // select_hours; nothing is stored while toast is non-null. The index equals the hour
            // because the list starts at 0.
            @Override
            public void onItemSelected(int index) {
                if(toast==null) {
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putInt("select_hours_preferences", index);
                    ed.commit();
                    select_hours = preferences.getInt("select_hours_preferences",0);
                }
            }
        });
        hourLoop.setItems(hourItems);
        hourLoop.setInitPosition(0);

        // With a maxMinutes limit the minute wheel lists 0 up to maxMinutes - 1, so 30 gives "0"
        // to "29".
        if(maxMinutes != 0) {
            for (int i = 0; i < maxMinutes; i++) {
                minuteItems.add(i+"");
            }
        }
        else {
            for (int i = 0; i < 59; i++) {
                minuteItems.add(i+"");
            }
        }
        minuteLoop.setListener(new OnItemSelectedListener() {
            // Same persistence as the hour wheel, for minutes.
            @Override
            public void onItemSelected(int index) {
                if(toast==null) {
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putInt("select_min_preferences", index);
                    ed.commit();
                    select_min = preferences.getInt("select_min_preferences",0);
                }
            }
        });
        minuteLoop.setItems(minuteItems);
        countText = findViewById(R.id.tv_count);
        Utility.text_font_helvetica(this,countText);
        titleText = findViewById(R.id.tv_Title);
        amberTitle = findViewById(R.id.amber_title);
        Utility.text_font_helvetica(this,titleText);
        backImage=findViewById(R.id.iv_back);
        backImage.setPadding(10,10,10,10);
        backImage.setOnClickListener(this);
        timerLayout =findViewById(R.id.rl_timmer);
        countText.setOnClickListener(this);
        startButton =findViewById(R.id.rl_start);
        startButton.setOnClickListener(this);
        extendButton =findViewById(R.id.rl_extend);
        extendButton.setEnabled(false);
        extendButton.setOnClickListener(this);
        stopButton=findViewById(R.id.rl_stop);
        stopButton.setEnabled(true);
        stopButton.setOnClickListener(this);


        // Each button vibrates for 50 ms on touch; returning false leaves the event unconsumed so
        // the click still reaches onClick.
        startButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(50);
                return false;
            }
        });

        extendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(50);
                return false;
            }
        });

        // The stop button also refreshes counter from CounterClass on touch; an exception there is
        // only logged and the click still goes through.
        stopButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    counter = CounterClass.getInstance();
                    Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibe.vibrate(50);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        });

        // Runs only when no selection is saved. The stored minimums minambertimerhours and
        // minambertimerminutes seed the wheels and are saved as the selection, or 0 h 5 min is
        // used when they are absent.
        if ((preferences.getInt("select_hours_preferences",0) == 0) && (preferences.getInt("select_min_preferences",0) == 0)) {
            if (!preferences.getString("minambertimerhours","").isEmpty()) {
                // minambertimerhours must parse as an integer here; Integer.valueOf throws on a
                // non-numeric value.
                hourLoop.setInitPosition(Integer.valueOf(preferences.getString("minambertimerhours", "")));
                if (preferences.getInt("select_hours_preferences", 0) == 0) {
                    select_hours = Integer.valueOf(preferences.getString("minambertimerhours", ""));
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putInt("select_hours_preferences", select_hours);
                    ed.commit();
                } else {
                    select_hours = preferences.getInt("select_hours_preferences", 0);
                }
            } else {
                // With no stored minimum hours the minute wheel starts at 5 and select_hours stays
                // 0.
                minuteLoop.setInitPosition(5);
                if (minuteLoop.getSelectedItem()==5) {
                    select_hours=0;
                }
            }

            // With minambertimerminutes "15", the minute wheel starts at 15 and, if it reports
            // that item, select_min becomes 15 and is saved under select_min_preferences.
            if (!preferences.getString("minambertimerminutes", "").isEmpty()) {
                minuteLoop.setInitPosition(Integer.valueOf(preferences.getString("minambertimerminutes", "")));
                if (minuteLoop.getSelectedItem()==Integer.valueOf(preferences.getString("minambertimerminutes", ""))) {
                    select_min = Integer.valueOf(preferences.getString("minambertimerminutes", ""));
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putInt("select_min_preferences", select_min);
                    ed.commit();
                }
            } else {
                // Without a stored minimum the minute default is 5, giving a 0 h 5 min starting
                // selection.
                minuteLoop.setInitPosition(5);
                if (minuteLoop.getSelectedItem()==5) {
                    select_min=5;
                }
            }
        }

        // A saved non-zero selection wins, and the wheels show it.
        if (preferences.getInt("select_hours_preferences",0) != 0) {
            select_hours=preferences.getInt("select_hours_preferences",0);
            select_min=preferences.getInt("select_min_preferences",0);
            hourLoop.setInitPosition(select_hours);
            minuteLoop.setInitPosition(select_min);
        }
        // Repeats the restore for a non-zero minute selection, which covers choices like 0 h 20
        // min that the hour check above skips.
        if (preferences.getInt("select_min_preferences",0) != 0) {
            select_hours=preferences.getInt("select_hours_preferences",0);
            select_min=preferences.getInt("select_min_preferences",0);
            hourLoop.setInitPosition(select_hours);
            minuteLoop.setInitPosition(select_min);
        }
    }

    /**
     * Places a SIP audio call from localProfile to peerProfile over a session created on
     * sipManager; the call listener only defers to the base class and the session listener logs
     * the call id.
     */
    private SipAudioCall myMakeAudioCall(Context context, SipProfile localProfile, SipProfile peerProfile, int timeout) throws SipException {
        SipAudioCall.Listener listener = new SipAudioCall.Listener() {
            @Override
            public void onCallBusy(SipAudioCall call) {
                super.onCallBusy(call);
            }

            @Override
            public void onCallEnded(SipAudioCall call) {
                super.onCallEnded(call);
            }

            @Override
            public void onCallEstablished(SipAudioCall call) {
            }

            @Override
            public void onCallHeld(SipAudioCall call) {
                super.onCallHeld(call);
            }

            @Override
            public void onCalling(SipAudioCall call) {
                super.onCalling(call);
            }

            @Override
            public void onChanged(SipAudioCall call) {
                super.onChanged(call);
            }

            @Override
            public void onError(SipAudioCall call, int errorCode, String errorMessage) {
                super.onError(call, errorCode, errorMessage);
            }

            @Override
            public void onReadyToCall(SipAudioCall call) {
                super.onReadyToCall(call);
            }


            @Override
            public void onRinging(SipAudioCall call, SipProfile caller) {
                super.onRinging(call, caller);
            }

            @Override
            public void onRingingBack(SipAudioCall call) {
                super.onRingingBack(call);
            }
        };
        SipAudioCall call = new SipAudioCall(context, localProfile);
        call.setListener(listener);
        SipSession.Listener sessionListener = new SipSession.Listener() {
            @Override
            public void onCalling(SipSession session) {
                Log.d(TAG, "onCalling. call ID: " + session.getCallId());
            }

            @Override
            public void onCallBusy(SipSession session) {
                super.onCallBusy(session);
            }

            @Override
            public void onCallEnded(SipSession session) {
                super.onCallEnded(session);
            }

            @Override
            public void onCallEstablished(SipSession session, String sessionDescription) {
                super.onCallEstablished(session, sessionDescription);
            }

            @Override
            public void onRinging(SipSession session, SipProfile peerProfile, String sessionDescription) {
                super.onRinging(session, peerProfile, sessionDescription);
            }
        };
        // sipManager must be initialised before this runs; a null session is turned into a
        // SipException for the caller.
        SipSession session = sipManager.createSipSession(localProfile, sessionListener);
        if (session == null) {
            throw new SipException("Failed to create SipSession; Network available?");
        }
        // Registers the session for 30 seconds before placing the call on it.
        session.register(30);
        session.setListener(sessionListener);
        // timeout is handed to makeCall as the call timeout in seconds.
        call.makeCall(peerProfile, session, timeout);
        Log.d(TAG, "iD: " + session.getCallId());
        return call;
    }

    /**
     * Posts an "Amber Alert" notification that reopens this screen when tapped, with a vibration
     * run on the device vibrator. On API 26 and later it goes through channel "my_channel_01";
     * older releases use NotificationCompat with the default sound, vibration and lights.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showNotification() {
        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager mNotificationManager = (NotificationManager) OrbisActivity.currentContext.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SetAmberActivity.class), 0);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // timings: wait 1000ms, vibrate 1000, wait 1000, vibrate 1000, wait 1000
            long[] pattern = {1000, 1000, 1000, 1000, 1000};
            // A repeat index of -1 plays the pattern once.
            v.vibrate(pattern, -1);

            builder = new Notification.Builder(this, "my_channel_01")
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("Amber Alert")
                    .setContentText("Amber Alert")
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(contentIntent);
            // Creating a channel whose id already exists does not change its importance, sound or
            // vibration, so those settings come from the first creation.
            NotificationChannel mChannel = new NotificationChannel("my_channel_01", "My Notifications", NotificationManager.IMPORTANCE_MAX);
            mChannel.setSound(soundUri, audioAttributes);
            mChannel.setDescription("Amber Alert");
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.shouldVibrate();
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
            // Id 1 is reused, so each pass of notificationLoop replaces the previous alert instead
            // of stacking a new one; the older path does the same with id 101.
            mNotificationManager.notify(1, builder.build());
        } else {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(this);
            compatBuilder.setContentTitle("Amber Alert");
            compatBuilder.setTicker("Amber Alert");
            compatBuilder.setAutoCancel(true);
            compatBuilder.setDefaults(Notification.DEFAULT_ALL);
            compatBuilder.setSmallIcon(R.drawable.app_icon);
            compatBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, SetAmberActivity.class), 0));

            nm.notify(101, compatBuilder.build());
        }
    }

    /**
     * Builds the signal request and queues it through getSignalResponse. The date, number,
     * messageType, postdatetime, posdatatype, status, interval and version arguments reach the
     * request; the device id and coordinates come from preferences. The status slot carries
     * DashboardActivity.eventStatus when it is non-empty, else status.
     */
    private void signal_Send(String date, String imei, String number, String messageType, String latitude, String longitude, String postdatetime, String posdatatype, String status, String interval, String version){
        Call<SignalBeans> call;
        // gpsPosition "1" sends empty latitude and longitude; any other value sends the stored
        // currentLATTITUDE and currentLONGITUDE. gpsPosition must be non-null.
        if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {

            // Parses currentLATTITUDE, so a non-numeric value throws NumberFormatException out to
            // the caller; a missing value counts as 0.0.
            if (Double.valueOf(preferences.getString("currentLATTITUDE","0")).doubleValue() != 0.0 && new Utility().checkGpsStatusT(SetAmberActivity.this)) {
                if (!DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    call = WebRequest.apiInterface.signal(date,
                            preferences.getString("IMEI_NUMBER", ""),
                            number,
                            messageType,
                            "", "",
                            postdatetime,
                            posdatatype,
                            DashboardActivity.eventStatus,
                            interval,
                            version);
                }
                else {
                    call = WebRequest.apiInterface.signal(date,
                            preferences.getString("IMEI_NUMBER", ""),
                            number,
                            messageType,
                            "",
                            "",
                            postdatetime,
                            posdatatype,
                            status,
                            interval,
                            version);
                }
            }
            else {
                if (!DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    call = WebRequest.apiInterface.signal(date,
                            preferences.getString("IMEI_NUMBER", ""),
                            number,
                            messageType,
                            "",
                            "",
                            postdatetime,
                            posdatatype,
                            DashboardActivity.eventStatus,
                            interval,
                            version);
                }
                else {
                    call = WebRequest.apiInterface.signal(date,
                            preferences.getString("IMEI_NUMBER", ""),
                            number,
                            messageType,
                            "",
                            "",
                            postdatetime,
                            posdatatype,
                            status,
                            interval,
                            version);
                }
            }
        }
        else{
            // Here the latitude default is an empty string, so a missing latitude makes
            // Double.valueOf throw NumberFormatException out to the caller before any request is
            // built.
            if (Double.valueOf(preferences.getString("currentLATTITUDE","")).doubleValue() != 0.0 && new Utility().checkGpsStatusT(SetAmberActivity.this)) {
                if (!DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    call = WebRequest.apiInterface.signal(date,
                            preferences.getString("IMEI_NUMBER", ""),
                            number,
                            messageType,
                            preferences.getString("currentLATTITUDE", ""),
                            preferences.getString("currentLONGITUDE", ""),
                            postdatetime,
                            posdatatype,
                            DashboardActivity.eventStatus,
                            interval,
                            version);
                }
                else {
                    call = WebRequest.apiInterface.signal(date,
                            preferences.getString("IMEI_NUMBER", ""),
                            number,
                            messageType,
                            preferences.getString("currentLATTITUDE", ""),
                            preferences.getString("currentLONGITUDE", ""),
                            postdatetime,
                            posdatatype,
                            status,
                            interval,
                            version);
                }
            }
            else {
                if (!DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                    call = WebRequest.apiInterface.signal(date,
                            preferences.getString("IMEI_NUMBER", ""),
                            number,
                            messageType,
                            preferences.getString("currentLATTITUDE", ""),
                            preferences.getString("currentLONGITUDE", ""),
                            postdatetime,
                            posdatatype,
                            DashboardActivity.eventStatus,
                            interval,
                            version);
                }
                else {
                    call = WebRequest.apiInterface.signal(date,
                            preferences.getString("IMEI_NUMBER", ""),
                            number,
                            messageType,
                            preferences.getString("currentLATTITUDE", ""),
                            preferences.getString("currentLONGITUDE", ""),
                            postdatetime,
                            posdatatype,
                            status,
                            interval,
                            version);
                }
            }
        }
        // Stored in signalCall before being queued.
        signalCall = call;
        getSignalResponse(signalCall);
    }

    /**
     * Uses the same field mapping as signal_Send but skips the latitude and GPS check, and the
     * reply goes to getStopSignalResponse, so a stop send never leads to the expiry hand-off.
     */
    private void signal_Send_stop(String date, String imei, String number, String messageType, String latitude, String longitude, String postdatetime, String posdatatype, String status, String interval, String version){
        Call<SignalBeans> call;
        if (!DashboardActivity.gpsPosition.isEmpty() && DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
            if (DashboardActivity.eventStatus.equalsIgnoreCase(""))
            {
                call = WebRequest.apiInterface.signal(date,
                        preferences.getString("IMEI_NUMBER", ""),
                        number,
                        messageType,
                        "",
                        "",
                        postdatetime,
                        posdatatype,
                        status,
                        interval,
                        version);
            }
            else {
                call = WebRequest.apiInterface.signal(date,
                        preferences.getString("IMEI_NUMBER", ""),
                        number,
                        messageType,
                        "",
                        "",
                        postdatetime,
                        posdatatype,
                        DashboardActivity.eventStatus,
                        interval,
                        version);
            }

        }
        else {
            if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                call = WebRequest.apiInterface.signal(date,
                        preferences.getString("IMEI_NUMBER", ""),
                        number,
                        messageType,
                        preferences.getString("currentLATTITUDE", ""),
                        preferences.getString("currentLONGITUDE", ""),
                        postdatetime,
                        posdatatype,
                        status,
                        interval,
                        version);
            } else {
                call = WebRequest.apiInterface.signal(date,
                        preferences.getString("IMEI_NUMBER", ""),
                        number,
                        messageType,
                        preferences.getString("currentLATTITUDE", ""),
                        preferences.getString("currentLONGITUDE", ""),
                        postdatetime,
                        posdatatype,
                        DashboardActivity.eventStatus,
                        interval,
                        version);
            }
        }
        signalCall=call;
        getStopSignalResponse(signalCall);
    }

    /**
     * Acts only when CounterClass reports no formatted time: it drops the saved selection keys and
     * shows the wheels again with a zeroed display.
     */
    private void stopCountdown() {
        if(CounterClass.getFormatedTime()==null){
            counter=null;
            SharedPreferences.Editor ed = preferences.edit();
            ed.remove("selectedHours");
            ed.remove("selectedMinutes");
            ed.apply();
            countText.setText("00 : 00 : 00");
            timerLayout.setVisibility(View.VISIBLE);
            countText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Appends one timestamped line to a text file under the external storage root, named with the
     * stored phone number and the Android release; any exception is printed and swallowed, so
     * logging never interrupts the caller.
     */
    public void appendLogAmberTime(String text)
    {
        try
        {
            Date currentDate = Calendar.getInstance().getTime();
            // The folder is created with mkdirs if it is missing, before the file is opened.
            String logPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/NorthwindRedAletProLog/";
            File file = new File(logPath);
            if (!file.exists())
            {
                file.mkdirs();
            }
            File logFile = new File(logPath
                    + "amber_timer_log"+preferences.getString("number","")+"_Android"+Build.VERSION.RELEASE+".txt");

            // An existing file is opened in append mode; a new one is created first and then
            // written from the start.
            if (logFile.exists())
            {
                try {
                    FileWriter fw = new FileWriter(logFile, true);
                    fw.write(currentDate.toString()+" => "+text);
                    // Every entry ends with "\n\r".
                    fw.append("\n\r");
                    fw.close();
                }
                catch (IOException e)
                {
                }
            }
            else
            {
                // createNewFile plus the empty stream leave a zero-length file before the first
                // entry goes in.
                logFile.createNewFile();

                FileOutputStream out = new FileOutputStream(logFile);
                out.flush();
                out.close();
                FileWriter fw = new FileWriter(logFile);
                fw.append(currentDate.toString()+" => "+text);
                fw.append("\n\r");
                fw.flush();
                fw.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the countdown with the current select_hours and select_min, saves the extend state,
     * sends the trigger signal and, with a network, an AMEX signal; Session calls it through
     * OnAmberExtendListener. Any exception is printed and ends the method.
     */
    @Override
    public void extendAmberTime() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notification("Amber Timer Extended");
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            date_time = dateFormat.format(calendar.getTime());
            nowDate = dateFormat.parse(dateFormat.format(calendar.getTime()));
            // Pending ticks and the notification loop are cleared before the new counter starts,
            // so the pre-alert does not keep repeating after an extend.
            stopTimers();
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.removeCallbacksAndMessages(notificationLoop);
            currentDate = dateFormat.parse(date_time);
            long elapsedmills = nowDate.getTime() - currentDate.getTime();
            // Duration in milliseconds: 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000.
            int selectedhourMillis = select_hours * 60 * 60 * 1000;
            int selectedminMillis = select_min * 60 * 1000;
            int countDownInterval = (int) ((select_min + select_hours) - elapsedmills);
            try {
                int nTotalMinInt = select_hours * 60;
                // Total minutes as text: 1 h 30 min gives "90".
                interval = String.valueOf(select_min + nTotalMinInt);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            // counter must be non-null here; otherwise the exception lands in the outer catch
            // before the preferences, trigger signal and new counter are written.
            counter.cancel();
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("timerrunning", "1");
            ed.putString("Triggerfrom", "AmberExtend");
            ed.putString("interval", interval);
            ed.commit();
            // The trigger signal goes out before the network check, so it is sent whether or not
            // the AMEX signal can be.
            TriggerSignal.sendTriggerSignal(SetAmberActivity.this, "", interval);

            mainHandler = MainTimerHandler.getMainInstance();
            // extendinitInstance replaces the CounterClass instance with one sized to the
            // selection, and start begins the countdown that timerTick reads.
            counter = CounterClass.extendinitInstance(selectedhourMillis + selectedminMillis, countDownInterval);
            counter.start();

            // Without a network this path sends nothing more; the button handler has the SMS and
            // database fallbacks.
            if (isNetworkAvailable()) {
                messageType = "AMEX";
                amberAction = "extend";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    notification("Amber Timer Extended");
                else
                    scheduleNotification(getNotification(this, "Amber Timer Extended"), 2000);
                if (fcmstatus.equalsIgnoreCase("0")) {
                    showBuilder(SetAmberActivity.this, "Request Failed", "Your data requests are restricted. Please contact Northwind");
                } else {
                    date = get_current_date();
                    time = get_current_time();
                    if (interval.equalsIgnoreCase("")) {
                        try {
                            int nTotalMinInt = select_hours * 60;
                            interval = String.valueOf(select_min + nTotalMinInt);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                    signal_Send(date + time, imei, number, "AMEX", lat, lng, date + time, postype, status, interval, speed);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With timerPaused false it runs notificationLoop at once, which then reposts itself every 10
     * seconds; with timerPaused true it removes everything queued on mainHandler.
     */
    void toggleNotificationLoop() {
        if (!timerPaused) {
            mainHandler = MainTimerHandler.getMainInstance();
            notificationLoop.run();
        } else {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.removeCallbacks(notificationLoop);
        }
    }

    /**
     * Re-acquires both handlers, clears mainHandler, and then calls
     * MainTimerHandler.clearInstance; the fields still point at the handlers obtained at the start
     * of this method.
     */
    void stopTimers() {
        mainHandler = MainTimerHandler.getMainInstance();
        subHandler = MainTimerHandler.getSubInstance();
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacks(notificationLoop);
        subHandler.removeCallbacks(null);
        MainTimerHandler.clearInstance();
    }

    /**
     * super.onBackPressed runs first and finishes the screen; the countdown text is still readable
     * afterwards and is saved under remainingTime.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        handleUserInteraction();
        try {
            remainingTime = countText.getText().toString();
            if(CounterClass.getFormatedTime() != "00:00:00")
                preferences.edit().commit();
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("remainingTime", remainingTime);
            ed.commit();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dispatches the back, start, extend and stop controls. Start, extend and stop each check GPS
     * status and location first, and show the matching prompt instead of acting when either is
     * off.
     */
    @SuppressLint({"LongLogTag", "NewApi"})
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // Saves the countdown text as remainingTime, then opens TabHostActivity with a slide
            // animation and closes this screen; the counter keeps running.
            case R.id.iv_back: {
                handleUserInteraction();
                // Static flag on DashboardActivity, raised before leaving this screen.
                DashboardActivity.onbackPressForFingerPrint=true;
                remainingTime = countText.getText().toString();
                if(CounterClass.getFormatedTime() != "00:00:00")
                    preferences.edit().commit();
                SharedPreferences.Editor ed = preferences.edit();
                ed.putString("remainingTime", remainingTime);
                ed.commit();
                Intent i = new Intent(SetAmberActivity.this, TabHostActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                finish();
                break;
            }
            // Start acts only when no countdown is running; the selection is checked against the
            // configured bounds before anything is saved or sent.
            case R.id.rl_start:
                handleUserInteraction();
                if (Utility.checkGpsStatus(SetAmberActivity.this)) {
                    if (isLocationEnable()) {
                        // The display text "00 : 00 " is treated as "no time selected".
                        if (countText.getText().toString().equalsIgnoreCase("00 : 00 ")) {
                            showBuilder(SetAmberActivity.this, "Error", "Please select time to start timer");
                        } else {
                            if (CounterClass.getFormatedTime() == null) {

                                // When the minute wheel still sits at its seeded default (the
                                // stored minimum, or 5 if none), select_min is set to that value
                                // so the default counts as the selection.
                                int position = minuteLoop.getSelectedItem();
                                if (!preferences.getString("minambertimerminutes", "").isEmpty()) {
                                    if (position==Integer.valueOf(preferences.getString("minambertimerminutes", ""))) {
                                        select_min = Integer.valueOf(preferences.getString("minambertimerminutes", ""));
                                    }
                                } else {
                                    if (position==5) {
                                        select_min = 5;
                                    }
                                }

                                // Total minutes of the selection, e.g. 1 h 30 min gives 90.
                                int nTotalMin = (select_hours * 60) + select_min;
                                int min = 0, max = 0;
                                // When minambertimerminutes is set, the other three bound keys
                                // must also hold integers, since Integer.valueOf parses them
                                // directly. Example: min 0 h 10 min gives 10, and max 2 h 30 min
                                // gives 150.
                                if (!preferences.getString("minambertimerminutes", "").isEmpty()) {
                                    min = (Integer.valueOf(preferences.getString("minambertimerminutes", ""))) + (Integer.valueOf(preferences.getString("minambertimerhours", "")) * 60);
                                    max = (Integer.valueOf(preferences.getString("maxambertimerminutes", ""))) + ((Integer.valueOf(preferences.getString("maxambertimerhours", ""))) * 60);
                                }
                                // With stored bounds the selection must lie within min..max
                                // inclusive; without them it must be at least 5 minutes. A
                                // rejected selection shows a message and keeps the wheels visible.
                                if ((!preferences.getString("minambertimerminutes", "").isEmpty()) ? ((nTotalMin < min) || (nTotalMin > max)) : !(nTotalMin >= 5)) {
                                    String s;
                                    if ((!preferences.getString("minambertimerminutes", "").isEmpty())) {
                                        if (nTotalMin < min) {
                                            // A minimum-minutes value of "0" reports the minimum
                                            // in hours, otherwise in minutes.
                                            if (preferences.getString("minambertimerminutes", "").equalsIgnoreCase("0"))
                                                s = "Amber timer must not be less than " + preferences.getString("minambertimerhours", "") + " hour";
                                            else
                                                s = "Amber timer must not be less than " + preferences.getString("minambertimerminutes", "") + " minutes";
                                            showBuilder(SetAmberActivity.this, "Error", s);
                                        } else if (nTotalMin > max) {
                                            // Over 60 the maximum is shown as hours and minutes,
                                            // so 150 becomes "2 hours 30 minutes"; exactly 60
                                            // shows "1 hour" and below 60 shows minutes.
                                            if (max > 60) {
                                                int maxhrs = max / 60;
                                                int maxmins = max % 60;
                                                s = "Maximum time allowed " + (String.valueOf(maxhrs) + " hours " + String.valueOf(maxmins) + " minutes");
                                            } else if (max == 60) {
                                                s = "Maximum time allowed " + (String.valueOf(1) + " hour");
                                            } else {
                                                s = "Maximum time allowed " + (String.valueOf(max) + " minutes");
                                            }
                                            showBuilder(SetAmberActivity.this, "Error", s);
                                        }
                                    }
                                    else{
                                        s = "Amber timer must not be less than " + 5 + " minutes";
                                        showBuilder(SetAmberActivity.this, "Error", s);
                                    }
                                    countText.setVisibility(View.INVISIBLE);
                                    timerLayout.setVisibility(View.VISIBLE);
                                } else {
                                    // Accepted selection: the countdown text replaces the wheels.
                                    countText.setVisibility(View.VISIBLE);
                                    timerLayout.setVisibility(View.INVISIBLE);
                                    try {
                                        int nTotalMinInt = select_hours * 60;
                                        interval = String.valueOf(select_min + nTotalMinInt);
                                    } catch (NumberFormatException nfe) {
                                        nfe.printStackTrace();
                                    }
                                    // selectedstartmin and AMBERTIME both receive the hours value,
                                    // AMBERTIME_min the minutes; timerrunning "1" is what lets
                                    // onCreate resume ticking when the screen reopens.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("selectedstartmin", String.valueOf(select_hours));
                                    editor.putString("AMBERTIME", String.valueOf(select_hours));
                                    editor.putString("AMBERTIME_min", String.valueOf(select_min));
                                    editor.putString("timerrunning", "1");
                                    editor.putString("interval", interval);
                                    editor.putString("Triggerfrom", "AmberStart");
                                    editor.commit();
                                    // The trigger signal is sent before the network branch, so
                                    // every accepted start sends it.
                                    TriggerSignal.sendTriggerSignal(SetAmberActivity.this, "", interval);
                                    date = get_current_date();
                                    time = get_current_time();
                                    // Online: show the activation notification, then, unless
                                    // fcmstatus is "0", place the SIP or phone call and send AMST.
                                    if (isNetworkAvailable()) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                            notification("Amber timer activated!");
                                        else
                                            scheduleNotification(getNotification(this, "Amber timer activated!"), 2000);
                                        messageType = "AMST";
                                        amberAction = "start";
                                        // fcmstatus "0" blocks the call and the signal, and shows
                                        // a dialog instead.
                                        if (fcmstatus.equalsIgnoreCase("0")) {
                                            showBuilder(SetAmberActivity.this, "Request Failed", "Your data requests are restricted. Please contact Northwind");
                                        } else {
                                            if (interval.equalsIgnoreCase("")) {
                                                try {
                                                    int nTotalMinInt = select_hours * 60;
                                                    interval = String.valueOf(select_min + nTotalMinInt);
                                                } catch (NumberFormatException nfe) {
                                                    nfe.printStackTrace();
                                                }
                                            }
                                            // SipCall "1" opens the SIP dialog; otherwise an
                                            // ACTION_CALL intent dials AmberAlertNumber, or a
                                            // fixed fallback number when that preference is empty.
                                            if (sipEnable.equalsIgnoreCase("1")) {
                                                showDialogForSip(SetAmberActivity.this);
                                            } else {
                                                if (preferences.getString("AmberAlertNumber", "").equalsIgnoreCase("")) {
                                                    callIntent = new Intent(Intent.ACTION_CALL);
                                                    callIntent.setData(Uri.parse("tel:" + URLEncoder.encode("01632960123")));
                                                    startActivity(callIntent);
                                                } else {
                                                    callIntent = new Intent(Intent.ACTION_CALL);
                                                    callIntent.setData(Uri.parse("tel:" + URLEncoder.encode(preferences.getString("AmberAlertNumber", ""))));
                                                    startActivity(callIntent);
                                                }
                                            }
                                            // The signal goes out after the call intent is
                                            // started.
                                            signal_Send(date + time, imei, number, messageType, lat, lng, date + time, postype, status, interval, speed);
                                        }
                                    } else {
                                        // Offline with sms "1": the AMST line is parked in
                                        // DashboardActivity.sMessageType and Session's SMS
                                        // callback is asked to send it; the phone call is placed
                                        // as well.
                                        if (preferences.getString("sms", "").equalsIgnoreCase("1")) {
                                            messageType = "AMST";
                                            if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                                messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMST" + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
                                            } else {
                                                // With gpsPosition "1" the latitude and longitude
                                                // fields carry a single space each.
                                                messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMST" + "," + " " + "," + " " + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
                                            }
                                            DashboardActivity.sMessageType = messagesend;
                                            Session session = new Session(this);
                                            session.getSmsCallBack("AMST");
                                            if (preferences.getString("AmberAlertNumber", "").equalsIgnoreCase("")) {
                                                callIntent = new Intent(Intent.ACTION_CALL);
                                                callIntent.setData(Uri.parse("tel:" + URLEncoder.encode("01632960123")));
                                                startActivity(callIntent);
                                            } else {
                                                callIntent = new Intent(Intent.ACTION_CALL);
                                                callIntent.setData(Uri.parse("tel:" + URLEncoder.encode(preferences.getString("AmberAlertNumber", ""))));
                                                startActivity(callIntent);
                                            }
                                        } else {
                                            // Offline without SMS: the AMST event is stored as a
                                            // row through createProductTable, and the call is
                                            // still placed.
                                            messageType = "AMST";
                                            AllSignalModel allSignalModel = new AllSignalModel();
                                            allSignalModel.setSpeed(speed);
                                            allSignalModel.setImei(imei);
                                            allSignalModel.setInterval(interval);
                                            if(DashboardActivity.eventStatus.equalsIgnoreCase(""))
                                                allSignalModel.setStatusType(status);
                                            else
                                                allSignalModel.setStatusType(DashboardActivity.eventStatus);
                                            allSignalModel.setPostType(postype);
                                            // The post date-time is the current date followed by
                                            // the current database-format time.
                                            allSignalModel.setPostDateTime(getCurrentDate() +getCurrentTimeDB());
                                            if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                                allSignalModel.setCurrentLng(lng);
                                                allSignalModel.setCurrentLat(lat);
                                            }
                                            else{
                                                allSignalModel.setCurrentLng(" ");
                                                allSignalModel.setCurrentLat(" ");
                                            }
                                            allSignalModel.setMessageType("AMST");
                                            allSignalModel.setNumber(number);
                                            allSignalModel.setDate(getCurrentDate());
                                            allSignalModel.setTime(getCurrentTimeDB());
                                            databaseHelper.createProductTable(allSignalModel);
                                            if (preferences.getString("AmberAlertNumber", "").equalsIgnoreCase("")) {
                                                callIntent = new Intent(Intent.ACTION_CALL);
                                                callIntent.setData(Uri.parse("tel:" + URLEncoder.encode("01632960123")));
                                                startActivity(callIntent);
                                            } else {
                                                callIntent = new Intent(Intent.ACTION_CALL);
                                                callIntent.setData(Uri.parse("tel:" + URLEncoder.encode(preferences.getString("AmberAlertNumber", ""))));
                                                startActivity(callIntent);
                                            }
                                        }
                                    }
                                    // Switches the buttons to the running state: start disabled,
                                    // stop and extend enabled.
                                    amberTitle.setVisibility(View.INVISIBLE);
                                    startButton.setEnabled(false);
                                    startButton.setBackground(getResources().getDrawable(R.drawable.ic_buttonpurplebackground));
                                    stopButton.setEnabled(true);
                                    stopButton.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));

                                    extendButton.setEnabled(true);
                                    extendButton.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                                    // Any tick left from an earlier run is removed before a new
                                    // one is posted below.
                                    subHandler.removeCallbacks(timerTick);
                                    subHandler.removeCallbacksAndMessages(null);
                                    try {
                                        calendar = Calendar.getInstance();
                                        dateFormat = new SimpleDateFormat("HH:mm:ss");
                                        date_time = dateFormat.format(calendar.getTime());
                                        nowDate = dateFormat.parse(dateFormat.format(calendar.getTime()));
                                        currentDate = dateFormat.parse(date_time);
                                        long elapsedmills = nowDate.getTime() - currentDate.getTime();
                                        // Duration in milliseconds: 0 h 45 min gives 45 × 60,000 =
                                        // 2,700,000.
                                        int selectedhourMillis = select_hours * 60 * 60 * 1000;
                                        int selectedminMillis = select_min * 60 * 1000;
                                        int countDownInterval = (int) ((select_min + select_hours) - elapsedmills);

                                        // AmberService is started alongside the on-screen
                                        // countdown; the stop and expiry paths stop it again.
                                        startService(new Intent(getApplicationContext(), AmberService.class));
                                        if (subHandler == null) {
                                            subHandler = MainTimerHandler.getSubInstance();
                                            mainHandler = MainTimerHandler.getMainInstance();
                                        }
                                        // initInstance creates the CounterClass countdown that
                                        // timerTick polls through getFormatedTime.
                                        counter = CounterClass.initInstance(selectedhourMillis + selectedminMillis, countDownInterval);
                                        counter.start();
                                        // The first tick runs after 64 ms and then reposts itself
                                        // every second.
                                        subHandler.postDelayed(timerTick, 64);
                                    } catch (Exception e) {

                                    }
                                    messageType = "AMST";
                                }
                            } else {
                                stopCountdown();
                            }
                        }
                    } else {
                        checkLocationEnable(SetAmberActivity.this);
                    }
                } else {
                    gpsCheck(SetAmberActivity.this);
                }
                break;
            // Extend restarts the countdown with the current wheel selection; it does not add time
            // to what remains.
            case R.id.rl_extend:
                handleUserInteraction();
                if (Utility.checkGpsStatus(SetAmberActivity.this)) {
                    if (isLocationEnable()) {
                        amberTitle.setVisibility(View.INVISIBLE);
                        extendButton.setEnabled(true);
                        // The same "00 : 00 " text check as start guards against an empty
                        // selection.
                        if (countText.getText().toString().equalsIgnoreCase("00 : 00 ")) {
                            showBuilder(SetAmberActivity.this, "Error", "Please select time to start timer");
                        } else {
                            countText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.INVISIBLE);
                            amberAction = "extend";
                            try {
                                calendar = Calendar.getInstance();
                                dateFormat = new SimpleDateFormat("HH:mm:ss");
                                date_time = dateFormat.format(calendar.getTime());
                                nowDate = dateFormat.parse(dateFormat.format(calendar.getTime()));
                                // Pending ticks and the notification loop are cleared before the
                                // new counter starts.
                                stopTimers();
                                mainHandler.removeCallbacksAndMessages(null);
                                mainHandler.removeCallbacksAndMessages(notificationLoop);
                                currentDate = dateFormat.parse(date_time);
                                long elapsedmills = nowDate.getTime() - currentDate.getTime();
                                // Same millisecond arithmetic as start: 2 h 0 min gives 7,200,000.
                                int selectedhourMillis = select_hours * 60 * 60 * 1000;
                                int selectedminMillis = select_min * 60 * 1000;
                                int countDownInterval = (int) ((select_min + select_hours) - elapsedmills);
                                try {
                                    int nTotalMinInt = select_hours * 60;
                                    interval = String.valueOf(select_min + nTotalMinInt);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                }
                                // counter must be non-null; otherwise the exception is printed and
                                // the preferences, trigger signal and new counter in this block
                                // are skipped, while the network branch below still runs.
                                counter.cancel();
                                SharedPreferences.Editor ed = preferences.edit();
                                ed.putString("timerrunning", "1");
                                ed.putString("Triggerfrom", "AmberExtend");
                                ed.putString("interval", interval);
                                ed.commit();
                                TriggerSignal.sendTriggerSignal(SetAmberActivity.this, "", interval);

                                mainHandler = MainTimerHandler.getMainInstance();
                                counter = CounterClass.extendinitInstance(selectedhourMillis + selectedminMillis, countDownInterval);
                                counter.start();
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                            // Online with fcmstatus other than "0" the AMEX signal is sent; the
                            // extend notification is shown either way.
                            if (isNetworkAvailable()) {
                                messageType = "AMEX";
                                amberAction = "extend";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    notification("Amber Timer Extended");
                                else
                                    scheduleNotification(getNotification(this, "Amber Timer Extended"), 2000);
                                if (fcmstatus.equalsIgnoreCase("0")) {
                                    showBuilder(SetAmberActivity.this, "Request Failed", "Your data requests are restricted. Please contact Northwind");
                                } else {
                                    date = get_current_date();
                                    time = get_current_time();
                                    if (interval.equalsIgnoreCase("")) {
                                        try {
                                            int nTotalMinInt = select_hours * 60;
                                            interval = String.valueOf(select_min + nTotalMinInt);
                                        } catch (NumberFormatException nfe) {
                                            nfe.printStackTrace();
                                        }
                                    }
                                    signal_Send(date + time, imei, number, "AMEX", lat, lng, date + time, postype, status, interval, speed);
                                }
                            } else {
                                // Offline extend uses the same SMS or database fallback as start
                                // but places no phone call.
                                if (preferences.getString("sms", "").equalsIgnoreCase("1")) {
                                    messageType = "AMEX";
                                    if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                        messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMEX" + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
                                    } else {
                                        messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMEX" + "," + " " + "," + " " + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
                                    }
                                    DashboardActivity.sMessageType = messagesend;
                                    Session session = new Session(this);
                                    session.getSmsCallBack("AMEX");
                                } else {
                                    messageType = "AMEX";
                                    AllSignalModel allSignalModel = new AllSignalModel();
                                    allSignalModel.setSpeed(speed);
                                    allSignalModel.setImei(imei);
                                    allSignalModel.setInterval(interval);
                                    if(DashboardActivity.eventStatus.equalsIgnoreCase(""))
                                        allSignalModel.setStatusType(status);
                                    else
                                        allSignalModel.setStatusType(DashboardActivity.eventStatus);
                                    allSignalModel.setPostType(postype);
                                    allSignalModel.setPostDateTime(getCurrentDate() +getCurrentTimeDB());
                                    if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                        allSignalModel.setCurrentLng(lng);
                                        allSignalModel.setCurrentLat(lat);
                                    }
                                    else{
                                        allSignalModel.setCurrentLng(" ");
                                        allSignalModel.setCurrentLat(" ");
                                    }
                                    allSignalModel.setMessageType("AMEX");
                                    allSignalModel.setNumber(number);
                                    allSignalModel.setDate(getCurrentDate());
                                    allSignalModel.setTime(getCurrentTimeDB());
                                    databaseHelper.createProductTable(allSignalModel);
                                }
                            }
                        }
                    } else {
                        checkLocationEnable(this);
                    }
                } else {
                    gpsCheck(this);
                }
                break;
            // Stop cancels the countdown, resets the wheels and buttons, clears the stored
            // selection, stops AmberService and reports AMSP online or through the SMS or database
            // fallback.
            case R.id.rl_stop:
                 if (Utility.checkGpsStatus(SetAmberActivity.this)) {
                    if (isLocationEnable()) {
                        // The stop check compares against "00 : 00" without a trailing space.
                        if (countText.getText().toString().equalsIgnoreCase("00 : 00")){
                            showBuilder(SetAmberActivity.this, "Error", "Please select time to start timer");
                        }
                        else {
                            try {

                                // Refreshes counter from CounterClass; a failure here drops to the
                                // catch below and nothing is reset.
                                counter = CounterClass.getInstance();

                                // The formatted time is reset before the counter is cancelled and
                                // cleared, so a tick that runs afterwards no longer sees a running
                                // countdown.
                                CounterClass.setFormatedTime();
                                counter.cancel();
                                counter.clear();
                                counter=null;
                                // Wheels go back to 0 hours and to the stored minimum minutes, or
                                // 5 when none is stored.
                                hourLoop.setCurrentPosition(0);
                                minuteLoop.setCurrentPosition(0);
                                minuteLoop.setItems(minuteItems);
                                if (!preferences.getString("minambertimerminutes", "").isEmpty())
                                    minuteLoop.setInitPosition(Integer.valueOf(preferences.getString("minambertimerminutes", "")));
                                else
                                    minuteLoop.setInitPosition(5);
                                hourLoop.setItems(hourItems);
                                hourLoop.setInitPosition(0);
                                stopTimers();
                                mainHandler.removeCallbacksAndMessages(null);
                                mainHandler.removeCallbacksAndMessages(notificationLoop);
                                countText.setVisibility(View.INVISIBLE);
                                timerLayout.setVisibility(View.VISIBLE);

                                // Buttons return to the idle state: start enabled, stop and extend
                                // disabled.
                                startButton.setEnabled(true);
                                startButton.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                                stopButton.setEnabled(false);
                                stopButton.setBackground(getResources().getDrawable(R.drawable.ic_buttonbackground));
                                extendButton.setEnabled(false);
                                extendButton.setBackground(getResources().getDrawable(R.drawable.ic_buttonbackground));
                                try {

                                    stopTimers();
                                    // apply commits the removals, and the editor is reused to
                                    // write timerrunning "0", the AmberStop trigger source and
                                    // zeroed selections, which commit then saves.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.remove("selectedHours");
                                    editor.remove("selectedMinutes");
                                    editor.remove("timerrunning");
                                    editor.remove("millisInFuture");
                                    editor.apply();
                                    editor.putString("timerrunning", "0");
                                    editor.putString("Triggerfrom", "AmberStop");
                                    editor.putInt("select_min_preferences",0);
                                    editor.putInt("select_hours_preferences",0);
                                    editor.commit();
                                    stopService(new Intent(getApplicationContext(), AmberService.class));
                                    try {
                                        // interval is computed from the selection before
                                        // select_min and select_hours are zeroed below, so the
                                        // trigger signal carries the length that was running.
                                        int nTotalMinInt = select_hours * 60;
                                        interval = String.valueOf(select_min + nTotalMinInt);
                                    } catch (NumberFormatException nfe) {
                                        nfe.printStackTrace();
                                    }
                                    TriggerSignal.sendTriggerSignal(SetAmberActivity.this, "", interval);
                                    // The cancel notification is shown only while CounterClass
                                    // still reports a formatted time.
                                    if (CounterClass.getFormatedTime() != null) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                            notification("Amber timer cancelled");
                                        else
                                            scheduleNotification(getNotification(this, "Amber timer cancelled"), 2000);
                                    }
                                    select_min = 0;
                                    select_hours = 0;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Online with fcmstatus other than "0", AMSP goes through
                                // signal_Send_stop; offline it uses the SMS or database fallback.
                                if (isNetworkAvailable()) {
                                    amberAction = "stop";
                                    messageType = "AMSP";
                                    if (fcmstatus.equalsIgnoreCase("0")) {
                                        showBuilder(SetAmberActivity.this, "Request Failed", "Your data requests are restricted. Please contact Northwind");
                                    } else {
                                        date = get_current_date();
                                        time = get_current_time();
                                        signal_Send_stop(date + time, imei, number, "AMSP", lat, lng, date + time, postype, status, interval, speed);
                                    }
                                } else {
                                    if (preferences.getString("sms", "").equalsIgnoreCase("1")) {
                                        messageType = "AMSP";
                                        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                            messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMSP" + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
                                        } else {
                                            messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMSP" + "," + " " + "," + " " + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
                                        }
                                        DashboardActivity.sMessageType = messagesend;
                                        Session session = new Session(this);
                                        session.getSmsCallBack("AMSP");
                                    } else {
                                        messageType = "AMSP";
                                        AllSignalModel allSignalModel = new AllSignalModel();
                                        allSignalModel.setSpeed(speed);
                                        allSignalModel.setImei(imei);
                                        allSignalModel.setInterval(interval);
                                        if(DashboardActivity.eventStatus.equalsIgnoreCase(""))
                                            allSignalModel.setStatusType(status);
                                        else
                                            allSignalModel.setStatusType(DashboardActivity.eventStatus);
                                        allSignalModel.setPostType(postype);
                                        allSignalModel.setPostDateTime(getCurrentDate() +getCurrentTimeDB());
                                        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                            allSignalModel.setCurrentLng(lng);
                                            allSignalModel.setCurrentLat(lat);
                                        }
                                        else{
                                            allSignalModel.setCurrentLng(" ");
                                            allSignalModel.setCurrentLat(" ");
                                        }
                                        allSignalModel.setMessageType("AMSP");
                                        allSignalModel.setNumber(number);
                                        allSignalModel.setDate(getCurrentDate());
                                        allSignalModel.setTime(getCurrentTimeDB());
                                        databaseHelper.createProductTable(allSignalModel);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        checkLocationEnable(this);
                    }
                } else {
                    gpsCheck(this);
                }
                break;
        }
    }

    /**
     * Order matters: preferences are read and maxHours and maxMinutes set before intialize_ID
     * builds the wheels, and timerTick is created before the resume check at the end posts it.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_amber_screen);
        databaseHelper = new DatabaseHelper(this);
        mSession = new Session(this);
        // Resets the static DashboardActivity.messageStatus when this screen opens.
        DashboardActivity.messageStatus = " ";
        // Registers this instance so Session can ask it to show the SIP dialog.
        Session.setOnSipDialogShowService(this);
        allSignals = databaseHelper.getAllSignals();
        Log.d("quee list",allSignals.toString());
        // Both handlers come from MainTimerHandler before any tick or notification can be posted.
        subHandler = MainTimerHandler.getSubInstance();
        mainHandler = MainTimerHandler.getMainInstance();
        Utility.status_bar_color_change(this);
        webRequest = WebRequest.getSingleton(this);
        date = get_current_date();
        time = get_current_time();
        telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Device, number, timer and signalling settings are loaded from preferences; messageType
        // starts as "EMG" and is replaced by each action.
        imei = preferences.getString("IMEI_NUMBER", "");
        number = preferences.getString("number", "");
        messageType = "EMG";
        amber_hour = preferences.getString("AMBERTIME", "");
        amber_min = preferences.getString("AMBERTIME_min", "");
        savedRemainingTime = preferences.getString("remainingTime", "");
        fcmstatus = preferences.getString("FCMSignalStatus", "");
        fcmmessage = preferences.getString("FCMSignalmessage", "");
        sipEnable = preferences.getString("SipCall", "");

        // AmberTimerPreAlertMinutes "5" and AmberTimerPreAlertSecond "0" give "05" and "00", so
        // the pre-alert fires at "00:05:00".
        amberPreAlertMinutes = checkLength(preferences.getString("AmberTimerPreAlertMinutes", ""));
        amberPreAlertSeconds = checkLength(preferences.getString("AmberTimerPreAlertSecond", ""));

        new Session(OrbisRedAlert.getAppContext());
        // Registers this activity as the stop and extend listener, so stopAmberTime and
        // extendAmberTime can be driven from outside the screen.
        Session.setAmberStop(this);
        // Registers this instance as the extend listener, matching the stop registration above.
        Session.setAmberExtend(this);

        try {
            // lat and lng are null on a fresh instance, so they are filled from the stored
            // coordinates; a value of "0.0" is also replaced.
            if (lat == null || lat.equalsIgnoreCase("0.0")) {
                lat = preferences.getString("currentLATTITUDE", "");
            }
            if (lng == null || lng.equalsIgnoreCase("0.0")) {
                lng = preferences.getString("currentLONGITUDE", "");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
             // Non-null static savedHours and savedMinutes override the current selection; a
             // non-numeric value is logged and leaves it as it was.
             if (savedHours != null) {
                select_hours = Integer.parseInt(savedHours);
            }
            if (savedMinutes != null) {
                select_min = Integer.parseInt(savedMinutes);
            }
        }
        catch (NumberFormatException nfe){
            nfe.printStackTrace();
        }
        try {
            // Empty preferences fall back to fixed numbers.
            redalertsmsnumber = preferences.getString("redalertsmsnumber", "");
            if (redalertsmsnumber.equalsIgnoreCase("")) {
                redalertsmsnumber = "07700900123";
            }
            amberalertnumber = preferences.getString("amberalertnumber", "");
            if (amberalertnumber.equalsIgnoreCase("")) {
                amberalertnumber = "*31#01632960123";
            }
            // fixedambertime is divided by 60 and then split: "7200" gives 120, so maxHours
            // becomes 2; "1800" gives 30, so maxMinutes becomes 30. A missing or non-numeric value
            // throws into the catch, leaving both at 0 and the wheels at their built-in ranges.
            int fixedMinutes = (Integer.parseInt(preferences.getString("fixedambertime", ""))) / 60;
            if (fixedMinutes > 59) {
                maxHours = fixedMinutes / 60;
            } else {
                maxMinutes = fixedMinutes;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        posdatatime = preferences.getString("posdatatime", "");
        postype = "GPS";
        speed = "v1.2.1";
        date = get_current_date();
        time = get_current_time();
        // The checksum is an MD5 of this initial message; the same checksum is appended to every
        // SMS line built later in this class.
        messagechck = prt + "," + datetime + "," + imei + "," + number + "," + messageType + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed;
        checksum = OrbisActivity.md5(messagechck);
        messagesend = prt + "," + datetime + "," + imei + "," + number + "," + messageType + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
        // Builds the wheels and wires the buttons, now that the limits are known.
        intialize_ID();

        try{
            // Picks up any countdown already held by CounterClass; a failure is only logged.
            counter = CounterClass.getInstance();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // The one-second tick: it redraws the running display, saves the remaining time, fires the
        // pre-alert, and on reaching 00:00:00 performs the expiry hand-off.
        timerTick = new Runnable() {
            @SuppressLint({"NewApi", "LongLogTag"})
            @Override
            public void run() {
                try {
                    Log.e("CounterClass.getFormatedTime():",""+CounterClass.getFormatedTime());
                    // The pre-alert settings are read again on every tick, so a changed preference
                    // takes effect while the timer runs.
                    amberPreAlertMinutes = checkLength(preferences.getString("AmberTimerPreAlertMinutes", ""));
                    amberPreAlertSeconds = checkLength(preferences.getString("AmberTimerPreAlertSecond", ""));
                    // Compares the counter text with "00:MM:SS" built from the pre-alert values,
                    // so the notification loop starts on the one tick where they match.
                    if (CounterClass.getFormatedTime() != null && CounterClass.getFormatedTime().equalsIgnoreCase("00:"+amberPreAlertMinutes+":"+amberPreAlertSeconds)){
                        toggleNotificationLoop();
                    }
                    // While the counter has a formatted time the screen stays in the running
                    // state; when it returns null the tick does nothing and is not reposted.
                    if (CounterClass.getFormatedTime() != null) {
                        countText.setVisibility(View.VISIBLE);
                        timerLayout.setVisibility(View.INVISIBLE);
                        startButton.setEnabled(false);
                        startButton.setBackground(getResources().getDrawable(R.drawable.ic_buttonpurplebackground));
                        stopButton.setEnabled(true);
                        stopButton.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                        extendButton.setEnabled(true);
                        extendButton.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                        countText.setText(CounterClass.getFormatedTime());
                        // The counter text is expected as "HH:MM:SS"; fewer than three parts makes
                        // the indexing throw into the catch below.
                        String[] parts = CounterClass.getFormatedTime().split(":");
                        String hours = parts[0];
                        String minute = parts[1];
                        String seconds = parts[2];
                        calendar = Calendar.getInstance();
                        dateFormat = new SimpleDateFormat("HH:mm:ss");
                        date_time = dateFormat.format(calendar.getTime());
                        nowDate = dateFormat.parse(dateFormat.format(calendar.getTime()));
                        currentDate = dateFormat.parse(date_time);
                        long elapsedmills = nowDate.getTime() - currentDate.getTime();
                        // Hours and minutes only; seconds are dropped, so "01:20:45" gives
                        // 3,600,000 + 1,200,000 = 4,800,000 ms saved as millisInFuture.
                        int selectedhourMillis = Integer.valueOf(hours) * 60 * 60 * 1000;
                        int selectedminMillis = Integer.valueOf(minute) * 60 * 1000;
                        int countDownInterval = (int) ((Integer.valueOf(hours) + Integer.valueOf(minute)) - elapsedmills);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("millisInFuture",String.valueOf(selectedhourMillis + selectedminMillis));
                        editor.putString("countDownInterval",String.valueOf(countDownInterval));
                        editor.commit();
                        // Every tick appends a line to the log file.
                        appendLogAmberTime("Amber timer running. Current time: "+CounterClass.getFormatedTime());
                        // Expiry: every pending callback is removed, the counter is marked idle,
                        // the saved selection is cleared, AmberService is stopped and its alarm
                        // cancelled, and then AMEXP is sent.
                        if (CounterClass.getFormatedTime().equalsIgnoreCase("00:00:00")) {
                            Log.e("time over:",""+CounterClass.getFormatedTime());
                            subHandler.removeCallbacks(timerTick);
                            subHandler.removeCallbacksAndMessages(null);
                            mainHandler.removeCallbacksAndMessages(null);
                            mainHandler.removeCallbacksAndMessages(notificationLoop);
                            stopTimers();
                            // The counter is marked idle, so the tick reposted below ends the chain.
                            CounterClass.setFormatedTime();
                            try {
                                // With neither saved value set, interval comes from the current
                                // selection; with both set, from savedHours and savedMinutes. If
                                // only one is set, parseInt throws and interval keeps its previous
                                // value.
                                if(savedMinutes == null && savedHours == null) {
                                    int nTotalMinInt = select_hours * 60;
                                    interval = String.valueOf(select_min + nTotalMinInt);
                                }
                                else {
                                    int nTotalMinInt = Integer.parseInt(savedHours) * 60;
                                    interval = String.valueOf(nTotalMinInt + Integer.parseInt(savedMinutes));
                                }
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                            SharedPreferences.Editor ed = preferences.edit();
                            ed.remove("selectedHours");
                            ed.remove("selectedMinutes");
                            ed.apply();
                            // The cancel builds a PendingIntent for AmberService with request code
                            // 0, matching startAmberServiceByAlarm, so it removes that alarm.
                            stopService(new Intent(getApplicationContext(), AmberService.class));
                            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                            Intent cancelintent = new Intent(getApplicationContext(), AmberService.class);
                            PendingIntent sender = PendingIntent.getService(getApplicationContext(), 0, cancelintent, 0);
                            alarmManager.cancel(sender);
                            // messageType "AMEXP" together with amberAction "startexpire" is what
                            // getSignalResponse uses to switch to RedAlertActivity on success.
                            messageType = "AMEXP";
                            amberAction = "startexpire";
                            date = get_current_date();
                            time = get_current_time();
                            // fcmstatus "0" blocks the expiry signal and its fallbacks; only the
                            // dialog and the notification below follow.
                            if (fcmstatus.equalsIgnoreCase("0")) {
                                showBuilder(SetAmberActivity.this, "Request Failed", "Your data requests are restricted. Please contact Northwind");
                            } else {
                                try {
                                    date = get_current_date();
                                    time = get_current_time();
                                } catch (Exception e) {
                                    time = get_current_time();
                                    Toast.makeText(SetAmberActivity.this, "Time Carsh", Toast.LENGTH_LONG).show();
                                }
                                // Online the switch to RedAlertActivity waits for the server
                                // reply; the offline branches switch on their own after one
                                // second.
                                if (isNetworkAvailable()) {
                                    signal_Send(date + time, imei, number, "AMEXP", lat, lng, date + time, postype, status, interval, speed);
                                } else {
                                    // Offline with sms "1": the AMEXP line goes to Session's SMS
                                    // callback first, and a second later red-alert state is saved
                                    // and RedAlertActivity opened.
                                    if (preferences.getString("sms", "").equalsIgnoreCase("1")) {
                                        messageType = "AMEXP";
                                        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                            messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMEXP" + "," + lat + "," + lng + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
                                        } else {
                                            messagesend = prt + "," + date + time + "," + imei + "," + number + "," + "AMEXP" + "," + " " + "," + " " + "," + date + time + "," + postype + "," + status + "," + interval + "," + speed + "," + checksum;
                                        }
                                        DashboardActivity.sMessageType = messagesend;
                                        Session session = new Session(SetAmberActivity.this);
                                        session.getSmsCallBack("AMEXP");
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                SharedPreferences.Editor ed = preferences.edit();
                                                ed.putString("redalert", "2");
                                                ed.putString("Triggerfrom", "Amber");
                                                ed.putString("interval", interval);
                                                ed.commit();
                                                Intent i = new Intent(SetAmberActivity.this, RedAlertActivity.class);
                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(i);
                                                finish();
                                            }
                                        }, 1000);
                                    } else {
                                        // Offline without SMS: the expiry is stored as a database
                                        // row, followed by the same delayed switch to
                                        // RedAlertActivity.
                                        messageType = "AMEXP";
                                        AllSignalModel allSignalModel = new AllSignalModel();
                                        allSignalModel.setSpeed(speed);
                                        allSignalModel.setImei(imei);
                                        allSignalModel.setInterval(interval);
                                        if(DashboardActivity.eventStatus.equalsIgnoreCase(""))
                                            allSignalModel.setStatusType(status);
                                        else
                                            allSignalModel.setStatusType(DashboardActivity.eventStatus);
                                        allSignalModel.setPostType(postype);
                                        allSignalModel.setPostDateTime(getCurrentDate() +getCurrentTimeDB());
                                        if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                            allSignalModel.setCurrentLng(lng);
                                            allSignalModel.setCurrentLat(lat);
                                        }
                                        else{
                                            allSignalModel.setCurrentLng(" ");
                                            allSignalModel.setCurrentLat(" ");
                                        }
                                        allSignalModel.setMessageType("AMEXP");
                                        allSignalModel.setNumber(number);
                                        allSignalModel.setDate(getCurrentDate());
                                        allSignalModel.setTime(getCurrentTimeDB());
                                        databaseHelper.createProductTable(allSignalModel);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                SharedPreferences.Editor ed = preferences.edit();
                                                ed.putString("redalert", "2");
                                                ed.putString("Triggerfrom", "Amber");
                                                ed.putString("interval", interval);
                                                ed.commit();
                                                Intent i = new Intent(SetAmberActivity.this, RedAlertActivity.class);
                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(i);
                                                finish();
                                            }
                                        }, 1000);
                                    }
                                }
                            }
                            // The "Amber Exceed" notification is shown in every expiry path,
                            // including when fcmstatus blocks the signal.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                notification("Amber Exceed");
                            else
                                scheduleNotification(getNotification(SetAmberActivity.this, "Amber Exceed"), 2000);
                            // Clearing millisInFuture marks that no remaining time is stored.
                            editor = preferences.edit();
                            editor.putString("millisInFuture","");
                            editor.commit();
                        }
                        // Reposts the tick one second later; after expiry the counter no longer
                        // has a formatted time, so that next tick ends the chain.
                        subHandler.postDelayed(this, 1000);
                    }
                }
                catch (Exception e){
                    // The repost sits inside the try, so an exception logged here also stops the
                    // ticking.
                    Log.e("Exception",""+e);
                    e.printStackTrace();
                }
            }
        };
        // When timerrunning is "1" the tick starts at once, so reopening the screen during a
        // countdown shows the running state immediately.
        if (preferences.getString("timerrunning", "").equals("1")) {
            subHandler.removeCallbacks(timerTick);
            subHandler.removeCallbacksAndMessages(null);
            subHandler.postDelayed(timerTick,0);
        }
    }

    /**
     * IllegalArgumentException, raised when the receiver is not registered, is caught and logged
     * so closing the screen carries on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            unregisterReceiver(broadcastReceiver);
        }
        catch (IllegalArgumentException e){
            e.printStackTrace();
        }

    }
    /**
     * Each return to the screen re-runs the GPS and location prompts and stops FallDetectService.
     */
    @Override
    protected void onResume() {
        super.onResume();
        gpsCheck(SetAmberActivity.this);
        checkLocationEnable(SetAmberActivity.this);
        try
        {
            Intent intent = new Intent(getApplicationContext(), FallDetectService.class);
            stopService(intent);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called through Session. With the app in the background it launches the package named here
     * and sets SIPDIALOG to "1"; in the foreground it shows the SIP dialog right away.
     */
    @Override
    public void showDialogView() {
        if (isAppIsInBackground(this)) {

            launchApp("com.orbisalertNew",this);
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("SIPDIALOG","1");
            ed.commit();
        } else {
            showDialogForSip(this);
        }
    }

    /**
     * Stops the countdown from outside the screen: it requires STATUS "1" and a CounterClass
     * instance, then resets the UI, preferences, services and counter, and sends AMSP. Any
     * exception is printed.
     */
    @Override
    public void stopAmberTime() {
        try {
            // Preferences are reloaded from the application context, so this works when called
            // through Session rather than from this screen's own flow.
            preferences = OrbisRedAlert.getAppContext().getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
            // Without STATUS "1" the user is told to log in and nothing is stopped.
            if (preferences.getString("STATUS", "").equalsIgnoreCase("1")) {
                try {
                    counter = CounterClass.getInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With no counter instance nothing happens, not even a message.
                if (counter != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        notification("Amber timer cancelled");

                    hourLoop.setCurrentPosition(0);
                    minuteLoop.setCurrentPosition(0);
                    minuteLoop.setItems(minuteItems);
                    if (!preferences.getString("minambertimerminutes", "").isEmpty())
                        minuteLoop.setInitPosition(Integer.valueOf(preferences.getString("minambertimerminutes", "")));
                    else
                        minuteLoop.setInitPosition(5);
                    hourLoop.setItems(hourItems);
                    hourLoop.setInitPosition(0);

                    stopTimers();
                    countText.setVisibility(View.INVISIBLE);
                    timerLayout.setVisibility(View.VISIBLE);

                    startButton.setEnabled(true);
                    startButton.setBackground(getResources().getDrawable(R.drawable.amber_button_drawable));
                    stopButton.setEnabled(false);
                    stopButton.setBackground(getResources().getDrawable(R.drawable.ic_buttonbackground));
                    extendButton.setEnabled(false);
                    extendButton.setBackground(getResources().getDrawable(R.drawable.ic_buttonbackground));

                    // amberRunning is cleared and amberTimerRunning set to "0".
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putString("amberRunning", "");
                    ed.putString("amberTimerRunning", "0");
                    ed.commit();

                    stopTimers();

                    // The widget update, intent and timer services are stopped through the
                    // application context.
                    OrbisRedAlert.getAppContext().stopService(new Intent(OrbisRedAlert.getAppContext(), UpdateWidgetService.class));

                    OrbisRedAlert.getAppContext().stopService(new Intent(OrbisRedAlert.getAppContext(), AmberIntentService.class));

                    OrbisRedAlert.getAppContext().stopService(new Intent(OrbisRedAlert.getAppContext(), AmberService.class));
                    // A one-second vibration confirms the cancel.
                    Vibrator v = (Vibrator) OrbisRedAlert.getAppContext().getSystemService(VIBRATOR_SERVICE);
                    v.vibrate(1000);
                    try {
                        counter = CounterClass.getInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mainHandler.removeCallbacksAndMessages(null);
                    mainHandler.removeCallbacksAndMessages(notificationLoop);
                    subHandler.removeCallbacksAndMessages(null);
                    // As in the stop button, apply commits the removals and the reused editor then
                    // writes the idle state, which commit saves.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("selectedHours");
                    editor.remove("selectedMinutes");
                    editor.remove("timerrunning");
                    editor.remove("millisInFuture");
                    editor.apply();
                    editor.putString("timerrunning", "0");
                    editor.putString("Triggerfrom", "AmberStop");
                    editor.putInt("select_min_preferences",0);
                    editor.putInt("select_hours_preferences",0);
                    editor.commit();
                    // The formatted time is reset before cancel and clear, and the field is
                    // dropped afterwards.
                    CounterClass.setFormatedTime();
                    counter.cancel();
                    counter.clear();
                    counter=null;
                    date = get_current_date();
                    time = get_current_time();
                    // Uses signal_Send, so the reply goes to getSignalResponse; the stored
                    // minambertimerminutes value is passed as the interval and the status argument
                    // is empty.
                    signal_Send(date + time, preferences.getString("IMEI_NUMBER", ""), preferences.getString("number", ""), "AMSP", preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), date + time, "GPS", "", preferences.getString("minambertimerminutes", ""), "v1.2.1");
                }
            } else {
                Toast.makeText(OrbisRedAlert.getAppContext(), "Please Login First", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Schedules AmberService to start about 5 seconds from now with a wakeup alarm, using the
     * exact call each API level offers; request code 0 matches the cancel in the expiry path.
     */
    public void startAmberServiceByAlarm() {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        AlarmManager alarm_manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pending_intent;
        Intent intent = new Intent(SetAmberActivity.this, AmberService.class);
        pending_intent = PendingIntent.getService(SetAmberActivity.this, 0, intent, 0);
        // Before KitKat set is already exact; KitKat to Lollipop needs setExact, and Marshmallow
        // onward uses setExactAndAllowWhileIdle so the alarm also fires in Doze.
        if (currentapiVersion < Build.VERSION_CODES.KITKAT)
            alarm_manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pending_intent);
        else if (android.os.Build.VERSION_CODES.KITKAT <= currentapiVersion && currentapiVersion < android.os.Build.VERSION_CODES.M)
            alarm_manager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pending_intent);
        else if (currentapiVersion >= android.os.Build.VERSION_CODES.M)
            alarm_manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pending_intent);
    }

    /**
     * Called from the SIP call listener callbacks, which may run off the main thread, so the toast
     * and the label update go through runOnUiThread. The label changes only for "connected",
     * compared without case, so STATE_CONNECTED matches.
     */
    @Override
    public void updateStatus(final String status) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(SetAmberActivity.this, status + "", Toast.LENGTH_SHORT).show();
                if (status.equalsIgnoreCase("connected")) {
                    if (txtCallState != null) {
                        txtCallState.setText(STATE_CONNECTED);
                    }
                }
            }

        });

    }
}
