package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torlaVik.activity.LoginActivity;
import com.torlaVik.activity.UserGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.StubServer;

/** Job 1: the app starts from its launcher, pages through the guide and, logged out, lands on login. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /**
     * The README's start: launches the app from its launcher, prints the screen, then runs the steps given
     * in -Dactions (click:ID_OR_TEXT, type:ID=VALUE, wait:SECONDS; separated by ';'), printing each screen.
     */
    @Test
    public void start() {
        StubServer server = AppDriver.server();
        Activity shown = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        System.out.println(AppDriver.screen(shown));
        AppDriver.viewWithText(shown, "Welcome");
        String number = "";
        for (String step : System.getProperty("actions", "").split(";")) {
            if (step.isEmpty()) {
                continue;
            }
            String[] parts = step.split(":", 2);
            if (parts[0].equals("click")) {
                View view = AppDriver.viewWithId(shown, parts[1]);
                (view != null ? view : AppDriver.viewWithText(shown, parts[1])).performClick();
            } else if (parts[0].equals("type")) {
                String[] field = parts[1].split("=", 2);
                String value = field[1].equals("OTP") && server != null ? server.lastOtp(number) : field[1];
                number = field[0].equals("et_phone") ? value : number;
                ((TextView) AppDriver.viewWithId(shown, field[0])).setText(value);
            } else if (parts[0].equals("wait")) {
                // Real time for the app's timer threads, then looper time for its countdowns.
                AppDriver.pass(Long.parseLong(parts[1]) * 1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(parts[1])));
            }
            AppDriver.pass(500);
            shown = AppDriver.settle(shown);
            System.out.println(step + " -> " + AppDriver.screen(shown));
        }
    }

    @Test
    public void guideSkipLeadsLoggedOutUserToLogin() {
        AppDriver.server();
        Activity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        System.out.println(AppDriver.screen(guide));
        AppDriver.viewWithText(guide, "Welcome");
        AppDriver.viewWithText(guide, "SKIP").performClick();
        Activity shown = AppDriver.settle(guide);
        System.out.println(AppDriver.screen(shown));
        assertEquals(LoginActivity.class, shown.getClass());
        assertTrue(guide.isFinishing());
    }
}
