/*
 * Tests the escalation contact screens end to end against the stub server: escalation() logs in,
 * opens Settings and then the list, and waits until the local list's adapter holds as many rows as
 * the server has for that lindex. Rows are read through AppDriver.row, which lays the list out
 * first, and swipe and drag are driven by calling the ItemTouchHelper callback that
 * AppDriver.touchCallback takes from the list. After an edit or add the form finishes and the test
 * follows the next started activity to the list shown again. One test swaps the static
 * WebRequest.apiInterface for an unreachable one and restores it in a finally block.
 */
package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.torlaVik.activity.AddEscalationActivity;
import com.torlaVik.activity.EditEscalationActivity;
import com.torlaVik.activity.EscalationActivity;
import com.torlaVik.networking.WebRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** Escalation contacts, local and global, reached from Settings. */
@RunWith(RobolectricTestRunner.class)
public class EscalationTest {

    /**
     * The lindex whose server contacts are compared with the list seen after logging in as
     * 07700900001.
     */
    private static final String LINDEX = "1001";

    /** Logs in, opens Settings → escalation and waits for the local list the server holds. */
    private static Activity escalation(String number, String lindex) {
        Activity settings = SettingsTest.open(AppDriver.login(number), "btnSetting");
        Activity list = SettingsTest.open(settings, "tv_esclation");
        assertTrue(list instanceof EscalationActivity);
        // The expected count is read before waiting, so the wait ends only when the screen shows
        // exactly that many rows; otherwise waitFor fails after 10 s.
        int size = AppDriver.server().localContacts(lindex).size();
        AppDriver.waitFor(() -> local(list).getAdapter() != null && local(list).getAdapter().getItemCount() == size);
        return list;
    }

    private static RecyclerView local(Activity list) {
        return list.findViewById(R.id.recyclerViewLocalContacts);
    }

    private static String name(Activity list, int position) {
        return ((TextView) AppDriver.row(local(list), position).itemView.findViewById(R.id.txtUserName)).getText().toString();
    }

    private static void type(Activity form, String id, String value) {
        ((TextView) AppDriver.viewWithId(form, id)).setText(value);
    }

    /**
     * Does not wait: the validation toasts are expected during the click itself, and null comes
     * back if none shows.
     */
    private static String addClicked(Activity form) {
        ShadowToast.reset();
        AppDriver.viewWithId(form, "txtAddButton").performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsLocalAndGlobalAndTapEditsContact() {
        StubServer server = AppDriver.server();
        Activity list = escalation("07700900001", LINDEX);
        // The server's local list in order; each screen position must show the same name.
        List<StubServer.Contact> contacts = server.localContacts(LINDEX);
        for (int i = 0; i < contacts.size(); i++) {
            assertEquals(contacts.get(i).name, name(list, i));
        }
        RecyclerView global = list.findViewById(R.id.recyclerViewGlobalContacts);
        // The global list loads on its own, so it is awaited separately.
        AppDriver.waitFor(() -> global.getAdapter() != null);
        assertEquals(server.globalContacts().size(), global.getAdapter().getItemCount());
        assertEquals(server.globalContacts().get(0).name,
                ((TextView) AppDriver.row(global, 0).itemView.findViewById(R.id.txtName)).getText().toString());

        StubServer.Contact first = contacts.get(0);
        // Tapping the first local row is expected to open the edit form filled with that contact's
        // name, mobile and home numbers.
        AppDriver.row(local(list), 0).itemView.performClick();
        Activity edit = AppDriver.next();
        assertTrue(edit instanceof EditEscalationActivity);
        assertEquals(first.name, SettingsTest.text(edit, "etName"));
        assertEquals(first.mobileNumber, SettingsTest.text(edit, "etMobileNumber"));
        assertEquals(first.phoneNumber, SettingsTest.text(edit, "etHomeNumber"));
        type(edit, "etName", "Sam Edited");
        AppDriver.viewWithId(edit, "txtAddButton").performClick();
        // Saving finishes the form; the next started activity is the list again, now showing the
        // edited name.
        AppDriver.waitFor(edit::isFinishing);
        Activity refreshed = AppDriver.next();
        AppDriver.waitFor(() -> local(refreshed).getAdapter() != null && local(refreshed).getAdapter().getItemCount() > 0);
        assertEquals("Sam Edited", name(refreshed, 0));
        assertEquals("Sam Edited", server.localContacts(LINDEX).get(0).name);
        // The edit changes the contact in place, so the server's count stays the same.
        assertEquals(contacts.size(), server.localContacts(LINDEX).size());
    }

    @Test
    public void addRefusesBadFieldsThenSwipeDeletesOnlyAfterConfirmation() {
        StubServer server = AppDriver.server();
        Activity list = escalation("07700900001", LINDEX);
        int before = server.localContacts(LINDEX).size();
        AppDriver.viewWithId(list, "txtAddNewContact").performClick();
        Activity form = AppDriver.next();
        assertTrue(form instanceof AddEscalationActivity);
        type(form, "etName", "Robin Fox");
        // The expected toasts fix the order of checks: no contact type at all, then mobile lengths
        // 6 and 21 (outside 7 to 20), then an email with nothing after the @.
        assertEquals("Atleast one contact type is mandatory", addClicked(form));
        type(form, "etMobileNumber", "123456");
        assertEquals("Mobile number length should be min 7 and max 20", addClicked(form));
        type(form, "etMobileNumber", "012345678901234567890");
        assertEquals("Mobile number length should be min 7 and max 20", addClicked(form));
        type(form, "etMobileNumber", "07700900044");
        type(form, "etEmailAddress", "robin.fox@");
        assertEquals("Enter valid email address", addClicked(form));
        type(form, "etEmailAddress", "robin.fox@example.com");
        // Valid input; its toast is not checked, only that the form finishes.
        addClicked(form);
        AppDriver.waitFor(form::isFinishing);
        assertEquals(before + 1, server.localContacts(LINDEX).size());
        // The new contact is expected at the end, at the index equal to the old size.
        StubServer.Contact added = server.localContacts(LINDEX).get(before);
        assertEquals("Robin Fox", added.name);
        assertEquals("07700900044", added.mobileNumber);
        Activity shown = AppDriver.next();
        AppDriver.waitFor(() -> local(shown).getAdapter() != null && local(shown).getAdapter().getItemCount() == before + 1);
        assertEquals("Robin Fox", name(shown, before));

        // swipe the new row: cancel keeps it, Yes deletes it on the server and in the list
        AppDriver.touchCallback(local(shown)).onSwiped(AppDriver.row(local(shown), before), ItemTouchHelper.LEFT);
        // Cancel in the confirmation dialog the swipe opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtCancel).performClick();
        // 300 ms of real time lets the dialog close and any request settle before the counts are
        // compared.
        AppDriver.pass(300);
        assertEquals(before + 1, server.localContacts(LINDEX).size());
        assertEquals(before + 1, local(shown).getAdapter().getItemCount());
        // the back key cancels too: the row swiped off the screen comes back
        RecyclerView.ViewHolder swiped = AppDriver.row(local(shown), before);
        // Shifts the row by the list's full 480 px width, as a finished swipe leaves it, so the
        // restore after the back key can be seen.
        swiped.itemView.setTranslationX(480);
        AppDriver.touchCallback(local(shown)).onSwiped(swiped, ItemTouchHelper.RIGHT);
        ShadowDialog.getLatestDialog().onBackPressed();
        AppDriver.pass(300);
        // A translation of 0 shows the row was put back.
        assertEquals(0f, AppDriver.row(local(shown), before).itemView.getTranslationX(), 0f);
        assertEquals(before + 1, server.localContacts(LINDEX).size());
        AppDriver.touchCallback(local(shown)).onSwiped(AppDriver.row(local(shown), before), ItemTouchHelper.RIGHT);
        // Taken right after this swipe, so it is the new confirmation dialog and not an earlier
        // dismissed one.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.txtYes).performClick();
        // Yes closes the dialog at once; the deletion on the server and then in the list is
        // awaited.
        assertFalse(confirm.isShowing());
        AppDriver.waitFor(() -> server.localContacts(LINDEX).size() == before);
        assertFalse(server.localContacts(LINDEX).contains(added));
        AppDriver.waitFor(() -> local(shown).getAdapter().getItemCount() == before);
    }

    /** With the network down the list's loader gives way to an error. */
    @Test
    public void localListFailureShowsErrorNotLoader() {
        Activity settings = SettingsTest.open(AppDriver.login("07700900001"), "btnSetting");
        // The field is static, so the real API is kept here and restored in finally for the tests
        // that run after this one in the JVM.
        WebRequest.ApiInterface api = WebRequest.apiInterface;
        WebRequest.apiInterface = AppDriver.unreachableApi();
        try {
            Activity list = SettingsTest.open(settings, "tv_esclation");
            // Only a showing AlertDialog ends the wait; other dialogs may be the latest meanwhile.
            AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals("Please Connect to the Internet", message.getText().toString());
            // Once the error shows, the loading layout is expected hidden.
            assertEquals(View.GONE, list.findViewById(R.id.rlPreApiload).getVisibility());
        } finally {
            WebRequest.apiInterface = api;
        }
    }

    @Test
    public void dragSendsNewPriorityThatTheServerKeeps() {
        StubServer server = AppDriver.server();
        Activity list = escalation("07700900001", LINDEX);
        List<StubServer.Contact> order = server.localContacts(LINDEX);
        // A swap needs at least two contacts on the server.
        assertTrue(order.size() >= 2);
        RecyclerView rv = local(list);
        RecyclerView.ViewHolder top = AppDriver.row(rv, 0);
        View handle = top.itemView.findViewById(R.id.ivUserAvatar);
        // Touches the avatar first, as a user grabbing the row would; the restricted test finds
        // this view hidden where dragging is not allowed.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        ItemTouchHelper.Callback drag = AppDriver.touchCallback(rv);
        // Moves row 0 onto row 1, then clearView ends the drag; the new priority is expected to be
        // sent after the drop.
        drag.onMove(rv, top, AppDriver.row(rv, 1));
        drag.clearView(rv, top);
        AppDriver.waitFor(() -> "Priority updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Only the first two identifiers are checked: they must have swapped on the server.
        assertEquals(order.get(1).identifier, server.localContacts(LINDEX).get(0).identifier);
        assertEquals(order.get(0).identifier, server.localContacts(LINDEX).get(1).identifier);
    }

    @Test
    public void restrictedAccountHasNoAddAndNoDrag() throws Exception {
        Activity home = AppDriver.login("07700900002");
        // execute() blocks, so the add runs on its own thread and the test joins it, keeping the
        // main looper free; the contact goes under lindex 1002 before any screen opens.
        Thread add = new Thread(() -> {
            try {
                WebRequest.apiInterface.addEscalation("1002", "Pat Kim", "", "", "07700900055", "", "1").execute();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        add.start();
        add.join();
        Activity settings = SettingsTest.open(home, "btnSetting");
        // The account's Settings screen shows Restricted for escalation.
        assertEquals("Restricted", SettingsTest.text(settings, "txtEscalation"));
        Activity list = SettingsTest.open(settings, "tv_esclation");
        AppDriver.waitFor(() -> local(list).getAdapter() != null && local(list).getAdapter().getItemCount() > 0);
        // Null means no visible add view; with the avatar handle gone and no touch helper
        // attached, neither swipe nor drag is possible.
        assertNull(AppDriver.viewWithId(list, "txtAddNewContact"));
        assertEquals(View.GONE, AppDriver.row(local(list), 0).itemView.findViewById(R.id.ivUserAvatar).getVisibility());
        assertNull(AppDriver.touchCallback(local(list)));
    }
}
