/*
 * Checks the launcher path and the home screen under Robolectric. It covers what the Application
 * sets up at start, the guide's pages leading to login, and the guide being skipped once logged
 * in. It also checks the screen each home button opens, the unread marker after returning home,
 * and the fingerprint lock dialog. AppDriver supplies the stub server, login and the hand-offs
 * between activities. The stub account's lock setting is changed only around one login and
 * restored in a finally block.
 */
package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.activity.DashboardActivity;
import com.torlaVik.activity.DeviceInfoActivity;
import com.torlaVik.activity.FallMoveDetectActivity;
import com.torlaVik.activity.LoginActivity;
import com.torlaVik.activity.MessageActivity;
import com.torlaVik.activity.NotificationActivity;
import com.torlaVik.activity.RedAlertActivity;
import com.torlaVik.activity.SetAmberActivity;
import com.torlaVik.activity.SettingActivity;
import com.torlaVik.activity.TordaLioSOSActivity;
import com.torlaVik.activity.UserGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPowerManager;

import stubserver.StubServer;

/** The start and guide, and the home: screens, unread marker, offline count, fingerprint lock. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** The app starts whole (channel, headset receiver, wake thread); the guide pages through ten slides to Start and login; a later launch skips it. */
    @Test
    public void guideNextToStartThenLaterLaunchGoesHome() {
        AppDriver.server();
        Application app = RuntimeEnvironment.getApplication();
        // The channel and the headset receiver exist before any activity is built, so the
        // Application set them up at start.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(OrbisRedAlert.CHANNEL_ID));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof DashboardActivity.MusicIntentReceiver));

        Activity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        // Nine NEXT taps go from slide 1 to slide 10, where START is shown.
        for (int slide = 1; slide < 10; slide++) {
            AppDriver.viewWithText(guide, "NEXT").performClick();
        }
        AppDriver.viewWithText(guide, "START").performClick();
        assertEquals(LoginActivity.class, AppDriver.settle(guide).getClass());

        AppDriver.login("07700900002");
        Activity again = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        // With a login saved, the guide finishes at once and hands off to the home.
        assertTrue(again.isFinishing());
        assertEquals(DashboardActivity.class, AppDriver.settle(again).getClass());
        AppDriver.waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null);   // the inactivity wake thread
    }

    /** Every home button opens its screen; in-app back returns home, whose unread marker follows RedUnred. */
    @Test
    public void homeButtonsOpenScreensAndBackReturnsHome() {
        Activity home = AppDriver.login("07700900001");
        assertTrue(AppDriver.viewWithId(home, "ivUnread").isShown());   // the account has unread messages
        // Each pair is a home button id and the activity it must start. One started intent is
        // consumed per click, so a button that started two activities would throw off the next
        // pair's check.
        Object[][] buttons = {{"btnRedAlert", RedAlertActivity.class}, {"btnAmber", SetAmberActivity.class},
                {"btnFallMove", FallMoveDetectActivity.class}, {"btnMessage", MessageActivity.class},
                {"btnNotification", NotificationActivity.class}, {"btnSetting", SettingActivity.class},
                {"btnDeviceInfo", DeviceInfoActivity.class}, {"btnSosButton", TordaLioSOSActivity.class}};
        for (Object[] button : buttons) {
            AppDriver.viewWithId(home, (String) button[0]).performClick();
            assertEquals(((Class<?>) button[1]).getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // RedUnred is set to "0" before leaving for the red alert screen, so the home built on
        // return reads it.
        prefs().edit().putString("RedUnred", "0").commit();
        AppDriver.viewWithId(home, "btnRedAlert").performClick();
        Activity redAlert = AppDriver.next();
        AppDriver.viewWithId(redAlert, "ivBack").performClick();
        Activity back = AppDriver.settle(redAlert);
        assertEquals(DashboardActivity.class, back.getClass());
        // After the return, no ivUnread view is found on the new home.
        assertFalse(AppDriver.viewWithId(back, "ivUnread") != null);
    }

    /**
     * With the account's fingerprint lock on, the home asks for a finger and a recognised one unlocks it;
     * returning from an inner screen does not ask again.
     */
    @Test
    public void fingerprintLockAsksUnlessBackFromInnerScreen() {
        StubServer stub = AppDriver.server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // The shadow reports hardware present with one enrolled fingerprint, and the permission is
        // granted above, so the home can offer the lock.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        // The flag is static and shared between home instances, so it is reset before the login
        // that should prompt.
        DashboardActivity.onbackPressForFingerPrint = false;
        Activity home;
        stub.account("07700900001").profile.put("finger_print_lock", "1");
        // The lock is on for this one login only. finally puts "0" back even if login fails, so
        // the shared stub account stays unlocked for other tests.
        try {
            home = AppDriver.login("07700900001");
        } finally {
            stub.account("07700900001").profile.put("finger_print_lock", "0");
        }
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        AppDriver.viewWithText(home, "Touch the fingerprint sensor");
        // Robolectric reports a recognised finger to the authentication callback the app
        // registered.
        fingerprints.authenticationSucceeds();
        AppDriver.waitFor(() -> !lock.isShowing());

        AppDriver.viewWithId(home, "btnRedAlert").performClick();
        Activity redAlert = AppDriver.next();
        AppDriver.viewWithId(redAlert, "ivBack").performClick();
        Activity back = AppDriver.settle(redAlert);
        assertEquals(DashboardActivity.class, back.getClass());
        // Passes when the latest dialog is still the lock, or when any newer dialog is not
        // showing.
        assertFalse(ShadowDialog.getLatestDialog() != lock && ShadowDialog.getLatestDialog().isShowing());
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
    }
}
