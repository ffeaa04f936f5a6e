package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.torlaVik.activity.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** The notification list, its unread markers, one message opened, swipe to delete, clear all. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static final String NUMBER = "07700900001";

    @Test
    public void listOpenReadSwipeDeleteAndClearAll() {
        StubServer server = AppDriver.server();
        Activity home = AppDriver.login(NUMBER);
        AppDriver.viewWithId(home, "btnNotification").performClick();
        ActivityController<NotificationActivity> screen =
                Robolectric.buildActivity(NotificationActivity.class, SettingsTest.started()).setup();
        NotificationActivity list = screen.get();
        RecyclerView rv = list.rvNotification;
        List<StubServer.Notification> seeded = server.notifications(NUMBER);
        AppDriver.waitFor(() -> rv.getAdapter().getItemCount() == seeded.size());

        // each row shows its title, and the unread marker exactly for unread messages
        int unread = -1;
        for (int i = 0; i < seeded.size(); i++) {
            RecyclerView.ViewHolder row = AppDriver.row(rv, i);
            assertEquals(seeded.get(i).title, ((TextView) row.itemView.findViewById(R.id.name)).getText().toString());
            boolean marked = row.itemView.findViewById(R.id.ivRead).getVisibility() == View.VISIBLE;
            assertEquals(seeded.get(i).readStatus.equals("0"), marked);
            unread = marked && unread < 0 ? i : unread;
        }
        assertTrue("a seeded unread message", unread >= 0);

        // open it: the detail shows its title and text; back on the list it reads as read
        StubServer.Notification message = seeded.get(unread);
        AppDriver.row(rv, unread).itemView.performClick();
        Activity detail = AppDriver.next();
        AppDriver.waitFor(() -> SettingsTest.text(detail, "txtTitle").equals(message.title));
        assertEquals(message.message, SettingsTest.text(detail, "txtMessage"));
        AppDriver.viewWithId(detail, "ivBack").performClick();
        assertTrue(detail.isFinishing());
        screen.pause().resume();
        int opened = unread;
        AppDriver.waitFor(() -> AppDriver.row(rv, opened).itemView.findViewById(R.id.ivRead).getVisibility() == View.GONE);
        assertEquals("1", server.notifications(NUMBER).get(unread).readStatus);

        // swipe the first row: deleted on the server and gone from the list
        ItemTouchHelper.Callback swipe = AppDriver.touchCallback(rv);
        swipe.onSwiped(AppDriver.row(rv, 0), ItemTouchHelper.LEFT);
        AppDriver.waitFor(() -> "Notification Delete successfully.".equals(ShadowToast.getTextOfLatestToast()));
        AppDriver.waitFor(() -> rv.getAdapter().getItemCount() == seeded.size() - 1);
        assertEquals(seeded.size() - 1, server.notifications(NUMBER).size());
        assertFalse(server.notifications(NUMBER).stream().anyMatch(n -> n.broadcastId.equals(seeded.get(0).broadcastId)));

        // clear all: nothing left on the server, the no-data text shows and the unread marker is off
        list.ivClearAll.performClick();
        AppDriver.waitFor(() -> list.txtNoData.getVisibility() == View.VISIBLE);
        assertEquals(0, server.notifications(NUMBER).size());
        assertEquals("0", SettingsTest.prefs().getString("RedUnred", ""));

        // a new message arrives: the reload on return to the screen shows the list again
        server.addNotification(NUMBER, "Gritting update", "Main roads are gritted.");
        screen.pause().resume();
        AppDriver.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, list.txtNoData.getVisibility());
        assertEquals("Gritting update", ((TextView) AppDriver.row(rv, 0).itemView.findViewById(R.id.name)).getText().toString());
    }
}
