/*
 * Runs a screen that asks for location permission and Bluetooth, then lets the user scan for a BLE
 * device and act on it through RxJava subscriptions. Each device the scan emits replaces
 * bleDeviceConnection with a new BleInterface and becomes the only row in the list. Every button
 * except scan checks noDeviceFound first, so no device call can run before a scan has emitted a
 * device. The scan, connection and click subscriptions are kept in fields, so a later press can
 * stop them and onDestroy disposes all three.
 */
package com.torlaVik.activity

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torlaVik.R
import com.torlaVik.adapter.TordaLioAdapter
import com.tordalio.spotypalconnect.service.BleInterface
import com.tordalio.spotypalconnect.service.BleScanner

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

import java.util.ArrayList

/**
 * Request code sent with the enable-Bluetooth prompt that onCreate starts when the adapter is off.
 */
const val REQUEST_ENABLE_BT = 101
/**
 * Request code used by both location permission requests in checkLocationPermission.
 */
const val REQUEST_LOCATION = 100

class TordaLioPaireBluetoothActivity : AppCompatActivity() {

    /**
     * Rows for the device list; updateAdapterItem always sets name to "TordaLio" and address to
     * the scanned device string.
     */
    data class TordaLioModel(val name: String, val address: String)

    /**
     * These are assigned in onCreate, except bleDeviceConnection, which is first set only when a
     * scan emits a device; noDeviceFound checks whether that has happened.
     */
    private lateinit var bluetoothManager: BluetoothManager
    private lateinit var bluetoothAdapter: BluetoothAdapter
    private lateinit var bleScannerInterface: BleScanner
    private lateinit var bleDeviceConnection: BleInterface

    /**
     * Each flag holds the state last sent to the device, so the next press asks for the opposite
     * state.
     */
    private var isDeviceRinging: Boolean = false
    private var isSeparationOn: Boolean = false
    /**
     * Set from the connect stream: true only when the reported state equals "connected", ignoring
     * case.
     */
    private var isConnected: Boolean = false

    /**
     * Kept so a second press on scan, connect or click can reuse or dispose the subscription, and
     * so onDestroy can dispose them.
     */
    private var scanningDisposable: Disposable? = null
    private var connection: Disposable? = null
    private var clickSubscription: Disposable? = null
    private var linearLayoutManager: LinearLayoutManager? = null

    /**
     * Log tag shared by every Log call in this activity.
     */
    private var tag: String = "test"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spoty_pal_paire_bluetooth)


        // Its Boolean result is not checked, so setup continues while the permission dialog or
        // request is still pending.
        checkLocationPermission()
        /**
         * Set up bluetooth manager, adapter and interfaces
         */
        bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        // The scanner and each later BleInterface are built on this same adapter.
        bleScannerInterface = BleScanner(this, bluetoothAdapter)

        /**
         * Check if device bluetooth is enabled
         * If not, prompt user to enable bluetooth
         */
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The enable prompt is asynchronous, so the listeners below are attached whatever the
            // user answers.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }

        /**
         * Set up on click listeners for button actions
         */
        findViewById<Button>(R.id.scanButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Acts as a toggle decided by the scanner's isScanning: when idle, a new scan
                // starts and its disposable is stored; when scanning, the stored disposable is
                // disposed and the field is cleared to null. If the scanner reports scanning but
                // nothing is stored, the click returns and leaves the field unchanged.
                scanningDisposable = if (!bleScannerInterface.isScanning) {
                    /**
                     * Start scanning for Bluetooth devices
                     */
                    bleScannerInterface.startScanForDevices().subscribe(
                        Consumer {
                            Log.i(tag, "New scanned device: $it")
                            toast("New scanned device: $it")

                            /**
                             * We have found a device, create BleInterface to interact with
                             */
                            bleDeviceConnection = BleInterface(
                                this@TordaLioPaireBluetoothActivity,
                                bluetoothAdapter,
                                it
                            )
                            // Each emission rebuilds the list with one row, so only the most
                            // recently scanned device shows.
                            updateAdapterItem(it)

                        },
                        Consumer {
                            Log.e(tag, "An error occurred: ${it.localizedMessage}")
                            toast("An error occurred: ${it.localizedMessage}")
                        }
                    )
                } else {
                    if (scanningDisposable == null) return
                    scanningDisposable?.dispose()
                    null
                }
            }
        })
        findViewById<Button>(R.id.connectButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (noDeviceFound()) return
                // A press while connected with a live subscription disconnects by disposing it;
                // any other press starts a new connect.
                connection = if (isConnected && connection != null) {
                    connection?.dispose()
                    toast("New connection state: Disconnected")
                    null
                } else {
                    // Any earlier connect subscription is disposed first, so at most one is held
                    // in connection.
                    connection?.dispose()
                    /**
                     * Connect to bluetooth device that was found
                     * Using RxJava
                     */
                    bleDeviceConnection.connect(false).subscribe(
                        Consumer {
                            Log.i(tag, "Connection state is: $it")
                            toast("New connection state: $it")
                            // For example, "Connected" sets true, while "connecting" or
                            // "disconnected" sets false.
                            isConnected = it.equals("connected", true)
                        },
                        Consumer {
                            Log.e(tag, "Connection error occurred: ${it.localizedMessage}")
                            toast("Connection error occurred: ${it.localizedMessage}")
                        }
                    )
                }
            }
        })




        findViewById<Button>(R.id.batteryButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                /**
                 * Prompt battery level read request and log to console
                 * Using RxJava
                 */
                if (noDeviceFound()) return
                // Each press starts a new battery read; the value or the error is logged and
                // toasted.
                bleDeviceConnection.readBatteryLife().subscribe(
                    Consumer {
                        Log.i(tag, "Battery level is $it")
                        toast("Battery level is $it")
                    },
                    Consumer {
                        Log.e(tag, "An error occurred: ${it.localizedMessage}")
                        toast("An error occurred: ${it.localizedMessage}")
                    }
                )

            }
        })

        findViewById<Button>(R.id.clickButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A click subscription is created only when none exists or the old one is
                // disposed, so repeated presses here or on ring don't stack duplicate click
                // toasts.
                if (noDeviceFound()) return
                /**
                 * Listen to button clicks.
                 * Using RxJava
                 */
                if (clickSubscription == null || clickSubscription!!.isDisposed) clickSubscription = bleDeviceConnection.subscribeToButtonClick().subscribe(
                    Consumer {
                        Log.i(tag, "New click: $it")
                        toast("New click: $it")
                    },
                    Consumer {
                        Log.e(tag, "An error occurred: ${it.localizedMessage}")
                        toast("An error occurred: ${it.localizedMessage}")
                    }
                )
            }
        })

        findViewById<Button>(R.id.sleepButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (noDeviceFound()) return
                // An IllegalStateException from the device call is caught and shown as a toast
                // instead of ending the activity.
                try {
                    bleDeviceConnection.putDeviceToSleep()
                } catch (e: IllegalStateException) {
                    Log.e(tag, "An error occurred: ${e.localizedMessage}")
                    toast("An error occurred: ${e.localizedMessage}")
                }
            }
        })

        findViewById<Button>(R.id.ringButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (noDeviceFound()) return
                try {
                    // The flag flips only after the call returns, so if it throws, the flag keeps
                    // its old value and the next press asks for the same state again. For example,
                    // with isDeviceRinging false, the press sends true and then sets the flag to
                    // true.
                    bleDeviceConnection.toggleDeviceRing(!isDeviceRinging)
                    isDeviceRinging = !isDeviceRinging

                    /**
                     * Listen to button clicks.
                     * Using RxJava
                     */
                    if (clickSubscription == null || clickSubscription!!.isDisposed) clickSubscription = bleDeviceConnection.subscribeToButtonClick().subscribe(
                        Consumer {
                            Log.i(tag, "New click: $it")
                            toast("New click: $it")
                        },
                        Consumer {
                            Log.e(tag, "An error occurred: ${it.localizedMessage}")
                            toast("An error occurred: ${it.localizedMessage}")
                        }
                    )
                } catch (e: IllegalStateException) {
                    Log.e(tag, "An error occurred: ${e.localizedMessage}")
                    toast("An error occurred: ${e.localizedMessage}")
                }
            }
        })

        findViewById<Button>(R.id.separationButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (noDeviceFound()) return
                try {
                    // As with ring, isSeparationOn flips only when toggleSeparationAlert doesn't
                    // throw.
                    bleDeviceConnection.toggleSeparationAlert(!isSeparationOn)
                    isSeparationOn = !isSeparationOn
                } catch (e: IllegalStateException) {
                    Log.e(tag, "An error occurred: ${e.localizedMessage}")
                    toast("An error occurred: ${e.localizedMessage}")
                }
            }
        })
    }

    /**
     * The three held subscriptions are disposed before super.onDestroy.
     */
    override fun onDestroy() {
        scanningDisposable?.dispose()
        connection?.dispose()
        clickSubscription?.dispose()
        super.onDestroy()
    }

    /**
     * Returns true only if fine location is already granted. Otherwise it shows a rationale dialog
     * whose confirm button makes the request, or it requests directly, and returns false at once
     * without waiting for the user's answer.
     */
    private fun checkLocationPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                AlertDialog.Builder(this)
                    .setTitle(R.string.title_location_permission)
                    .setMessage(R.string.text_location_permission)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                            REQUEST_LOCATION
                        )
                    }
                    .create()
                    .show()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_LOCATION
                )
            }
            return false
        }
        return true
    }



    /** True, with a toast, while no scan has found a device to act on. */
    private fun noDeviceFound(): Boolean {
        // The toast is shown only when no scan has yet assigned bleDeviceConnection.
        if (!::bleDeviceConnection.isInitialized) toast("An error occurred: No device found")
        return !::bleDeviceConnection.isInitialized
    }

    /**
     * Posts to the UI thread, so Rx callbacks can call it from any thread.
     */
    private fun toast(message: String) {
        runOnUiThread {
            Toast.makeText(this@TordaLioPaireBluetoothActivity, message, Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Builds a new vertical layout manager and a new adapter holding one TordaLioModel each time
     * it is called, replacing whatever the RecyclerView showed before.
     */
    private fun updateAdapterItem(device: String) {

        findViewById<RecyclerView>(R.id.rvTordalioDevices).apply {
            layoutManager = LinearLayoutManager(
                this@TordaLioPaireBluetoothActivity,
                LinearLayoutManager.VERTICAL,
                false
            )
            val list = ArrayList<TordaLioModel>()
            list.add(TordaLioModel("TordaLio", device))
            adapter = TordaLioAdapter(list)
        }
    }
}
