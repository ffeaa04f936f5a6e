/*
 * Tests reach the settings and device info screens from a logged-in home. They check the texts
 * shown, the intents the links start, the values stored for the SIP switch, and what logout does
 * to the server, services, alarms and preferences. The static helpers are shared: the notification
 * test uses text and prefs and passes started() as the intent it builds its activity with.
 */
package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.activity.DeviceInfoActivity;
import com.torlaVik.activity.EscalationActivity;
import com.torlaVik.activity.LogDetailActivity;
import com.torlaVik.activity.LoginActivity;
import com.torlaVik.activity.SettingActivity;
import com.torlaVik.activity.TordaLioPaireBluetoothActivity;
import com.torlaVik.services.SOSService;
import com.torlaVik.services.UpdateCoordinatesFusedApiService;
import com.torlaVik.services.UpdateLocationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The settings screen, logout, and the device info screen, each reached from the home. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Taps a view on one screen and returns the activity that tap started.
     */
    static Activity open(Activity from, String buttonId) {
        AppDriver.viewWithId(from, buttonId).performClick();
        return AppDriver.next();
    }

    static String text(Activity activity, String id) {
        return ((TextView) AppDriver.viewWithId(activity, id)).getText().toString();
    }

    /**
     * Takes the next started activity's intent without creating the activity, so a click can be
     * checked by its target or data alone.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The app's preference file named by GlobalConstants.PREF_NAME, read by tests after app
     * actions and written by some before them.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void settingsShowsProfileStoresSipAndOpensItsScreens() {
        Activity home = AppDriver.login("07700900001");
        Activity settings = open(home, "btnSetting");
        assertTrue(settings instanceof SettingActivity);
        // The profile fields and the readable forms of the account's criterion, timers and
        // escalation setting, as shown after login.
        assertEquals("Alex Morgan", text(settings, "et_name"));
        assertEquals("1 Park Row, Leeds", text(settings, "et_address"));
        assertEquals("All Signals And Timer", text(settings, "txtGpsPositioningCriteria"));
        assertEquals("0 Hours 1 Minute", text(settings, "txtMinAmberTimer"));
        assertEquals("Allowed", text(settings, "txtEscalation"));
        assertEquals("15 Minutes", text(settings, "txtGpsPosition"));

        CompoundButton sip = (CompoundButton) AppDriver.viewWithId(settings, "btn_sip");
        assertFalse(sip.isChecked());
        // A down event reaches the switch before the click, as it would in a real tap.
        sip.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        sip.performClick();
        assertEquals("ON", text(settings, "txtSIP"));
        // The SIP state is stored under two keys: SIPCALL holds a word and SipCall holds "1".
        assertEquals("Activated", prefs().getString("SIPCALL", ""));
        assertEquals("1", prefs().getString("SipCall", ""));
        // A newly opened settings screen shows the switch checked, read back from what was stored.
        assertTrue(((CompoundButton) open(home, "btnSetting").findViewById(R.id.btn_sip)).isChecked());

        // Each link is checked only through the next started intent; none of the screens it
        // targets is launched.
        AppDriver.viewWithId(settings, "tv_terms").performClick();
        Intent terms = started();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://app.example/android/hs2/terms/", terms.getDataString());
        AppDriver.viewWithId(settings, "tv_privacy").performClick();
        assertEquals("http://app.example/android/hs2/privacy/", started().getDataString());
        AppDriver.viewWithId(settings, "tv_offline_log").performClick();
        assertEquals(LogDetailActivity.class.getName(), started().getComponent().getClassName());
        AppDriver.viewWithId(settings, "tv_esclation").performClick();
        assertEquals(EscalationActivity.class.getName(), started().getComponent().getClassName());
        AppDriver.viewWithId(settings, "tv_device_pair").performClick();
        assertEquals(TordaLioPaireBluetoothActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void logoutSendsPwoffStopsServicesAndShowsLogin() {
        StubServer server = AppDriver.server();
        Activity settings = open(AppDriver.login("07700900001"), "btnSetting");
        assertTrue(server.account("07700900001").loggedIn);
        int signals = server.signals().size();
        AppDriver.viewWithId(settings, "tv_logout").performClick();
        // Logout ends by finishing the settings screen, so the wait also covers the server call
        // made before that.
        AppDriver.waitFor(() -> settings.isFinishing());

        assertFalse(server.account("07700900001").loggedIn);
        List<String> sent = new ArrayList<>();
        // Signals sent since logout are turned into kind:type:number strings, so a failure message
        // lists all of them.
        AppDriver.waitFor(() -> server.signals().size() > signals);
        for (StubServer.Signal s : server.signals().subList(signals, server.signals().size())) {
            sent.add(s.kind + ":" + s.type + ":" + s.number);
        }
        assertTrue(sent.toString(), sent.contains("signal:PWOFF:07700900001"));
        Application app = RuntimeEnvironment.getApplication();
        List<String> stopped = new ArrayList<>();
        Intent service;
        // Drains every recorded stop, so the checks cover all services stopped during the test.
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            stopped.add(service.getComponent().getClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(SOSService.class.getName()));
        assertTrue(stopped.contains(UpdateLocationIntentService.class.getName()));
        assertTrue(stopped.contains(UpdateCoordinatesFusedApiService.class.getName()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // After logout, no scheduled alarm targets either location service.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String target = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            assertFalse(target, target.equals(UpdateLocationIntentService.class.getName())
                    || target.equals(UpdateCoordinatesFusedApiService.class.getName()));
        }
        // Logout removes the status and the criterion but keeps the phone number.
        assertNull(prefs().getString("STATUS", null));
        assertNull(prefs().getString("gpsposcriteria", null));
        assertEquals("07700900001", prefs().getString("number", ""));
        assertEquals(LoginActivity.class, AppDriver.settle(settings).getClass());
    }

    @Test
    public void deviceInfoShowsIdsModelCarrierAndVersion() {
        Application app = RuntimeEnvironment.getApplication();
        // The Android id and the carrier name are set before login so the device info screen reads
        // them when it opens.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Example Mobile");
        Activity info = open(AppDriver.login("07700900002"), "btnDeviceInfo");
        assertTrue(info instanceof DeviceInfoActivity);
        assertEquals("a1b2c3d4e5f60718", text(info, "tv_device_id"));
        // Model and version come from Build, so the expected values are whatever the test runtime
        // reports.
        assertEquals(Build.MODEL, text(info, "tv_model"));
        assertEquals("Example Mobile", text(info, "tv_carrier"));
        assertEquals(Build.VERSION.RELEASE, text(info, "tv_version"));
    }
}
