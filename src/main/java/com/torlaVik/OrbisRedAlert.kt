/*
 * Application class that, on creation, keeps the application context in a static field, registers
 * a headset-plug receiver, creates a notification channel and starts an endless thread that
 * briefly takes a wake lock every 10 seconds. Its companion holds shared Bluetooth state:
 * bluetoothInstance builds a scanner and scans, the first scanned address becomes
 * bleDeviceConnection, and buttonClick and ringDevice act on that connection. onCreate must run
 * before bluetoothInstance, and a device must be scanned before buttonClick or ringDevice, since
 * each dereferences those fields with !!.
 */
package com.torlaVik

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.StrictMode
import android.util.Log
import android.widget.Toast

import androidx.multidex.MultiDexApplication

import com.torlaVik.Util.AppSignatureHelper
import com.torlaVik.Util.Session
import com.torlaVik.activity.DashboardActivity
import com.torlaVik.notifications.WakeLocker
import com.tordalio.spotypalconnect.service.BleInterface
import com.tordalio.spotypalconnect.service.BleScanner

import io.reactivex.rxjava3.disposables.Disposable

import java.util.HashSet

class OrbisRedAlert : MultiDexApplication() {

    var isAppInForeground: Boolean = false
    private var isScreenOff: Boolean = false
    private var lastInteractionTime: Int = 0
    private lateinit var myReceiver: DashboardActivity.MusicIntentReceiver

    companion object {
        /**
         * Set by buttonClick's subscription: true only when the reported state equals "connected",
         * ignoring case.
         */
        var isConnected = false
        @JvmField var bleDeviceConnection: BleInterface? = null
        var bleScannerInterface: BleScanner? = null
        private var mHandler: Handler? = null
        var activityVisible = false

        /**
         * The connect subscription; buttonClick disconnects by disposing it.
         */
        var connection: Disposable? = null
        /**
         * Reading this before bluetoothInstance has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var bluetoothAdapter: BluetoothAdapter
        @JvmField var isDeviceRinging: Boolean = false
        var scanningDisposable: Disposable? = null

        const val CHANNEL_ID = "channel1"
        const val CHANNEL_NAME = "firstchannel"


        /**
         * 40 * 1000 = 40000 milliseconds, compared by the inactivity thread with
         * getLastInteractionTime.
         */
        const val INTERVAL: Int = 40 * 1000
        @JvmField var tordaLioNearbyList: MutableSet<String> = HashSet()


        /**
         * Returns null until onCreate has stored the application context.
         */
        @JvmStatic fun getAppContext(): Context? {
            return context
        }

        fun activityResumed() {
            activityVisible = true
        }

        fun activityPaused() {
            activityVisible = false
        }

        /**
         * Each call replaces the scanner with a new BleScanner; with Bluetooth disabled it only
         * shows a toast and does not scan.
         */
        @JvmStatic fun bluetoothInstance() {
            val bluetoothManager: BluetoothManager = context!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothAdapter = bluetoothManager.adapter
            bleScannerInterface = BleScanner(context!!, bluetoothAdapter)
            // Make sure BT is still enabled
            if (!bluetoothAdapter.isEnabled) {
                Toast.makeText(context, "Enable Bluetooth to pair SOS button", Toast.LENGTH_SHORT).show()
            } else {
                scanningNearbyBluetooth()
            }
        }

        /**
         * Works as a toggle: starts a scan subscription when the scanner is idle, otherwise
         * disposes the current one.
         */
        private fun scanningNearbyBluetooth() {
            if (!bleScannerInterface!!.isScanning) {
                scanningDisposable = bleScannerInterface!!.startScanForDevices().subscribe(
                        { deviceMacAddress ->
                            Log.e("macaddresstest", deviceMacAddress)
                            // Only the first address emitted while firstTime is true is handled;
                            // later ones are only logged until firstTime is set back to true.
                            if (firstTime) {
                                firstTime = false
                                Log.i("spotyfy", "New scanned device: $deviceMacAddress")
                                tordaLioNearbyList.add(deviceMacAddress)

                                Log.e("TordaLioList", tordaLioNearbyList.toString())

                                val uniqueAddresses: MutableSet<String> = HashSet(tordaLioNearbyList)
                                tordaLioNearbyList.clear()
                                tordaLioNearbyList.addAll(uniqueAddresses)
                                Log.e("TordaLioListHashSet", tordaLioNearbyList.toString())
                                // This connection is what buttonClick and ringDevice use.
                                bleDeviceConnection = BleInterface(getAppContext()!!, bluetoothAdapter, deviceMacAddress)

                                Session.getTordaLioScanning("Not connected")
                            }
                        },
                        { error -> Toast.makeText(context, "An error occurred: ${error.message}", Toast.LENGTH_SHORT).show() }
                )
            } else {
                scanningDisposable?.dispose()
                scanningDisposable = null
            }
        }

        /**
         * If connected with a live subscription, disposes it, records "Disconnected" and returns;
         * otherwise it subscribes a fresh connect(false).
         */
        @JvmStatic fun buttonClick() {
            if (isConnected) {
                if (connection != null) {
                    connection?.dispose()
                    connection = null
                    val session = getAppContext()?.let { Session(it) }
                    session?.setPrefrences("SpotiPalDeviceStatus", "Disconnected")
                    Session.getTordaLioScanning("Disconnected")
                    return
                }
            }
            connection = bleDeviceConnection!!.connect(false).subscribe(
                    { state ->
                        Log.e("ravi", state)

                        // For example "Connected" or "CONNECTED" both give true; any other state
                        // gives false.
                        isConnected = (state.equals("connected", true))
                        Session.getTordaLioListener()

                        val session = getAppContext()?.let { Session(it) }
                        session?.setPrefrences("SpotiPalDeviceStatus", if (isConnected) "Connected" else "Disconnected")
                        Log.e("raviii", "tst")

                        // Compared ignoring case, so "disconnected" also triggers the disconnect
                        // notice.
                        if (state.equals("Disconnected", true)) {
                            Session.getTordalioDisconnected()
                        }
                    },
                    { error -> "Connection error occurred: $error" }
            )
        }

        /**
         * Passes the current flag, then flips it: starting false, the first call sends false and
         * leaves true. An IllegalStateException skips the flip, so the flag keeps its value.
         */
        @JvmStatic fun ringDevice() {
            try {
                bleDeviceConnection!!.toggleDeviceRing(isDeviceRinging)

                isDeviceRinging = !isDeviceRinging
            } catch (error: IllegalStateException) {
            }
        }


        /**
         * Holds the application context, which lives as long as the process.
         */
        @SuppressLint("StaticFieldLeak")
        private var context: Context? = null

        @JvmField var firstTime: Boolean = true

    }

    /**
     * Widens the Int field to Long for comparison with INTERVAL.
     */
    fun getLastInteractionTime(): Long {
        return this@OrbisRedAlert.lastInteractionTime.toLong()
    }


    /**
     * NotificationChannel exists only from API 26, so older devices create nothing.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH

            )
            // Private visibility hides notification content on a secure lock screen.
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channel.enableLights(true)
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }


    override fun onCreate() {
        super.onCreate()

        // Set first because the static helpers read it through getAppContext and context!!.
        context = applicationContext
        startUserInactivityDetectThread()
        myReceiver = DashboardActivity.MusicIntentReceiver()
        val intentFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        registerReceiver(myReceiver, intentFilter)

        AppSignatureHelper(this).getAppSignatures()

        createNotificationChannel()

        // An empty VmPolicy enables no checks, so this replaces any earlier VM policy with one
        // that detects nothing.
        val policy: StrictMode.VmPolicy = StrictMode.VmPolicy.Builder().build()
        StrictMode.setVmPolicy(policy)
    }

    /**
     * The loop never exits; an interrupt is only printed and sleeping resumes, so the thread runs
     * for the life of the process.
     */
    fun startUserInactivityDetectThread() {
        // Every 10 seconds, wake the device unless the screen is on, the user was recently active and the app is in the foreground
        val thread = Thread(Runnable {
            while (true) {
                try {
                    Thread.sleep((10 * 1000).toLong())
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                run {
                    // Any one condition suffices: with isAppInForeground false the wake lock is
                    // taken even when the screen is on and interaction time is 0.
                    if (isScreenOff || this@OrbisRedAlert.getLastInteractionTime() > INTERVAL.toLong() || !this@OrbisRedAlert.isAppInForeground) {
                        // The lock is released at once, so it is held only momentarily.
                        WakeLocker.acquire(applicationContext)
                        WakeLocker.release()
                    }
                }
            }
        })
        thread.start()
    }
}
