/*
 * Exercises the SOS button screen and the pairing screen under Robolectric, with the shadow
 * Bluetooth adapter on and fine location granted both before and after each test. A device is made
 * to appear by handing one scan result straight to every scan callback the app has registered with
 * the shadow LE scanner, then idling the main looper so the app's handlers run. Flows that need a
 * logged-in user go through AppDriver.login and SettingsTest.open against the stub server; the
 * others build the activity directly. Clicks that end in a toast are read through ShadowToast
 * after a reset, so an earlier toast is not taken for the new one.
 */
package com.torlaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlaVik.activity.TordaLioPaireBluetoothActivity;
import com.torlaVik.activity.TordaLioSOSActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The SOS button screen and the pairing screen, with an advertising "tordalio" device. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * The address the fake device advertises; the expected row texts and toast messages below are
     * built from it, so changing it changes what they must match.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Fetched again in the setup method and used by deviceAdvertises to reach the shadow LE
     * scanner.
     */
    private BluetoothAdapter adapter;

    /**
     * Runs both before and after each test, so static app state left by one test cannot leak into
     * the next; the After run also turns Bluetooth back on for the tests that switch it off.
     */
    @Before
    @After
    public void bluetoothOnAndNoDeviceKnown() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Granted to the application through its shadow, so permission checks for fine location
        // succeed in every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Resets the app's shared static state: the first-time flag, the held BLE connection and
        // the list of nearby devices.
        OrbisRedAlert.firstTime = true;
        OrbisRedAlert.bleDeviceConnection = null;
        OrbisRedAlert.tordaLioNearbyList.clear();
    }

    /** The SOS button advertises: every running scan gets its result. */
    private void deviceAdvertises() {
        // Built through the shadow, so no real adapter lookup is needed; the result carries no
        // scan record, so anything read from the record is null.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName("TordaLio");
        ScanResult result = new ScanResult(device, null, -50, 0);
        // Delivers the same result to each callback registered at this moment, so a scan started
        // by either screen receives it; with no scan running nothing is delivered.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // A condition that holds at once still idles the main looper one time, so results the app
        // posted there are handled before the caller asserts.
        AppDriver.waitFor(() -> true);
    }

    /**
     * Resets the toast record, clicks, then waits for a toast, so the returned text belongs to
     * this click; if no toast comes, waitFor fails after 10 s.
     */
    private static String toastAfterClick(Activity activity, String buttonId) {
        ShadowToast.reset();
        AppDriver.viewWithId(activity, buttonId).performClick();
        AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sosButtonIsFoundListedAndConnectStopsAtLicenceCutoff() {
        // Opens the SOS screen from the home screen; its progress dialog is expected to show while
        // it scans.
        Activity sos = SettingsTest.open(AppDriver.login("07700900001"), "btnSosButton");
        assertTrue(sos instanceof TordaLioSOSActivity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        deviceAdvertises();
        RecyclerView devices = sos.findViewById(R.id.rvTordalioDevices);
        RecyclerView.ViewHolder row = AppDriver.row(devices, 0);
        assertEquals(MAC, ((TextView) row.itemView.findViewById(R.id.txtMacAddress)).getText().toString());
        assertEquals("Not connected", ((TextView) row.itemView.findViewById(R.id.txtStatus)).getText().toString());
        // ring is offered only for a connected button
        assertEquals(View.GONE, row.itemView.findViewById(R.id.txtRing).getVisibility());
        // Once the first device is listed the dialog is expected to be gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Tapping the row asks for a connection; the test expects it to stay disconnected and the
        // stored status not to read Connected.
        row.itemView.performClick();
        AppDriver.waitFor(() -> true);
        assertFalse(OrbisRedAlert.bleDeviceConnection.isDeviceConnected());
        assertNotEquals("Connected", SettingsTest.prefs().getString("SpotiPalDeviceStatus", ""));
        // Captures the error of a fresh connect attempt; if it is not reported before subscribe
        // returns, refused[0] stays null and the assertion below fails.
        Throwable[] refused = new Throwable[1];
        OrbisRedAlert.bleDeviceConnection.connect(false).subscribe(state -> { }, error -> refused[0] = error);
        assertEquals("License expired", refused[0].getMessage());
    }

    @Test
    public void sosScreenAsksToEnableBluetoothAndClosesWhenLeftOff() {
        // With Bluetooth off the screen is expected to ask the system to enable it through a
        // request for result.
        shadowOf(adapter).setEnabled(false);
        Activity sos = Robolectric.buildActivity(TordaLioSOSActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(sos).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        // RESULT_CANCELED plays the user refusing; the screen must then finish.
        shadowOf(sos).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(sos.isFinishing());
    }

    @Test
    public void sosScreenEnabledFromThePromptShowsNoDeviceAfterTheWait() {
        shadowOf(adapter).setEnabled(false);
        Activity sos = Robolectric.buildActivity(TordaLioSOSActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(sos).getNextStartedActivityForResult();
        // Bluetooth is turned on before the OK result arrives, as the system would have done, so
        // the screen can go on to scan.
        shadowOf(adapter).setEnabled(true);
        shadowOf(sos).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Moves the main looper's clock 16 s with nothing advertising; by then the no-device text
        // must show and the dialog must be closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(View.VISIBLE, sos.findViewById(R.id.txtNoDeviceFound).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noDeviceWithinTheWaitShowsNoDeviceText() {
        Activity sos = Robolectric.buildActivity(TordaLioSOSActivity.class).setup().get();
        View noDevice = sos.findViewById(R.id.txtNoDeviceFound);
        assertEquals(View.GONE, noDevice.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(View.VISIBLE, noDevice.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pairingButtonsBeforeAnyScanSayNoDeviceFound() {
        Activity pairing = Robolectric.buildActivity(TordaLioPaireBluetoothActivity.class).setup().get();
        // Each action button is tried before any scan, so none has a device to act on; the button
        // id is the assertion message, naming the one that failed.
        for (String button : new String[]{"connectButton", "batteryButton", "clickButton", "sleepButton", "ringButton", "separationButton"}) {
            assertEquals(button, "An error occurred: No device found", toastAfterClick(pairing, button));
        }
    }

    @Test
    public void pairingScreenScansThenReportsLicenceAndNotConnectedErrors() {
        Activity settings = SettingsTest.open(AppDriver.login("07700900001"), "btnSetting");
        Activity pairing = SettingsTest.open(settings, "tv_device_pair");
        assertTrue(pairing instanceof TordaLioPaireBluetoothActivity);
        // Scanning starts before the toast record is reset, so only the toast for the advertised
        // device is checked.
        AppDriver.viewWithId(pairing, "scanButton").performClick();
        ShadowToast.reset();
        deviceAdvertises();
        assertEquals("New scanned device: " + MAC, ShadowToast.getTextOfLatestToast());
        RecyclerView devices = pairing.findViewById(R.id.rvTordalioDevices);
        // The pairing list shows the address in parentheses, unlike the SOS list.
        assertEquals("(" + MAC + ")",
                ((TextView) AppDriver.row(devices, 0).itemView.findViewById(R.id.txtMacAddress)).getText().toString());

        // Connecting is expected to fail with the licence error, and each other action on the
        // still unconnected device with the not-connected message.
        assertEquals("Connection error occurred: License expired", toastAfterClick(pairing, "connectButton"));
        String notConnected = "An error occurred: Device " + MAC + " is not connected";
        for (String button : new String[]{"batteryButton", "clickButton", "sleepButton", "ringButton", "separationButton"}) {
            assertEquals(button, notConnected, toastAfterClick(pairing, button));
        }
    }
}
