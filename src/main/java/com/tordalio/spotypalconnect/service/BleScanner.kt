/*
 * Runs a Bluetooth LE scan and streams the addresses of devices named "tordalio", in any letter
 * case, to an RxJava subscriber. Subscribing checks fine-location permission and the adapter
 * state, then starts the scan. The shared scanningEmitter field links the scan callback to the
 * latest subscriber, and isScanning keeps the scan from being started or stopped twice. Disposing
 * the subscription stops the scan and clears the emitter.
 */
package com.tordalio.spotypalconnect.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe

@Keep
class BleScanner(private val ctx: Context, private val bluetoothAdapter: BluetoothAdapter) {
    /**
     * Taken from the default adapter, not from the bluetoothAdapter parameter, which is only used
     * for the isEnabled checks.
     */
    private val bluetoothLeScanner: BluetoothLeScanner =
        BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
    private var scanningEmitter: ObservableEmitter<String>? = null
    private val tag: String? = BleScanner::class.simpleName
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // A device with no name gives null here, and the nullable equals extension then
            // returns false, so unnamed devices are skipped.
            if (result.device.name.equals("tordalio",ignoreCase = true)) {
                Log.d(tag, "TordaLio device: " + result.device.address)
                if (scanningEmitter != null) {
                    scanningEmitter?.onNext(result.device.address)
                } else {
                    stopScanForDevices()
                }
            }
        }
    }
    var isScanning = false
        private set

    /**
     * The isScanning check makes repeat calls, for example from the callback and then from
     * cancellation, do nothing after the first.
     */
    private fun stopScanForDevices() {
        if (isScanning) {
            isScanning = false
            Log.d(tag, "Will stop scanning")
            bluetoothLeScanner.stopScan(leScanCallback)
        }
    }

    fun startScanForDevices(): Observable<String> {
        return Observable.create(
            ObservableOnSubscribe<String> { emitter ->
                scanningEmitter = emitter
                // Each subscription has already replaced scanningEmitter, so a later subscriber
                // takes over the results from an earlier one.
                if (ContextCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // If a scan is already running with Bluetooth on, nothing restarts it, and
                    // results simply flow to the new emitter.
                    if (!isScanning && bluetoothAdapter.isEnabled) {
                        isScanning = true
                        bluetoothLeScanner.startScan(leScanCallback)
                    } else if (!bluetoothAdapter.isEnabled) {
                        emitter.onError(Throwable("Bluetooth is off"))
                        scanningEmitter = null
                    }
                } else {
                    emitter.onError(Throwable("No location access"))
                    scanningEmitter = null
                }
                // Runs on disposal, stopping the scan and dropping the emitter so that later
                // callbacks stop scanning rather than emit.
                emitter.setCancellable {
                    stopScanForDevices()
                    scanningEmitter = null
                }
            })
    }
}
