package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlaVik.activity.LoginActivity;
import com.torlaVik.activity.UserGuideActivity;
import com.weigan.loopview.LoopView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import stubserver.StubServer;

/** The app starts from its launcher, pages through the guide and, logged out, lands on login. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /**
     * The README's start: launches the app from its launcher, prints the screen, then runs the steps given
     * in -Dactions (click:ID_OR_TEXT, type:ID=VALUE, pick:ID=VALUE, wait:SECONDS, grant, back; separated by
     * ';'), printing each screen. A screen that finishes shows the one that opened it again.
     */
    @Test
    public void start() throws Exception {
        StubServer server = AppDriver.server();
        Application app = RuntimeEnvironment.getApplication();
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        screens.push(Robolectric.buildActivity(UserGuideActivity.class).setup());
        Activity shown = screens.peek().get();
        System.out.println(AppDriver.screen(shown));
        AppDriver.viewWithText(shown, "Welcome");
        String number = "";
        for (String step : System.getProperty("actions", "").split(";")) {
            if (step.isEmpty()) {
                continue;
            }
            String[] parts = step.split(":", 2);
            String[] field = parts.length > 1 ? parts[1].split("=", 2) : parts;
            if (parts[0].equals("click")) {
                View view = AppDriver.viewWithId(shown, parts[1]);
                view = view != null ? view : AppDriver.viewWithText(shown, parts[1]);
                // A finger lands on the first clickable view from there up, such as a list's row.
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
            } else if (parts[0].equals("type")) {
                String value = field[1].equals("OTP") && server != null ? server.lastOtp(number) : field[1];
                number = field[0].equals("et_phone") ? value : number;
                ((TextView) AppDriver.viewWithId(shown, field[0])).setText(value);
            } else if (parts[0].equals("pick")) {
                pick(AppDriver.viewWithId(shown, field[0]), field[1]);
            } else if (parts[0].equals("wait")) {
                // Real time for the app's timer threads, then looper time for its countdowns.
                AppDriver.pass(Long.parseLong(parts[1]) * 1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(parts[1])));
            } else if (parts[0].equals("grant")) {
                // As the user does in the system's app settings: every permission the manifest asks for.
                shadowOf(app).grantPermissions(app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            } else if (parts[0].equals("back")) {
                AppDriver.back(shown);
            }
            AppDriver.pass(500);
            shown = show(screens);
            System.out.println(step + " -> " + AppDriver.screen(shown));
        }
    }

    /** Selects the wheel's or spinner's item showing this value, as a finger does. */
    private static void pick(View view, String value) {
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                if (value.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                    spinner.setSelection(i);
                }
            }
            return;
        }
        // The app's wheels show each item's index: one tap below the centre steps to the next item.
        LoopView wheel = (LoopView) view;
        for (int taps = 0; wheel.getSelectedItem() != Integer.parseInt(value); taps++) {
            if (taps > 100) {
                throw new AssertionError("no item " + value + " on the wheel");
            }
            long now = SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, wheel.getHeight() - 1, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, wheel.getHeight() - 1, 0));
        }
    }

    /**
     * Starts what the app asked for, each covering the screen below; a screen that finished is closed and
     * the one below it shows again, unless none is left open. Returns the screen on top.
     */
    private static Activity show(Deque<ActivityController<? extends Activity>> screens) {
        ActivityController<? extends Activity> started;
        while ((started = AppDriver.started()) != null) {
            screens.peek().pause().stop();
            screens.push(started);
        }
        if (screens.peek().get().isFinishing() && screens.stream().anyMatch(s -> !s.get().isFinishing())) {
            screens.pop().pause().stop().destroy();
            while (screens.peek().get().isFinishing()) {
                screens.pop().destroy();
            }
            screens.peek().restart().resume();
        }
        return screens.peek().get();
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
