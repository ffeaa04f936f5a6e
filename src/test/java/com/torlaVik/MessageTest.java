/*
 * Robolectric tests drive the status message screen from a logged-in home and check where each
 * message ends up. While online it goes to the stub server; while offline with no SMS number it
 * goes into the local DatabaseHelper queue; while offline with a stored number it goes out as an
 * SMS. The expected strings show the spinner's label for the chosen position joined to the typed
 * text by a colon, with commas dropped. The offline test then goes from the home to the offline
 * log and swipes and drags its rows, and goOffline must run before any send that should be queued.
 */
package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.activity.LogDetailActivity;
import com.torlaVik.adapter.OfflineLogsAdapter;
import com.torlaVik.activity.MessageActivity;
import com.torlaVik.database.DatabaseHelper;
import com.torlaVik.model.AllSignalModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/** The status message (online, queued offline, SMS offline) and the offline log. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * Set by messageScreen and by the stored-position test; the offline log test comes back to it
     * after leaving the message screen so it can reach settings.
     */
    private Activity home;

    /** Logs in, opens the status message screen from the home and returns it. */
    Activity messageScreen(String number) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        home = AppDriver.login(number);
        AppDriver.viewWithId(home, "btnMessage").performClick();
        Activity screen = AppDriver.next();
        // Fails early if the button opened another screen, so later lookups by id don't run
        // against the wrong activity.
        assertEquals(MessageActivity.class, screen.getClass());
        return screen;
    }

    /** Picks the status, types the text and taps send. */
    static void send(Activity screen, int status, String text) {
        ((Spinner) AppDriver.viewWithId(screen, "sp_status")).setSelection(status);
        ((TextView) AppDriver.viewWithId(screen, "et_message")).setText(text);
        AppDriver.viewWithId(screen, "iv_send_message").performClick();
        AppDriver.waitFor(() -> true);
    }

    /**
     * Clearing the active network makes the app see no connection, and clearing the SMS record
     * means later SMS checks see only sends made after this call.
     */
    static void goOffline() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();   // the SMS manager outlives a test
    }

    /**
     * Reads the offline queue straight from the app's database; the index checks below expect rows
     * in the order they were sent.
     */
    static List<AllSignalModel> queue() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getAllSignals();
    }

    /**
     * Tests take this count before sending and compare it afterwards, so signals already held by
     * the stub server don't affect the result.
     */
    static long count(StubServer stub, String type, String number) {
        return stub.signals().stream().filter(s -> s.type.equals(type) && s.number.equals(number)).count();
    }

    @Test
    public void statusMessageReachesServer() {
        StubServer stub = AppDriver.server();
        Activity screen = messageScreen("07700900001");
        long before = count(stub, "STA", "07700900001");

        // Empty text is refused with a toast, and the count check further down shows that nothing
        // reached the server for it.
        send(screen, 1, "");
        assertEquals("Please enter message", ShadowToast.getTextOfLatestToast());

        send(screen, 1, "at gate, north");
        AppDriver.waitFor(() -> "message sent".equals(ShadowToast.getTextOfLatestToast()));
        List<StubServer.Signal> sta = stub.signals();
        sta.removeIf(s -> !s.type.equals("STA") || !s.number.equals("07700900001"));
        assertEquals(before + 1, sta.size());
        // Worked example: spinner position 1 with "at gate, north" arrives as "Departed:at gate
        // north", with the label and the text joined by a colon and the comma removed.
        assertEquals("Departed:at gate north", sta.get(sta.size() - 1).status);
        assertEquals("", ((TextView) AppDriver.viewWithId(screen, "et_message")).getText().toString());
        assertTrue(queue().isEmpty());
    }

    @Test
    public void offlineWithoutSmsQueuesAndTheOfflineLogListsIt() {
        StubServer stub = AppDriver.server();
        Activity screen = messageScreen("07700900001");
        long before = count(stub, "STA", "07700900001");
        goOffline();
        // Positions 2, 5 and 3 give "On Site", "Safe" and "Travelling", the order the log rows are
        // checked in later.
        send(screen, 2, "on site");
        send(screen, 5, "all, fine");
        send(screen, 3, "to depot");
        List<AllSignalModel> queue = queue();
        assertEquals(3, queue.size());
        assertEquals("On Site:on site", queue.get(0).getStatusType());
        assertEquals("STA", queue.get(1).getMessageType());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // Even after AppDriver.pass(300), the server count is unchanged, so the queued rows were
        // not uploaded while the app was offline.
        AppDriver.pass(300);
        assertEquals(before, count(stub, "STA", "07700900001"));

        AppDriver.viewWithId(screen, "iv_back").performClick();
        AppDriver.viewWithId(home, "btnSetting").performClick();
        AppDriver.viewWithId(AppDriver.next(), "tv_offline_log").performClick();
        Activity log = AppDriver.next();
        assertEquals(LogDetailActivity.class, log.getClass());
        RecyclerView list = (RecyclerView) AppDriver.viewWithId(log, "rvOfflineLogs");
        OfflineLogsAdapter rows = (OfflineLogsAdapter) list.getAdapter();
        assertEquals(3, list.getChildCount());
        View first = list.getChildAt(0);
        // Each log row shows the date with the time in brackets, the signal type, and Pending for
        // a row not yet sent.
        assertEquals(queue.get(0).getDate() + " (" + queue.get(0).getTime() + ")",
                ((TextView) first.findViewById(R.id.txt_date)).getText().toString());
        assertEquals("STA", ((TextView) first.findViewById(R.id.txt_signal)).getText().toString());
        assertEquals("Pending", ((TextView) first.findViewById(R.id.txt_status)).getText().toString());

        // Swipe: the first row flung to the right leaves the list.
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f;
        // x and y are half the row's width and height. For a 1000 px row, the finger goes down at
        // 125, passes 250 and lifts at 900, a long move to the right.
        touch(list, MotionEvent.ACTION_DOWN, x / 4, y);
        touch(list, MotionEvent.ACTION_MOVE, x / 2, y);
        touch(list, MotionEvent.ACTION_MOVE, x * 1.8f, y);
        touch(list, MotionEvent.ACTION_UP, x * 1.8f, y);
        // One second of main-looper time lets the swipe finish and the row removal settle before
        // the child count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, list.getChildCount());
        // The removed row was "On Site", so the second queued status is now first.
        assertEquals("Safe:all fine", rows.allSignalList.get(0).getStatusType());

        // Drag: a long press on the first row, then moving it over the second.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Keeping the finger down for a second of looper time passes the long-press timeout, which
        // starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Since y is half a row, the finger moves from 0.5 rows down to 1.7 rows down, inside the
        // second row, so the first two entries swap.
        touch(list, MotionEvent.ACTION_MOVE, x, y * 2);
        touch(list, MotionEvent.ACTION_MOVE, x, y * 3.4f);
        touch(list, MotionEvent.ACTION_UP, x, y * 3.4f);
        assertEquals("Travelling:to depot", rows.allSignalList.get(0).getStatusType());
        assertEquals("Safe:all fine", rows.allSignalList.get(1).getStatusType());
    }

    /**
     * Each event uses the current uptime for both its down time and its event time and is recycled
     * after dispatch. The 20 ms idle that follows lets handlers posted by the view run between
     * events.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The stored fix: online with none stored yet, then offline, where the queued row keeps latitude and longitude apart. */
    @Test
    public void storedPositionReachesTheQueuedRow() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        home = AppDriver.login("07700900001");
        home.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("currentLATTITUDE", "53.79").putString("currentLONGITUDE", "-1.54").commit();
        AppDriver.viewWithId(home, "btnMessage").performClick();
        Activity screen = AppDriver.next();
        AppDriver.viewWithId(screen, "rl").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));

        // The key is removed before sending, yet the final check still expects 53.79, so the
        // queued row does not take its latitude from this key at send time.
        home.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE).edit().remove("currentLATTITUDE").commit();
        send(screen, 1, "at gate");
        AppDriver.waitFor(() -> "message sent".equals(ShadowToast.getTextOfLatestToast()));

        goOffline();
        send(screen, 2, "on site");
        assertEquals("53.79", queue().get(0).getCurrentLat());
        assertEquals("-1.54", queue().get(0).getCurrentLng());
    }

    @Test
    public void offlineWithSmsGoesToTheStoredNumber() {
        StubServer stub = AppDriver.server();
        StubServer.Account account = stub.account("07700900002");
        // An SMS number on the stub account makes the offline send go out as an SMS to that
        // number; the finally block puts an empty value back even if an assertion fails.
        account.settings.put("redalertsmsnumber", "07700900999");
        try {
            Activity screen = messageScreen("07700900002");
            goOffline();
            send(screen, 0, "back, at base");
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            assertEquals("07700900999", sms.getDestinationAddress());
            System.out.println(sms.getText());
            // The body is comma separated, and the field after PRT must be exactly twelve digits.
            // The typed "back, at base" shows up as "Arrived:back at base" because the comma is
            // dropped from the text.
            assertTrue(sms.getText(), sms.getText().matches("PRT,\\d{12},.*,07700900002,STA,.*,Arrived:back at base,.*"));
            // A send that goes out by SMS leaves nothing in the offline queue.
            assertTrue(queue().isEmpty());
        } finally {
            account.settings.put("redalertsmsnumber", "");
        }
    }
}
