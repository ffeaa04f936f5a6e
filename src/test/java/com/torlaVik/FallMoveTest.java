/*
 * Drives the fall and no-movement screen under Robolectric. Each test logs in through AppDriver,
 * opens the screen from home, and works its switches, spinner and wheels by touch. Robolectric
 * records the services the app starts rather than running them, so run creates them by hand.
 * Accelerometer readings then go through the shadow sensor manager to the listeners the app
 * registered, and idle advances the main looper's clock to drive the countdown. Results are read
 * from the stub server's signals, preferences, notifications, started activities, the SMS manager
 * shadow and the local signal table. stopCountdown resets the shared countdown after every test.
 */
package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.activity.FallMoveDetectActivity;
import com.torlaVik.activity.OrbisActivity;
import com.torlaVik.database.DatabaseHelper;
import com.torlaVik.model.AllSignalModel;
import com.torlaVik.notifications.SecondCounterClass;
import com.torlaVik.services.AmberService;
import com.torlaVik.services.FallDetectService;
import com.torlaVik.services.NoMovementService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Fall detection and the no-movement (man down) timer, sensors fed through the shadow. */
@RunWith(RobolectricTestRunner.class)
public class FallMoveTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's own preferences file, read to check what the screen saved when a switch, spinner
     * or wheel changed.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Set by fallScreen. feed sends events from this sensor, so fallScreen must run before any
     * feed.
     */
    private Sensor accelerometer;

    /** A device with an accelerometer: logs in and opens the fall / no movement screen from the home. */
    private Activity fallScreen(String number) {
        // The shadow sensor manager starts with no accelerometer. Adding one before the screen
        // opens means it is present when the app looks one up.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        AppDriver.viewWithId(AppDriver.login(number), "btnFallMove").performClick();
        Activity screen = AppDriver.next();
        assertEquals(FallMoveDetectActivity.class, screen.getClass());
        // Services started during login are forgotten, so run only matches intents that this
        // screen's switches caused.
        shadowOf(app).clearStartedServices();
        return screen;
    }

    /** A finger on the switch, then the tap. */
    private static void toggle(Activity screen, String id) {
        View view = AppDriver.viewWithId(screen, id);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The cancel ends the touch without a click of its own, so performClick is the only click
        // the switch gets.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        view.performClick();
    }

    /** Taps the wheel below its centre this many times: each tap moves it one item on. */
    private static void wheel(Activity screen, String id, int taps) {
        View view = AppDriver.viewWithId(screen, id);
        for (int i = 0; i < taps; i++) {
            // Each DOWN/UP pair is one tap. For example, five taps on the seconds wheel give the
            // period that the no-movement test reads back as selectedsecond "5".
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 10000, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 10000, 0));
        }
    }

    /** Creates the service the app started last of this class, as the system would. */
    private <T extends Service> T run(Class<T> type) {
        // Takes the first recorded start intent whose component is the class and builds the
        // service with it. It calls onCreate, then onStartCommand with flags 0 and start id 1.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            }
        }
        // Fails the test outright when the screen never asked for the service, instead of
        // returning null.
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    private List<String> stopped() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // Drains the queue of recorded stopService intents. A later call returns only stops made
        // after this one, as short names such as ".services.FallDetectService".
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    private void feed(float x, float y, float z) {
        // Hands one reading to the listeners registered on the shadow manager. The values are x, y
        // and z in m/s².
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
    }

    private static void idle(int seconds) {
        // Runs the main-looper tasks that fall due within the given seconds of fake time. This is
        // what moves the per-second countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static long count(StubServer stub, String type, String number) {
        // Counts every recorded signal of this type from this number. Tests compare the result
        // with a count taken before the action, not with zero.
        return stub.signals().stream().filter(s -> s.type.equals(type) && s.number.equals(number)).count();
    }

    private static String text(Activity screen, String id) {
        return ((TextView) AppDriver.viewWithId(screen, id)).getText().toString();
    }

    @Test
    public void fallDetectionSendsFdaOnAFall() {
        StubServer stub = AppDriver.server();
        Activity screen = fallScreen("07700900001");
        toggle(screen, "btn_fallDetect");
        assertEquals("1", prefs.getString("fallDetected", ""));
        assertEquals("ON", text(screen, "tv_fall1"));
        // The service is created only after the switch is on, since run needs the start intent
        // that the switch produced.
        run(FallDetectService.class);
        long before = count(stub, "FDA", "07700900001");

        feed(0, 3, 12);   // walking
        feed(0, 0, 1);    // a free fall ...
        feed(0, 0, 18);   // ... ending softer than the account's sensitivity ("3": 20 m/s²)
        // Lets time pass so that a send caused by the soft landing would show before the count is
        // checked.
        AppDriver.pass(300);
        assertEquals(before, count(stub, "FDA", "07700900001"));
        feed(0, 0, 1);
        // A 24 m/s² landing right after a near-zero reading is above the 20 m/s² threshold, so
        // exactly one FDA follows.
        feed(0, 0, 24);
        AppDriver.waitFor(() -> count(stub, "FDA", "07700900001") == before + 1);

        toggle(screen, "btn_fallDetect");
        assertEquals("0", prefs.getString("fallDetected", ""));
        assertEquals("OFF", text(screen, "tv_fall1"));
        // Turning detection off stops FallDetectService.
        assertTrue(stopped().contains(".services.FallDetectService"));
    }

    @Test
    public void impactThresholdFollowsTheChosenSensitivity() {
        StubServer stub = AppDriver.server();
        Activity screen = fallScreen("07700900001");
        toggle(screen, "btn_fallDetect");
        Spinner sensitivity = (Spinner) AppDriver.viewWithId(screen, "sp_fall_status");
        sensitivity.setSelection(0);   // Low: 30 m/s²
        // The saved value is the spinner position plus one: Low (0) is stored as "1" and Very High
        // (3) as "4". The wait covers the save not being in place right after setSelection.
        AppDriver.waitFor(() -> "1".equals(prefs.getString("FallDetectSenstivityApi", "")));
        run(FallDetectService.class);
        long before = count(stub, "FDA", "07700900001");
        feed(0, 0, 1);
        // 28 m/s² is under the Low threshold of 30, so nothing is sent.
        feed(0, 0, 28);
        AppDriver.pass(300);
        assertEquals(before, count(stub, "FDA", "07700900001"));

        sensitivity.setSelection(3);   // Very High: 15 m/s²
        // The service is not recreated, so the new threshold has to reach the service that is
        // already running.
        AppDriver.waitFor(() -> "4".equals(prefs.getString("FallDetectSenstivityApi", "")));
        feed(0, 0, 1);
        // 17 m/s² is over the Very High threshold of 15, so one FDA is sent.
        feed(0, 0, 17);
        AppDriver.waitFor(() -> count(stub, "FDA", "07700900001") == before + 1);

        // An impact more than a second after the fall is not a fall.
        feed(0, 0, 1);
        idle(2);
        // Even 40 m/s², above every threshold, sends nothing after the two-second gap.
        feed(0, 0, 40);
        AppDriver.pass(300);
        assertEquals(before + 1, count(stub, "FDA", "07700900001"));
    }

    @Test
    public void noMovementTimerSendsMandAtZeroUnlessMoved() {
        StubServer stub = AppDriver.server();
        Activity screen = fallScreen("07700900001");   // the account allows 0 to 10 minutes
        // Five taps set a 5-second period, read back below as selectedsecond "5".
        wheel(screen, "fall_loopViewsec", 5);
        toggle(screen, "btn_fall_move");
        // Not exempt from battery optimisation: the app asks the system first.
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.intent.getAction());
        // The exemption is granted before the result is returned, so the screen finds the app
        // exempt when it handles RESULT_OK.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, null);
        // Drops the settings request, so later getNextStartedActivity calls see only the alert
        // call.
        shadowOf(app).clearNextStartedActivities();

        assertEquals("ON", text(screen, "tv_mov1"));
        // moveChecked is "0" while the timer is on and "1" once it is off.
        assertEquals("0", prefs.getString("moveChecked", ""));
        assertEquals("5", prefs.getString("selectedsecond", ""));
        // Both services the switch started are created by hand: AmberService first, then
        // NoMovementService.
        run(AmberService.class);
        run(NoMovementService.class);
        long before = count(stub, "MAND", "07700900001");
        idle(3);
        // After 3 s of a 5-second period, 5 - 3 = 2 seconds remain on the display.
        assertEquals("00:00:02", text(screen, "tv_count"));
        feed(0, 4, 14);   // movement restarts the countdown
        idle(3);
        // Only 3 s have passed since the movement restarted the period, so no MAND has gone yet.
        assertEquals(before, count(stub, "MAND", "07700900001"));
        idle(3);
        // Six seconds since the movement is past the 5-second period, so MAND is sent.
        AppDriver.waitFor(() -> count(stub, "MAND", "07700900001") > before);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Man down activated!",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        idle(2);
        // Two seconds after the alert, a call to the alert number is started. ACTION_CALL places
        // the call directly instead of opening the dialler.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01632960001", call.getDataString());
        idle(2);
        AppDriver.pass(300);
        // Further time brings no second MAND and no second call, and the shared formatted time is
        // not at zero.
        assertEquals(before + 1, count(stub, "MAND", "07700900001"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse("00:00:00".equals(SecondCounterClass.getFFormatedTime()));

        toggle(screen, "btn_fall_move");
        assertEquals("OFF", text(screen, "tv_mov1"));
        assertEquals("1", prefs.getString("moveChecked", ""));
        // Turning the timer off removes the saved minute and the shared formatted time, and stops
        // both services.
        assertNull(prefs.getString("selectedminute", null));
        assertNull(SecondCounterClass.getFFormatedTime());
        List<String> stopped = stopped();
        assertTrue(stopped.toString(), stopped.contains(".services.NoMovementService") && stopped.contains(".services.AmberService"));
    }

    /** A tap on the switch just after the alert, before the countdown restarts, stops the timer. */
    @Test
    public void tapJustAfterTheManDownAlertStopsTheTimer() {
        StubServer stub = AppDriver.server();
        Activity screen = fallScreen("07700900001");
        // With the app already exempt, no battery-optimisation request comes up, so the switch
        // starts the timer at once.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        wheel(screen, "fall_loopViewsec", 5);
        toggle(screen, "btn_fall_move");
        long before = count(stub, "MAND", "07700900001");
        // Six seconds passes the 5-second period.
        idle(6);
        AppDriver.waitFor(() -> count(stub, "MAND", "07700900001") > before);
        // Clears the activities started so far, so the final check sees only what starts after the
        // tap.
        shadowOf(app).clearNextStartedActivities();
        toggle(screen, "btn_fall_move");
        assertEquals("OFF", text(screen, "tv_mov1"));
        List<String> stopped = stopped();
        assertTrue(stopped.toString(), stopped.contains(".services.NoMovementService") && stopped.contains(".services.AmberService"));
        // Ten more seconds would be enough for a restarted period and for the alert call. Instead
        // the countdown is gone and nothing new has started.
        idle(10);
        assertNull(SecondCounterClass.getInstance());
        assertNull(shadowOf(app).getNextStartedActivity());   // nor the alert call
        assertEquals(before + 1, count(stub, "MAND", "07700900001"));
    }

    @Test
    public void offlineManDownIsQueuedAndTheMaximumHolds() {
        Activity screen = fallScreen("07700900001");
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Eleven taps pick 11 minutes, one more than the account's maximum of 10. The switch is
        // refused with a dialog and stays OFF.
        wheel(screen, "fall_minloopView", 11);
        toggle(screen, "btn_fall_move");
        assertNotNull(AppDriver.viewWithText(screen, "Please select maximum time 10 minutes"));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("OFF", text(screen, "tv_mov1"));

        wheel(screen, "fall_minloopView", 48);   // round the wheel to 0 minutes
        wheel(screen, "fall_loopViewsec", 5);
        toggle(screen, "btn_fall_move");
        offline();
        // The position is saved before the alert falls due, so the queued row carries it.
        prefs.edit().putString("currentLATTITUDE", "53.79").putString("currentLONGITUDE", "-1.54").commit();
        FallMoveDetectActivity.lastTime = -240000;   // its throttle compares HHmmss stamps: the last send a day ago
        idle(6);
        // With no network, the MAND is stored in the local signal table instead of being sent.
        // There is one row, carrying the saved position, the type and the interval "0".
        List<AllSignalModel> queue = new DatabaseHelper(app).getAllSignals();
        assertEquals(1, queue.size());
        assertEquals("53.79", queue.get(0).getCurrentLat());
        assertEquals("-1.54", queue.get(0).getCurrentLng());
        assertEquals("MAND", queue.get(0).getMessageType());
        assertEquals("0", queue.get(0).getInterval());
    }

    @Test
    public void offlineManDownGoesBySmsWithinTheDefaultLimits() {
        Activity screen = fallScreen("07700900002");   // default limits: 5 to 59 minutes; SMS on
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Four minutes is below the default minimum of 5, so the switch is refused.
        wheel(screen, "fall_minloopView", 4);
        toggle(screen, "btn_fall_move");
        assertNotNull(AppDriver.viewWithText(screen, "Please select at least 5 minutes"));
        ShadowDialog.getLatestDialog().dismiss();

        // One more tap moves the wheel from 4 to 5 minutes, the minimum, which is accepted.
        wheel(screen, "fall_minloopView", 1);
        toggle(screen, "btn_fall_move");
        assertEquals("ON", text(screen, "tv_mov1"));
        offline();
        FallMoveDetectActivity.lastTime = -240000;
        // Five minutes and one second of fake time passes the 5-minute period.
        idle(5 * 60 + 1);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("07700900001", sms.getDestinationAddress());
        // The fields in order are the PRT prefix, a 12-digit stamp, free text, the sender's
        // number, MAND, free text, the period 5, the version, and a 32-hex-digit MD5.
        assertTrue(sms.getText(), sms.getText().matches("PRT,\\d{12},.*,07700900002,MAND,.*,5,v1\\.2\\.1,[0-9a-f]{32}"));
        int cut = sms.getText().lastIndexOf(',');
        // The last field is the MD5 of everything before the final comma. For a text "a,b,h", the
        // value h must equal md5("a,b").
        assertEquals(OrbisActivity.md5(sms.getText().substring(0, cut)), sms.getText().substring(cut + 1));

        // A second period sends again; each failure the radio reports is then saved once, with the position.
        prefs.edit().putString("currentLATTITUDE", "53.79").putString("currentLONGITUDE", "-1.54").commit();
        FallMoveDetectActivity.lastTime = -240000;
        // Clears the first text, so the next check proves that a second one was sent.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        idle(5 * 60 + 5);
        assertNotNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        for (int failure : new int[]{SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_RADIO_OFF}) {
            // Each ordered broadcast carries the given result code as its initial result, which a
            // receiver reads through getResultCode. This mimics the radio reporting a failed send.
            app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, failure, null, null);
            // Runs the receiver for this failure before the next broadcast goes out.
            idle(0);
        }
        List<AllSignalModel> queue = new DatabaseHelper(app).getAllSignals();
        // Two reported failures give two rows, each with the saved position.
        assertEquals(2, queue.size());
        for (AllSignalModel row : queue) {
            assertEquals("53.79", row.getCurrentLat());
            assertEquals("-1.54", row.getCurrentLng());
        }
    }

    /** The countdown is app-wide state: a test that leaves it running would leave it to the next. */
    @After
    public void stopCountdown() {
        // Only a live instance is cancelled and cleared; the formatted time is reset either way.
        if (SecondCounterClass.getInstance() != null) {
            SecondCounterClass.getInstance().cancel();
            SecondCounterClass.getInstance().clear();
        }
        SecondCounterClass.setFFormatedTime();
    }

    private void offline() {
        // Robolectric's ConnectivityManager then reports no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();   // the SMS manager outlives a test
    }
}
