/*
 * Tests the periodic PUD position signal under the two gpsposcriteria values "3" and "4" that the
 * accounts get at login. Before each test, a GPS last known location and the permission are set
 * and the alarm shadow is captured. fire plays an alarm by hand, runs the service it targets and
 * returns the services that service starts, and pud waits for the first PUD sent after a given
 * signal index. Re-armed alarms are checked against a fifteen minute interval with one minute of
 * tolerance.
 */
package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.torlaVik.services.BackgroundDetectedActivitiesService;
import com.torlaVik.services.UpdateCoordinatesFusedApiService;
import com.torlaVik.services.UpdateLocationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Periodic positions (PUD) by criterion "3" (alarm) and "4" (activity recognition). */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {

    /**
     * 15 × 60 × 1000 = 900000 ms.
     */
    private static final long FIFTEEN_MINUTES = 15 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    @Before
    public void gpsFix() {
        // The permission and a GPS last known location are set before any test logs in, so
        // services that read the position find one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(53.7996, -1.5491);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets the given class, and fails the
     * test if none does.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + service.getSimpleName());
    }

    /** Fires the service's alarm and runs the service the system starts; returns the services it starts. */
    private List<String> fire(Class<? extends Service> service) {
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the services started before
        }
        // Firing records a service start, which the next line takes as the intent to build the
        // service with.
        alarms.fireAlarm(alarm(service));
        Robolectric.buildService(service, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        List<String> started = new ArrayList<>();
        Intent next;
        // Collects every service started while the fired service ran, by class name.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            started.add(next.getComponent().getClassName());
        }
        return started;
    }

    /**
     * Only signals at index from or later count, so PUDs sent earlier are ignored; it waits for a
     * match, then returns the first one.
     */
    private static StubServer.Signal pud(StubServer server, int from, String number) {
        AppDriver.waitFor(() -> server.signals().subList(from, server.signals().size()).stream()
                .anyMatch(s -> s.type.equals("PUD") && s.number.equals(number)));
        return server.signals().subList(from, server.signals().size()).stream()
                .filter(s -> s.type.equals("PUD") && s.number.equals(number)).findFirst().get();
    }

    @Test
    public void criterion3AlarmSendsCurrentPositionAndRearms() {
        StubServer server = AppDriver.server();
        AppDriver.login("07700900001");
        assertEquals("3", SettingsTest.prefs().getString("gpsposcriteria", ""));
        int from = server.signals().size();
        // This new position is set after login, so a PUD carrying 53.8102 and -1.5603 shows the
        // service read the current location, not the one set in gpsFix.
        fix(53.8102, -1.5603);
        fire(UpdateLocationIntentService.class);
        StubServer.Signal sent = pud(server, from, "07700900001");
        assertEquals(53.8102, Double.parseDouble(sent.lat), 1e-6);
        assertEquals(-1.5603, Double.parseDouble(sent.lng), 1e-6);
        // armed again one PUD interval (PUD_TIMER "15" minutes) ahead
        assertEquals(System.currentTimeMillis() + FIFTEEN_MINUTES, alarm(UpdateLocationIntentService.class).triggerAtTime, 60000);

        // Under criterion "3", the coordinates service does not start activity recognition.
        assertFalse(fire(UpdateCoordinatesFusedApiService.class).contains(BackgroundDetectedActivitiesService.class.getName()));
    }

    @Test
    public void criterion4SchedulesPudAndActivityRecognitionRunsWithoutPlayServices() {
        StubServer server = AppDriver.server();
        int from = server.signals().size();
        AppDriver.login("07700900002");
        assertEquals("4", SettingsTest.prefs().getString("gpsposcriteria", ""));
        // from was taken before login, so this shows that login alone leads to a PUD under
        // criterion "4".
        pud(server, from, "07700900002");
        assertEquals(System.currentTimeMillis() + FIFTEEN_MINUTES, alarm(UpdateLocationIntentService.class).triggerAtTime, 60000);

        assertTrue(fire(UpdateCoordinatesFusedApiService.class).contains(BackgroundDetectedActivitiesService.class.getName()));
        // Running create, startCommand and destroy without an exception is the whole check on this
        // service.
        Robolectric.buildService(BackgroundDetectedActivitiesService.class).create()
                .startCommand(0, 1).destroy();
    }
}
