/*
 * Robolectric tests that drive the amber timer through the real screens. amberScreen logs in,
 * stores a fixed last position, opens the amber screen and records `from`, the stub server's
 * signal count at that point. Each test then turns wheels with synthetic touches and advances the
 * main looper with idle, and afterwards checks the signals sent since `from`, the activities and
 * services the app asked for, and notifications, toasts and SMS. started and service consume
 * Robolectric's queues of started intents, so each intent can satisfy only one check.
 */
package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;

import com.torlaVik.Util.CounterClass;
import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.activity.RedAlertActivity;
import com.torlaVik.database.DatabaseHelper;
import com.torlaVik.model.AllSignalModel;
import com.torlaVik.services.AmberService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubserver.StubServer;

/** The amber timer (SetAmberActivity) and its SIP call dialog, opened from the home. */
@RunWith(RobolectricTestRunner.class)
public class AmberTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StubServer stub = AppDriver.server();
    /**
     * Start index into stub.signals(); sent and signal look only past it, so signals from login or
     * settings are not counted.
     */
    private int from;

    /** Wheels → Start (AMST, the alert call, AmberService), Extend (AMEX, full time again), Stop (AMSP). */
    @Test
    public void startExtendAndStopReachTheServer() {
        // On this account the minute wheel starts at 1, so two +1 taps give 3 minutes, which is
        // why the display reads 00:03:00 and AMST carries interval "3".
        Activity amber = amberScreen("07700900001");
        tap(amber, "loopView_mint", 1);
        tap(amber, "loopView_mint", 1);
        AppDriver.viewWithId(amber, "rl_start").performClick();
        // 100 ms lets the posted start work run without a whole tick passing.
        idle(100);
        assertEquals("00:03:00", text(amber, "tv_count"));
        AppDriver.waitFor(() -> sent("AMST") == 1);
        assertEquals("3", signal("AMST").interval);
        // The call goes to the account's configured number, not to the login number.
        assertEquals("tel:01632960123", started(i -> Intent.ACTION_CALL.equals(i.getAction())).getDataString());
        assertNotNull(service(true, AmberService.class));

        // After 30 s the display must read 00:02:3x, between 2:30 and 2:39 left.
        idle(30_000);
        assertTrue(text(amber, "tv_count").startsWith("00:02:3"));
        AppDriver.viewWithId(amber, "rl_extend").performClick();
        idle(1_000);
        // Extend restores the full 3 minutes; after 1 s of idling, either the reset value or one
        // tick below it is accepted.
        assertTrue(text(amber, "tv_count").matches("00:0(3:00|2:59)"));
        AppDriver.waitFor(() -> sent("AMEX") == 1);

        AppDriver.viewWithId(amber, "rl_stop").performClick();
        AppDriver.waitFor(() -> sent("AMSP") == 1);
        // Stop clears the counter's formatted time and swaps the countdown views back for the
        // wheels.
        assertNull(CounterClass.getFormatedTime());
        assertNotNull(AppDriver.viewWithId(amber, "loopView_mint"));
        assertNull(AppDriver.viewWithId(amber, "tv_count"));
        assertNotNull(service(false, AmberService.class));
    }

    /** Under the account's minimum (1 minute) or over its maximum (2 hours) the code's message shows and nothing starts. */
    @Test
    public void timesOutsideTheLimitsAreRefused() {
        Activity amber = amberScreen("07700900001");
        // From the starting 1 minute a single -1 tap gives 0 minutes, below the 1-minute minimum.
        tap(amber, "loopView_mint", -1);
        AppDriver.viewWithId(amber, "rl_start").performClick();
        AppDriver.viewWithText(amber, "Amber timer must not be less than 1 minutes");
        AppDriver.viewWithText(amber, "OK").performClick();

        // With the minute wheel back at 1, two hour taps make 2 h 1 min, one minute over the
        // 2-hour maximum.
        tap(amber, "loopView_hour", 1);
        tap(amber, "loopView_hour", 1);
        tap(amber, "loopView_mint", 1);
        AppDriver.viewWithId(amber, "rl_start").performClick();
        AppDriver.viewWithText(amber, "Maximum time allowed 2 hours 0 minutes");
        // Waits before the negative checks, so that a late signal or start would still be caught.
        AppDriver.pass(1000);
        assertNull(CounterClass.getFormatedTime());
        assertEquals(0, sent("AMST"));
        assertNull(started(i -> Intent.ACTION_CALL.equals(i.getAction())));
    }

    /**
     * At the pre-alert mark (2 minutes left) the "Amber Alert" notification shows and repeats every 10 s; at zero
     * AMEXP goes out once and RedAlertActivity opens and sends its alert.
     */
    @Test
    public void preAlertRepeatsThenExpiryRaisesTheRedAlert() {
        Activity amber = amberScreen("07700900001");
        tap(amber, "loopView_mint", 1);
        tap(amber, "loopView_mint", 1);
        AppDriver.viewWithId(amber, "rl_start").performClick();
        // The timer is 3 minutes, so after 59 s 2:01 is left, just before the 2-minute mark and
        // with no notification yet; 2 s later 1:59 is left and it shows.
        idle(59_000);
        assertNull(preAlert());
        idle(2_000);
        assertNotNull(preAlert());
        // Clearing everything proves that the next notification is a fresh repeat posted within 10
        // s, not the first one still showing.
        app.getSystemService(NotificationManager.class).cancelAll();
        idle(10_000);
        assertNotNull(preAlert());

        // 59 + 2 + 10 + 110 = 181 s, one second past the 180 s timer.
        idle(110_000);
        AppDriver.waitFor(() -> amber.isFinishing());
        // Robolectric does not launch requested activities, so the red alert screen is built from
        // the intent the amber screen sent.
        Robolectric.buildActivity(RedAlertActivity.class, started(AmberTest::redAlert)).setup();
        AppDriver.waitFor(() -> sent("EMG") == 1);
        idle(5_000);
        AppDriver.pass(1000);
        assertEquals(1, sent("AMEXP"));
        // The first red alert intent was consumed above, so null here means expiry asked for it
        // only once.
        assertNull(started(AmberTest::redAlert));
    }

    /** A default-template account stores no minimum: a turned wheel is kept when the screen is opened again. */
    @Test
    public void reopeningKeepsTheTurnedWheelWithoutAStoredMinimum() {
        // Account 07700900002 uses the default template: one +1 tap yields interval "6", so the
        // reopened screen must have kept the turned wheel.
        Activity amber = amberScreen("07700900002");
        tap(amber, "loopView_mint", 1);
        AppDriver.viewWithId(amber, "iv_back").performClick();
        AppDriver.viewWithId(AppDriver.settle(amber), "btnAmber").performClick();
        Activity again = AppDriver.next();
        AppDriver.viewWithId(again, "rl_start").performClick();
        AppDriver.waitFor(() -> sent("AMST") == 1);
        assertEquals("6", signal("AMST").interval);
        AppDriver.viewWithId(again, "rl_stop").performClick();
    }

    /** Offline with the `sms` setting "0": each signal is queued in the database; the call and red alert still follow. */
    @Test
    public void offlineSignalsAreQueued() {
        Activity amber = amberScreen("07700900001");
        // No active network: with `sms` "0" each signal is written to the database instead of
        // being sent.
        offline();
        AppDriver.viewWithId(amber, "rl_start").performClick();
        // The alert call is still placed while offline.
        assertNotNull(started(i -> Intent.ACTION_CALL.equals(i.getAction())));
        idle(1_000);
        AppDriver.viewWithId(amber, "rl_extend").performClick();
        AppDriver.viewWithId(amber, "rl_stop").performClick();
        AppDriver.viewWithId(amber, "rl_start").performClick();
        // Start uses the starting 1 minute, so 61 s passes expiry; the extra second lets the work
        // that expiry posts run.
        idle(61_000);
        idle(1_000);
        assertNotNull(started(AmberTest::redAlert));
        List<String> queued = new ArrayList<>();
        for (AllSignalModel row : new DatabaseHelper(app).getAllSignals()) {
            queued.add(row.getMessageType());
            // Every queued row carries the position stored by amberScreen.
            assertEquals("53.79", row.getCurrentLat());
            assertEquals("-1.54", row.getCurrentLng());
        }
        // The order follows the button presses, Start, Extend, Stop, Start, and then the expiry.
        assertEquals(List.of("AMST", "AMEX", "AMSP", "AMST", "AMEXP"), queued);
        AppDriver.pass(1000);
        assertEquals(0, sent("AMST") + sent("AMEXP"));
    }

    /** Offline with the `sms` setting "1" (the default template): AMST and then AMEXP go by SMS, each in its own text. */
    @Test
    public void offlineSignalsGoBySmsWhenTheSettingSaysSo() {
        Activity amber = amberScreen("07700900002");
        offline();
        AppDriver.viewWithId(amber, "rl_start").performClick();
        assertTrue(lastSms().contains(",AMST,"));
        // This account's timer starts at 5 minutes (one tap gave 6 in the reopening test), so 5
        // min + 1 s is just past expiry.
        idle(5 * 60_000 + 1_000);
        assertTrue(lastSms().contains(",AMEXP,"));
        // The SMS goes to the account's configured number, not to the login number.
        assertEquals("07700900000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    /** With Settings' SIP switch on, Start opens the SIP call dialog instead of a phone call; it reports the stand-in's answer. */
    @Test
    public void sipSwitchRoutesTheAlertCallToTheSipDialog() {
        Activity home = AppDriver.login("07700900001");
        AppDriver.viewWithId(home, "btnSetting").performClick();
        Activity settings = AppDriver.next();
        View sip = AppDriver.viewWithId(settings, "btn_sip");
        // A down touch followed by a click, as a finger produces both, flips the switch.
        sip.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        sip.performClick();
        assertEquals("1", app.getSharedPreferences("OrbisRedAlertPrefs", Context.MODE_PRIVATE).getString("SipCall", ""));

        AppDriver.viewWithId(home, "btnAmber").performClick();
        Activity amber = AppDriver.next();
        // Reset after Settings so that only signals caused by the amber screen count.
        from = stub.signals().size();
        AppDriver.viewWithId(amber, "rl_start").performClick();
        AppDriver.viewWithText(amber, "Hang up");
        // The test device has no SIP support, so the dialog shows the app's toast, and no phone
        // call intent goes out in place of it.
        assertEquals("SIP is not supported on this device", ShadowToast.getTextOfLatestToast());
        assertNull(started(i -> Intent.ACTION_CALL.equals(i.getAction())));
        AppDriver.waitFor(() -> sent("AMST") == 1);
        AppDriver.viewWithText(amber, "Hang up").performClick();
        // Hang up closes the dialog, which removes its call-state view.
        assertNull(AppDriver.viewWithId(amber, "txtCallState"));
        AppDriver.viewWithId(amber, "rl_stop").performClick();
    }

    private Activity amberScreen(String number) {
        CounterClass.setFormatedTime(); // a new process: no amber counts yet
        // Granted up front so the call and SMS paths run instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        Activity home = AppDriver.login(number);
        // The last fix, stored as the location service stores it; the screen reads it on opening.
        home.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("currentLATTITUDE", "53.79").putString("currentLONGITUDE", "-1.54").commit();
        AppDriver.viewWithId(home, "btnAmber").performClick();
        Activity amber = AppDriver.next();
        from = stub.signals().size();
        // Drains the services started during login, so a later service(true, …) finds only those
        // started from the amber screen.
        while (shadowOf(app).getNextStartedService() != null) {
            // only what the amber screen starts counts
        }
        return amber;
    }

    /** Taps a wheel below (+1) or above (-1) its centre, as a finger steps it by one item. */
    private static void tap(Activity activity, String wheel, int step) {
        View view = AppDriver.viewWithId(activity, wheel);
        // The bottom edge (height − 1) steps the wheel forward and the top edge (y = 1) steps it
        // back; a 300 px wheel gets y = 299 for +1.
        float y = step > 0 ? view.getHeight() - 1 : 1;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, y));
    }

    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; x is fixed at 1 and meta state at 0, so
        // only y steers the wheel.
        return MotionEvent.obtain(now, now, action, 1, y, 0);
    }

    private static void idle(long millis) {
        // Runs every main-looper task that falls due within the span and moves forward the clock
        // the countdowns read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, String id) {
        return ((android.widget.TextView) AppDriver.viewWithId(activity, id)).getText().toString();
    }

    private void offline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private int sent(String type) {
        int count = 0;
        for (StubServer.Signal s : stub.signals().subList(from, stub.signals().size())) {
            // Only entries of kind "signal" with a matching type count; other kinds the stub
            // records are ignored.
            count += s.kind.equals("signal") && s.type.equals(type) ? 1 : 0;
        }
        return count;
    }

    private StubServer.Signal signal(String type) {
        for (StubServer.Signal s : stub.signals().subList(from, stub.signals().size())) {
            if (s.kind.equals("signal") && s.type.equals(type)) {
                return s;
            }
        }
        return null;
    }

    /** The first activity the app asked for that matches, or null; the others are passed over. */
    private Intent started(Predicate<Intent> wanted) {
        Intent intent;
        // Intents that don't match are consumed and dropped, so the order of started() calls
        // within a test matters.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (wanted.test(intent)) {
                return intent;
            }
        }
        return null;
    }

    private Intent service(boolean start, Class<?> type) {
        Intent intent;
        // start chooses the started-service queue, otherwise the stopped one; both are consumed
        // the same way as in started().
        while ((intent = start ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static boolean redAlert(Intent intent) {
        // Implicit intents such as ACTION_CALL have no component and never match.
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(RedAlertActivity.class.getName());
    }

    private Notification preAlert() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The pre-alert is recognised only by its title.
            if ("Amber Alert".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    private static String lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }
}
