/*
 * Drives UpdateCoordinatesFusedApiService the way the alarm manager would: after a login arms the
 * alarm, alarm() finds the scheduled alarm whose saved intent targets the service, and fire()
 * triggers it and hands the start intent to one service controller kept for the whole test.
 * Positions come from the shadow LocationManager's last known GPS fix, time moves by idling the
 * main looper, and what the app reports is read back from the stub server's signal log. Counting
 * starts at the index kept in from, so signals from the login or earlier steps are not counted.
 */
package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import com.torlaVik.Util.CounterClass;
import com.torlaVik.activity.RedAlertActivity;
import com.torlaVik.activity.SetAmberActivity;
import com.torlaVik.services.UpdateCoordinatesFusedApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

/** UpdateCoordinatesFusedApiService, started by the alarm the login arms. */
@RunWith(RobolectricTestRunner.class)
public class CoordinatesServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Calling server() here starts the stub server if needed before any test logs in.
     */
    private final StubServer stub = AppDriver.server();
    /**
     * Created on the first fire and reused, so later alarms reach the same running service
     * instance.
     */
    private ServiceController<UpdateCoordinatesFusedApiService> service;
    /**
     * Index into the stub server's signal list where counting starts; sent() only looks from here
     * to the end.
     */
    private int from;

    /** The alarm starts the service, which arms itself again one coordinatesRefreshTime (45 s) later. */
    @Test
    public void alarmStartsTheServiceWhichReArmsIt() {
        AppDriver.login("07700900001");
        // Bounds the trigger time by 45 s after a moment taken before the fire and 45 s after one
        // taken after it; for example, with before = 1000 and the check at 1200, the trigger must
        // lie between 46000 and 46200.
        long before = System.currentTimeMillis();
        fire(alarm());
        ShadowAlarmManager.ScheduledAlarm next = alarm();
        assertNotNull(next);
        assertTrue(next.triggerAtTime >= before + 45_000 && next.triggerAtTime <= System.currentTimeMillis() + 45_000);
    }

    /**
     * With the HomeSafe point stored at login (radius 100 m): leaving it gives "HomeSafe Exited" and HSL once;
     * coming back gives "HomeSafe Entered" and HSE once, and stops the running amber (AMSP).
     */
    @Test
    public void homeSafeExitAndEntryAreReportedOnce() {
        Activity home = AppDriver.login("07700900001");
        // Signals sent during the login are left out of the counts from here.
        from = stub.signals().size();
        // About 1 km north of the return fix used further down (0.009245 degrees of latitude), far
        // beyond the 100 m radius.
        at(53.8100, -1.549077);
        // Fired twice, yet the test expects exactly one HSL, so the second start must not report
        // the exit again.
        fire(alarm());
        fire(alarm());
        AppDriver.waitFor(() -> sent("HSL") == 1);
        assertEquals("HomeSafe Exited - Orbis RedAlert", title());

        // An amber timer is started from the home screen so that coming back can be shown to stop
        // it.
        AppDriver.viewWithId(home, "btnAmber").performClick();
        Activity amber = AppDriver.next();
        AppDriver.viewWithId(amber, "rl_start").performClick();
        AppDriver.waitFor(() -> sent("AMST") == 1);
        // Lets the amber run 2 s of looper time before the return.
        idle(2_000);
        at(53.800755, -1.549077);
        fire(alarm());
        fire(alarm());
        AppDriver.waitFor(() -> sent("HSE") == 1 && sent("AMSP") == 1);
        assertEquals("HomeSafe Entered - Orbis RedAlert", title());
        // Stopping the amber is expected to clear the counter's formatted time.
        assertNull(CounterClass.getFormatedTime());
        // One more second of real time lets any late duplicate reach the server before both counts
        // are checked again.
        AppDriver.pass(1000);
        assertEquals(1, sent("HSL"));
        assertEquals(1, sent("HSE"));
    }

    /** In a new process (no amber screen) the stored time left resumes; at zero AMEXP goes out and RedAlertActivity opens. */
    @Test
    public void storedAmberResumesAndExpiresToTheRedAlert() {
        AppDriver.login("07700900001");
        // Clears the amber screen's ticker and the counter's time, as in a fresh process, so only
        // the stored millisInFuture can drive the countdown.
        SetAmberActivity.timerTick = null;
        CounterClass.setFormatedTime();
        SharedPreferences preferences = app.getSharedPreferences("OrbisRedAlertPrefs", Context.MODE_PRIVATE);
        // Stores 60 s left; commit, unlike apply, has written it before the alarm fires.
        preferences.edit().putString("millisInFuture", "60000").commit();
        from = stub.signals().size();
        fire(alarm());
        // At 30 s of the 60 no AMEXP is expected; the next 31 s pass the end with 1 s to spare.
        idle(30_000);
        assertEquals(0, sent("AMEXP"));
        idle(31_000);
        AppDriver.waitFor(() -> sent("AMEXP") == 1);
        // On expiry the stored time is expected to be an empty string; the null default would show
        // it had been removed instead.
        assertEquals("", preferences.getString("millisInFuture", null));
        Intent intent;
        // Drains the started-activity queue up to the red alert screen; if it never appears the
        // loop ends on null and the next assertion fails.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null
                && !RedAlertActivity.class.getName().equals(intent.getComponent().getClassName())) {
            // passes over the other screens started meanwhile
        }
        assertNotNull(intent);
    }

    /** An empty refresh time cannot re-arm the alarm: the wake lock is still released and the stored amber resumes. */
    @Test
    public void emptyRefreshTimeReleasesTheWakeLockAndTheAmberStillResumes() {
        AppDriver.login("07700900001");
        SetAmberActivity.timerTick = null;
        CounterClass.setFormatedTime();
        // An empty coordinatesRefreshTime leaves no interval to re-arm with; the amber time goes
        // in the same commit.
        app.getSharedPreferences("OrbisRedAlertPrefs", Context.MODE_PRIVATE).edit()
                .putString("coordinatesRefreshTime", "").putString("millisInFuture", "60000").commit();
        from = stub.signals().size();
        fire(alarm());
        // The latest wake lock made through the shadow power manager is checked by its tag and
        // must already be released after the start command.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("FCFCFCFC", shadowOf(lock).getTag());
        assertFalse(lock.isHeld());
        // 61 s passes the stored 60 s, so the amber still expires although re-arming failed.
        idle(61_000);
        AppDriver.waitFor(() -> sent("AMEXP") == 1);
    }

    /** The alarm restarts the service while the stored amber runs: the pre-alert (0 min 30 s) still comes once. */
    @Test
    public void restartDuringAResumedAmberKeepsOneTickLoop() {
        AppDriver.login("07700900001");
        SetAmberActivity.timerTick = null;
        CounterClass.setFormatedTime();
        // A pre-alert 0 min 30 s before the end of a 60 s amber, so it is due 30 s after the
        // start.
        app.getSharedPreferences("OrbisRedAlertPrefs", Context.MODE_PRIVATE).edit().putString("millisInFuture", "60000")
                .putString("AmberTimerPreAlertMinutes", "0").putString("AmberTimerPreAlertSecond", "30").commit();
        fire(alarm());
        idle(2_000);
        // This second fire comes 2 s in, while the resumed countdown runs; a second tick loop
        // would show the pre-alert twice.
        fire(alarm());
        // 2 s + 26 s = 28 s in, just before the pre-alert; the toasts are then reset so only those
        // of the next 4 s count.
        idle(26_000);
        ShadowToast.reset();
        idle(4_000);
        assertEquals("00:30", ShadowToast.getTextOfLatestToast());
        // Exactly one toast between 28 s and 32 s shows a single loop is ticking.
        assertEquals(1, ShadowToast.shownToastCount());
        // Idles past the 60 s end of the amber.
        idle(30_000);
    }

    /** The button's scan fails while Bluetooth is off; the next start, with Bluetooth on, scans again. */
    @Test
    public void failedButtonScanIsTriedAgainOnTheNextStart() {
        AppDriver.login("07700900001");
        // Clears any held connection and scan subscription so the service has to start a scan of
        // its own.
        OrbisRedAlert.bleDeviceConnection = null;
        UpdateCoordinatesFusedApiService.Companion.setScanningDisposable(null);
        // A stored Connected status for the button; the test expects the service to scan for it on
        // each start.
        app.getSharedPreferences("OrbisRedAlertPrefs", Context.MODE_PRIVATE).edit()
                .putString("SpotiPalDeviceStatus", "Connected").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        fire(alarm());
        // With Bluetooth off the start registers no scan callback.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        shadowOf(adapter).setEnabled(true);
        fire(alarm());
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Disposes the scan and clears the static handle so neither carries into later tests.
        UpdateCoordinatesFusedApiService.Companion.getScanningDisposable().dispose();
        UpdateCoordinatesFusedApiService.Companion.setScanningDisposable(null);
    }

    /** The scheduled alarm that starts UpdateCoordinatesFusedApiService, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Returns the first scheduled alarm whose pending intent targets the service; other alarms
        // the app set are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (UpdateCoordinatesFusedApiService.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm as the system does: its intent reaches the (running or new) service's onStartCommand. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Firing sends the pending intent, which Robolectric records as a started service instead
        // of running it, so the intent is taken from the started-service queue.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null
                && !UpdateCoordinatesFusedApiService.class.getName().equals(intent.getComponent().getClassName())) {
            // passes over the other services started meanwhile
        }
        // Only the first fire creates the service; later fires deliver another start command to
        // the same instance.
        if (service == null) {
            service = Robolectric.buildService(UpdateCoordinatesFusedApiService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    /** The device's GPS fix. */
    private void at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Only the last known GPS location changes; the service sees it on the next alarm.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Moves the main looper's clock and runs what falls due, without waiting in real time as
     * AppDriver.pass does.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Counts entries of kind signal with this type, from index from to the end of the log.
     */
    private int sent(String type) {
        int count = 0;
        for (StubServer.Signal s : stub.signals().subList(from, stub.signals().size())) {
            count += s.kind.equals("signal") && s.type.equals(type) ? 1 : 0;
        }
        return count;
    }

    /** The title of the HomeSafe / amber notification (id 1). */
    private String title() {
        // Returns the first posted notification whose title starts with HomeSafe, or null when
        // none does.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            if (title != null && title.startsWith("HomeSafe")) {
                return title;
            }
        }
        return null;
    }
}
