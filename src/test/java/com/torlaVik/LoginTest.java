/*
 * Exercises LoginActivity against the stub server. The number is sent, the stub issues an OTP that
 * the test reads back, and the code is then typed or delivered by a broadcast shaped like the SMS
 * Retriever's. A successful login is judged by the next activity, the saved preferences, the
 * stub's signals, the started SOS service and the scheduled location alarms. Error paths are read
 * from toasts and alert dialogs, and one test calls ApiClient directly. Tests that need a reply
 * call AppDriver.server() before anything else.
 */
package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.torlaVik.Kotlin.ApiClient;
import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.activity.DashboardActivity;
import com.torlaVik.activity.LoginActivity;
import com.torlaVik.activity.UserGuideActivity;
import com.torlaVik.model.UserDataBeans;
import com.torlaVik.services.SOSService;
import com.torlaVik.services.UpdateCoordinatesFusedApiService;
import com.torlaVik.services.UpdateLocationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** Login by number and OTP, typed or by the SMS Retriever, and ApiClient.login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, the same file the app writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstants.PREF_NAME, 0);
    }

    private static void type(Activity activity, String id, String text) {
        ((TextView) AppDriver.viewWithId(activity, id)).setText(text);
    }

    /** A login screen that asked the server for a code for the number: the OTP dialog shows. */
    private static Activity askForOtp(String number) {
        // setup runs create, start and resume, so the views exist before text is typed.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "et_phone", number);
        AppDriver.viewWithId(login, "btn_login").performClick();
        // The OTP field exists only once the dialog is shown, and that follows the server's reply.
        AppDriver.waitFor(() -> AppDriver.viewWithId(login, "et_otp") != null);
        return login;
    }

    /** The SMS Retriever delivers the code's SMS. */
    private static void smsArrives(String code) {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        // The code sits inside a longer message, so the app has to pick it out of the text.
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your Orbis code is " + code + " FA+9qCX9VSu");
        // Delivered to receivers the app registered once the main looper runs.
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
    }

    /** The guide's Skip, the login screen, the OTP the server issued: the account is set up and the home opens. */
    @Test
    public void loginFromLauncherSetsUpAccountAndOpensHome() {
        StubServer stub = AppDriver.server();
        // Signals recorded before this login are skipped later, so only this login's PWON counts.
        int signals = stub.signals().size();
        Activity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        AppDriver.viewWithText(guide, "SKIP").performClick();
        Activity login = AppDriver.settle(guide);
        type(login, "et_phone", "07700900001");
        AppDriver.viewWithId(login, "btn_login").performClick();
        AppDriver.waitFor(() -> AppDriver.viewWithId(login, "et_otp") != null);
        type(login, "et_otp", stub.lastOtp("07700900001"));
        AppDriver.viewWithId(login, "btn_login_otp").performClick();
        Activity[] home = new Activity[1];
        // settle can return the same login screen until the verify reply arrives. The one-slot
        // array lets the lambda hand back the activity it found.
        AppDriver.waitFor(() -> (home[0] = AppDriver.settle(login)) != login);

        assertEquals(DashboardActivity.class, home[0].getClass());
        SharedPreferences prefs = prefs();
        assertEquals("1", prefs.getString("STATUS", ""));
        assertEquals("Alex Morgan", prefs.getString("Name", ""));
        assertEquals("1001", prefs.getString("L_INDEX", ""));
        assertEquals("07700900000", prefs.getString("redalertsmsnumber", ""));   // SettingsAPICall
        assertEquals("1", prefs.getString("FCMSignalStatus", ""));               // KillSignalAPICall
        assertTrue(stub.signals().subList(signals, stub.signals().size()).stream()
                .anyMatch(s -> s.type.equals("PWON") && s.number.equals("07700900001")));
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(SOSService.class.getName())));
        // Each alarm's PendingIntent is unwrapped to the service it will start. This shows both
        // location services are scheduled, not merely started once.
        List<String> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .map(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName())
                .collect(Collectors.toList());
        assertTrue(alarms.contains(UpdateCoordinatesFusedApiService.class.getName()));
        assertTrue(alarms.contains(UpdateLocationIntentService.class.getName()));
    }

    /** The SMS Retriever broadcast fills the OTP field and verifies without a tap. */
    @Test
    public void otpFromSmsRetrieverLogsIn() {
        StubServer stub = AppDriver.server();
        Activity login = askForOtp("07700900002");
        TextView otpField = (TextView) AppDriver.viewWithId(login, "et_otp");
        smsArrives(stub.lastOtp("07700900002"));
        // Runs the queued receiver, so the field is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stub.lastOtp("07700900002"), otpField.getText().toString());
        Activity[] home = new Activity[1];
        // No button is tapped: the filled-in code is verified on its own.
        AppDriver.waitFor(() -> (home[0] = AppDriver.settle(login)) != login);
        assertEquals(DashboardActivity.class, home[0].getClass());
        assertEquals("1002", prefs().getString("L_INDEX", ""));
    }

    /** The code's SMS arriving after the user cancelled the OTP dialog neither crashes nor logs in. */
    @Test
    public void otpSmsAfterCancelIsIgnored() {
        StubServer stub = AppDriver.server();
        Activity login = askForOtp("07700900002");
        AppDriver.viewWithId(login, "btn_cancel_otp").performClick();
        smsArrives(stub.lastOtp("07700900002"));
        // Gives a late verify time to run before checking that nothing happened.
        AppDriver.pass(500);
        assertFalse(login.isFinishing());
        // The dialog's field is gone, so the cancelled dialog did not come back.
        assertNull(AppDriver.viewWithId(login, "et_otp"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** ApiClient.build().login() posts to user/ and returns the stub server's first account. */
    @Test
    public void apiClientLoginReturnsUser() throws Exception {
        AppDriver.server();
        // execute() runs the call on this thread, and body() is the parsed reply.
        UserDataBeans user = ApiClient.INSTANCE.build().login().execute().body();
        assertEquals("Alex Morgan", user.getFullname());
        assertEquals("1001", user.getLindex());
    }

    /**
     * Empty number, unknown number, empty OTP and wrong OTP each stop the login with what the code shows;
     * after the 30 s countdown, Resend OTP asks the server for a new code.
     */
    @Test
    public void errorPathsAndResend() {
        StubServer stub = AppDriver.server();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no number, the login stops locally with a toast before any request is made.
        AppDriver.viewWithId(login, "btn_login").performClick();
        assertEquals("Please enter phone number", ShadowToast.getTextOfLatestToast());

        type(login, "et_phone", "07700900999");
        AppDriver.viewWithId(login, "btn_login").performClick();
        // An unknown number is answered only after the server replies, so the test waits for the
        // dialog.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("You have entered an unrecognised number"));
        ShadowDialog.getLatestDialog().dismiss();

        type(login, "et_phone", "07700900002");
        AppDriver.viewWithId(login, "btn_login").performClick();
        AppDriver.waitFor(() -> AppDriver.viewWithId(login, "et_otp") != null);
        Dialog otpDialog = ShadowDialog.getLatestDialog();
        String firstOtp = stub.lastOtp("07700900002");
        otpDialog.findViewById(R.id.btn_login_otp).performClick();
        assertEquals("Please Enter OTP", ShadowToast.getTextOfLatestToast());

        ((TextView) otpDialog.findViewById(R.id.et_otp)).setText(firstOtp.equals("0000") ? "1111" : "0000");
        // The typed code is whichever of "0000" and "1111" the stub did not issue, so it is always
        // wrong. For example, if "0000" was issued, "1111" is typed.
        otpDialog.findViewById(R.id.btn_login_otp).performClick();
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());   // the verify reply arrived
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please enter correct OTP", message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // A wrong code saves no logged-in status, starts nothing and leaves the OTP dialog open
        // for another try.
        assertNotEquals("1", prefs().getString("STATUS", ""));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(otpDialog.isShowing());

        // 31 s of fake time passes the 30 s countdown, after which Resend OTP is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TextView resend = otpDialog.findViewById(R.id.resend_otp);
        assertTrue(resend.isShown());
        resend.performClick();
        // Waits for the new code's dialog, which appears only after the server issues a fresh
        // code.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != otpDialog
                && AppDriver.viewWithId(login, "et_otp") != null);
        Dialog resent = ShadowDialog.getLatestDialog();
        assertFalse(otpDialog.isShowing());   // the new code's dialog replaces the old one
        resent.findViewById(R.id.btn_cancel_otp).performClick();
        assertFalse(resent.isShowing());
    }
}
