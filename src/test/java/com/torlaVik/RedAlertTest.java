/*
 * Tests the red alert raised from the home's button and from SOS presses, and checks what the stub
 * server receives after a given signal index. press plays screen-off and screen-on broadcasts,
 * which SOSService counts. SOSService is built here from the start intent recorded at login. The
 * number of presses needed follows the pressdetectedlevel preference.
 */
package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.activity.RedAlertActivity;
import com.torlaVik.services.SOSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

/** The red alert and SOS power-button presses. */
@RunWith(RobolectricTestRunner.class)
public class RedAlertTest {

    /**
     * A null type matches any type, which lets the button test check for a trigger without fixing
     * its type.
     */
    private static boolean received(StubServer stub, int from, String kind, String type) {
        List<StubServer.Signal> signals = stub.signals();
        return signals.subList(from, signals.size()).stream().anyMatch(s -> s.kind.equals(kind)
                && s.number.equals("07700900001") && (type == null || s.type.equals(type)));
    }

    /** From the home's button: nothing goes out on opening, the button sends the trigger and "EMG". */
    @Test
    public void redAlertButtonSendsTriggerAndEmg() {
        StubServer stub = AppDriver.server();
        Activity home = AppDriver.login("07700900001");
        AppDriver.viewWithId(home, "btnRedAlert").performClick();
        Activity redAlert = AppDriver.next();
        int before = stub.signals().size();
        // A second passes on the open screen first, so the check that nothing was sent also covers
        // what opening the screen might start.
        AppDriver.pass(1000);
        assertTrue(!received(stub, before, "signal", "EMG") && !received(stub, before, "trigger", null));
        AppDriver.viewWithId(redAlert, "btnSendRedAlert").performClick();
        AppDriver.waitFor(() -> received(stub, before, "signal", "EMG") && received(stub, before, "trigger", null));
        AppDriver.viewWithText(redAlert, "Red alert sent");
    }

    /**
     * With SOSService running, the account's press count (3 at level "0") opens the red alert with redalert
     * "2", which sends at once; one press fewer does nothing, and level "1" needs 5.
     */
    @Test
    public void sosPressesAtAccountLevelRaiseRedAlert() {
        StubServer stub = AppDriver.server();
        AppDriver.login("07700900001");
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        assertEquals("0", prefs.getString("pressdetectedlevel", ""));
        Intent started = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(SOSService.class.getName())).findFirst().get();
        Robolectric.buildService(SOSService.class, started).create().startCommand(0, 1);
        // Clears the activities started so far, so the null checks after the presses see only what
        // the presses start.
        shadowOf(app).clearNextStartedActivities();

        // Worked example: press(2) then press(1) broadcasts off, on, off, because each call starts
        // again from screen-off; the third broadcast opens the red alert at level "0".
        press(app, 2);
        assertNull(shadowOf(app).getNextStartedActivity());
        press(app, 1);
        assertEquals("2", prefs.getString("redalert", ""));
        assertEquals("SOS", prefs.getString("Triggerfrom", ""));
        // Taken before AppDriver.next hands over the red alert screen, so the signals it sends
        // fall after this index.
        int before = stub.signals().size();
        Activity redAlert = AppDriver.next();
        assertEquals(RedAlertActivity.class, redAlert.getClass());
        AppDriver.waitFor(() -> received(stub, before, "signal", "EMG") && received(stub, before, "trigger", "Trigger"));
        // Once the alert has been sent, redalert is emptied again.
        assertEquals("", prefs.getString("redalert", ""));

        prefs.edit().putString("pressdetectedlevel", "1").commit();
        // At level "1", four presses open nothing and the fifth opens the red alert.
        press(app, 4);
        assertNull(shadowOf(app).getNextStartedActivity());
        press(app, 1);
        assertEquals(RedAlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static void press(Application app, int times) {
        for (int i = 0; i < times; i++) {
            // Even i sends ACTION_SCREEN_OFF and odd i sends ACTION_SCREEN_ON; idling the main
            // looper after each lets the receiver handle it before the next one.
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
