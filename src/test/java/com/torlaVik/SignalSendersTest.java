/*
 * Drives the app's signal senders (PwonSignal, UpdateLocationSignal, ServiceCall) under
 * Robolectric against the server from AppDriver. Each test then checks what reached the server,
 * what SMS the shadow SMS manager recorded and what was queued in the local database. Every test
 * logs in first. Most count the matching server records before sending and wait for that count to
 * grow, so records the server already holds do not change the result. Offline cases cut the
 * network through the connectivity shadow, and the static DashboardActivity.gpsPosition is reset
 * after every test.
 */
package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.activity.DashboardActivity;
import com.torlaVik.database.DatabaseHelper;
import com.torlaVik.model.AllSignalModel;
import com.torlaVik.networking.PwonSignal;
import com.torlaVik.networking.ServiceCall;
import com.torlaVik.networking.UpdateLocationSignal;
import com.torlaVik.networking.WebRequest;
import com.torlaVik.services.FallDetectService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

import stubserver.StubServer;

/** PwonSignal, TriggerSignal and ServiceCall as their callers use them, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class SignalSendersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's own preference file, so tests can seed coordinates and read the keys the senders
     * leave behind.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
    /**
     * account() on this server hands out its live Account object, so a change made to it shows up
     * in the server's replies.
     */
    private final StubServer stub = AppDriver.server();

    /** The fall service, ServiceCall's one caller (it passes itself). */
    private FallDetectService fallService() {
        // Robolectric's sensor manager starts with no sensors, so an accelerometer is registered
        // before the service is created.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return Robolectric.buildService(FallDetectService.class).create().get();
    }

    /**
     * Clearing the last SMS also makes lastSms() return null when a test's own send produced none,
     * which the null checks in the queued and restricted cases rely on.
     */
    private void goOffline() {
        // A null active network is how the connectivity shadow reports no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();   // the SMS manager outlives a test
    }

    private List<StubServer.Signal> received(String kind, String type, String number) {
        List<StubServer.Signal> signals = stub.signals();
        // signals() returns a copy, so filtering it leaves the server's list intact; matching
        // records keep their arrival order.
        signals.removeIf(s -> !s.kind.equals(kind) || !s.type.equals(type) || !s.number.equals(number));
        return signals;
    }

    private StubServer.Signal next(String type, int before) {
        // Waits for more than before records of this type from 07700900001 and returns the one at
        // index before, the first to arrive after the count; with before = 2 it waits for a third
        // and returns get(2).
        AppDriver.waitFor(() -> received("signal", type, "07700900001").size() > before);
        return received("signal", type, "07700900001").get(before);
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        // Null when no text was sent since goOffline() cleared the shadow.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @After
    public void clearGpsPosition() {
        // gpsPosition is static and outlives a test; a "1" left behind would blank the coordinates
        // in the next test's sends.
        DashboardActivity.gpsPosition = "";
    }

    @Test
    public void pwonSignalGoesToServerOnlineAndBySmsOffline() {
        Activity home = AppDriver.login("07700900001");
        int pud = received("signal", "PUD", "07700900001").size();
        // The location update comes first because the offline emergency SMS below is expected to
        // carry these same coordinates.
        UpdateLocationSignal.sendUpdateSignal(home, 53.79, -1.54);
        StubServer.Signal signal = next("PUD", pud);
        assertEquals("53.79", signal.lat);
        assertEquals("-1.54", signal.lng);

        goOffline();
        PwonSignal.sendPWONSignal(home, "EMG");
        assertEquals("07700900000", lastSms().getDestinationAddress());
        // matches() covers the whole text, so it must end right at the comma after the version,
        // unlike the fall SMS, which ends in 32 lowercase hex characters.
        assertTrue(lastSms().getText(), lastSms().getText().matches("PRT,\\d{12},.*,07700900001,EMG,.*,GPS,,,v1\\.2\\.1,"));
        assertTrue(lastSms().getText(), lastSms().getText().contains(",EMG,53.79,-1.54,"));
    }

    @Test
    public void fdaOnlineSendsTriggerAndSignalAndTheReplyClearsTheTrigger() {
        AppDriver.login("07700900001");
        int fda = received("signal", "FDA", "07700900001").size();
        int triggers = received("trigger", "Trigger", "07700900001").size();
        ServiceCall.sendSignal(fallService());
        // The trigger flag is already set when sendSignal returns, before any server reply.
        assertEquals("1", prefs.getString("FallDetectTrigger", ""));
        next("FDA", fda);
        assertEquals(triggers + 1, received("trigger", "Trigger", "07700900001").size());
        // The server's reply removes the flag, and Triggerfrom then names the fall detector as the
        // source.
        AppDriver.waitFor(() -> !prefs.contains("FallDetectTrigger"));
        assertEquals("FallDetect", prefs.getString("Triggerfrom", ""));
    }

    @Test
    public void fdaOfflineIsQueuedAndShownOnTheHome() {
        Activity home = AppDriver.login("07700900001");
        int triggers = received("trigger", "Trigger", "07700900001").size();
        // The queued row's coordinates come from these preference keys, spelled as the app spells
        // them.
        prefs.edit().putString("currentLATTITUDE", "53.79").putString("currentLONGITUDE", "-1.54").commit();
        goOffline();
        ServiceCall.sendSignal(fallService());
        // Read straight after the call with no wait, because the offline send has queued the row
        // before it returns.
        List<AllSignalModel> queue = new DatabaseHelper(app).getAllSignals();
        assertEquals(1, queue.size());
        assertEquals("53.79", queue.get(0).getCurrentLat());
        assertEquals("-1.54", queue.get(0).getCurrentLng());
        assertEquals("FDA", queue.get(0).getMessageType());
        assertEquals("07700900001", queue.get(0).getNumber());
        AppDriver.waitFor(() -> true);
        AppDriver.viewWithText(home, "Offline signals: 1");
        // This account sends no SMS offline, unlike 07700900002 below; no trigger reached the
        // server, so no reply cleared the flag.
        assertNull(lastSms());
        assertEquals(triggers, received("trigger", "Trigger", "07700900001").size());
        assertEquals("1", prefs.getString("FallDetectTrigger", ""));
    }

    @Test
    public void fdaTheServerDoesNotTakeIsQueued() {
        AppDriver.login("07700900001");
        WebRequest.ApiInterface server = WebRequest.apiInterface;
        // Every request now fails to reach a server while the device still counts as online.
        WebRequest.apiInterface = AppDriver.unreachableApi();
        try {
            ServiceCall.sendSignal(fallService());
            // Here the row appears only after the failed request, so the test waits for it.
            AppDriver.waitFor(() -> !new DatabaseHelper(app).getAllSignals().isEmpty());
        } finally {
            // Restored in finally so a failed wait does not leave later tests without the server.
            WebRequest.apiInterface = server;
        }
        assertEquals("FDA", new DatabaseHelper(app).getAllSignals().get(0).getMessageType());
    }

    @Test
    public void fdaOfflineWithSmsOnGoesBySms() {
        // Unlike 07700900001, this account sends by SMS when offline, and nothing is queued.
        AppDriver.login("07700900002");
        goOffline();
        ServiceCall.sendSignal(fallService());
        assertEquals("07700900000", lastSms().getDestinationAddress());
        assertTrue(lastSms().getText(), lastSms().getText().matches("PRT,\\d{12},.*,07700900002,FDA,.*,GPS,,,v1\\.2\\.1,[0-9a-f]{32}"));
        assertTrue(new DatabaseHelper(app).getAllSignals().isEmpty());
    }

    @Test
    public void restrictedAccountSendsNothing() {
        StubServer.Account account = stub.account("07700900001");
        // The server's kill_signal reply carries this status back to the app.
        account.restriction = "0";
        try {
            Activity home = AppDriver.login("07700900001");
            // Sends are tried only once the app has stored the restricted status.
            AppDriver.waitFor(() -> "0".equals(prefs.getString("FCMSignalStatus", "")));
            int emg = received("signal", "EMG", "07700900001").size();
            int fda = received("signal", "FDA", "07700900001").size();
            PwonSignal.sendPWONSignal(home, "EMG");
            ServiceCall.sendSignal(fallService());
            // Half a second for any request to arrive before the counts are compared.
            AppDriver.pass(500);
            assertEquals(emg, received("signal", "EMG", "07700900001").size());
            assertEquals(fda, received("signal", "FDA", "07700900001").size());

            goOffline();
            // Removed first, so the null check below shows that the blocked send wrote no
            // PwonStatus.
            prefs.edit().remove("PwonStatus").commit();
            PwonSignal.sendPWONSignal(home, "EMG");
            assertNull(lastSms());
            assertNull(prefs.getString("PwonStatus", null));
        } finally {
            // Restored even on failure, since the change sits on the server's account object
            // rather than in this test.
            account.restriction = "1";
        }
    }

    @Test
    public void gpsPositionOneBlanksTheCoordinates() {
        Activity home = AppDriver.login("07700900001");
        UpdateLocationSignal.sendUpdateSignal(home, 53.79, -1.54);
        int emg = received("signal", "EMG", "07700900001").size();
        int fda = received("signal", "FDA", "07700900001").size();

        DashboardActivity.gpsPosition = "1";
        PwonSignal.sendPWONSignal(home, "EMG");
        // With gpsPosition "1", the emergency signal's lat is a single space.
        assertEquals(" ", next("EMG", emg).lat);
        assertEquals("", DashboardActivity.gpsPosition);   // PwonSignal blanks one send only

        // Set again because PwonSignal cleared it.
        DashboardActivity.gpsPosition = "1";
        ServiceCall.sendSignal(fallService());
        // The fall signal blanks lat to an empty string instead of a space.
        assertEquals("", next("FDA", fda).lat);

        goOffline();
        PwonSignal.sendPWONSignal(home, "EMG");
        // Offline, both coordinates appear in the SMS as single spaces.
        assertTrue(lastSms().getText(), lastSms().getText().contains(",07700900001,EMG, , ,"));
    }
}
