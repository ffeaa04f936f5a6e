/*
 * Holds the state of one GATT connection that the subscriber classes share: the open
 * BluetoothGatt, the connection state, the characteristics found by service discovery and one
 * emitter per stream. gattCallback drives it. A connect leads to service discovery, and discovery
 * assigns the lateinit characteristics and writes the FFF4 value, after which battery reads and
 * click notifications can run. Each callback routes its result to the matching emitter. A
 * disconnect, whether requested or reported, completes the connection stream and then the click
 * and battery streams.
 */
package app.bluetooth.gatt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import app.bluetooth.constants.GattUuids
import io.reactivex.rxjava3.core.ObservableEmitter

@SuppressLint("MissingPermission")
class GattClient (val context: Context, val bluetoothAdapter: BluetoothAdapter, val macAddress: String) {
    var gatt: BluetoothGatt? = null
    /**
     * ConnectSubscriber connects only while this is STATE_DISCONNECTED and gatt is null.
     */
    var connectionState = BluetoothProfile.STATE_DISCONNECTED
    /**
     * These four stay unassigned until onServicesDiscovered succeeds; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var batteryCharacteristic: BluetoothGattCharacteristic
    lateinit var clickCharacteristic: BluetoothGattCharacteristic
    lateinit var separationCharacteristic: BluetoothGattCharacteristic
    lateinit var ringCharacteristic: BluetoothGattCharacteristic
    /**
     * Each holds at most one subscriber; a new subscribe overwrites the previous emitter without
     * completing it.
     */
    var connectionEmitter: ObservableEmitter<String>? = null
    var clickEmitter: ObservableEmitter<String>? = null
    var batteryEmitter: ObservableEmitter<Double>? = null
    val tag = GattClient::class.simpleName

    /**
     * Does nothing when no connection is open, and completes the click and battery streams only
     * when a connection subscriber was present.
     */
    fun disconnect() {
        if (gatt != null) {
            gatt!!.close()
            gatt = null
            connectionState = BluetoothProfile.STATE_DISCONNECTED

            if (connectionEmitter != null) {
                connectionEmitter!!.onNext("Disconnected")
                connectionEmitter!!.onComplete()
                connectionEmitter = null
                completeEmitters()
            }
        }
    }

    /**
     * Called after the connection stream ends, so no read or notification subscriber keeps waiting
     * on a link that is gone.
     */
    fun completeEmitters() {
        if (clickEmitter != null) {
            clickEmitter!!.onComplete()
            clickEmitter = null
        }
        if (batteryEmitter != null) {
            batteryEmitter!!.onComplete()
            batteryEmitter = null
        }
    }

    val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // 1 marks an open connection in connectionState
                    connectionState = 1
                    this@GattClient.gatt = gatt
                    Log.i(tag, "Connected with $macAddress.")

                    // With no connection subscriber, the link is closed at once; disconnect emits
                    // nothing here because connectionEmitter is null.
                    if (connectionEmitter != null) {
                        connectionEmitter!!.onNext("Connected")
                    } else {
                        this@GattClient.disconnect()
                    }

                    Log.i(tag, "Attempting to start service discovery")
                    gatt.discoverServices()
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    connectionState = BluetoothProfile.STATE_DISCONNECTED
                    // Closing and clearing gatt lets a later ConnectSubscriber open a fresh
                    // connection, which it only does while gatt is null.
                    gatt.close()
                    this@GattClient.gatt = null
                    Log.i(tag, "Disconnected from $macAddress.")

                    if (connectionEmitter != null) {
                        connectionEmitter!!.onNext("Disconnected")
                        connectionEmitter!!.onComplete()
                        connectionEmitter = null
                        completeEmitters()
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // On failure the characteristics stay unassigned, so battery reads and click
            // subscriptions cannot work on this connection.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(tag, "onServicesDiscovered received: $status")
            } else {
                val passwordCharacteristic = gatt.getService(GattUuids.uuid(0xFFF0))
                    .getCharacteristic(GattUuids.uuid(0xFFF4))

                batteryCharacteristic = gatt.getService(GattUuids.uuid(0x180F))
                    .getCharacteristic(GattUuids.uuid(0x2A19))

                clickCharacteristic = gatt.getService(GattUuids.uuid(0xFFE0))
                    .getCharacteristic(GattUuids.uuid(0xFFE1))

                separationCharacteristic = gatt.getService(GattUuids.uuid(0x1803))
                    .getCharacteristic(GattUuids.uuid(0x2A06))

                ringCharacteristic = gatt.getService(GattUuids.uuid(0x1802))
                    .getCharacteristic(GattUuids.uuid(0x2A06))

                // The write result comes back in onCharacteristicWrite, which only logs it.
                passwordCharacteristic.setValue("666666")
                gatt.writeCharacteristic(passwordCharacteristic)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // 16-bit UUIDs expanded onto the Bluetooth base UUID
            if (status == BluetoothGatt.GATT_SUCCESS && (characteristic.uuid == GattUuids.uuid(0xFFF4))) {
                Log.i(tag, "Password write success")
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && (characteristic.uuid == GattUuids.uuid(0x2A19))) {
                // Folds the bytes into one Int, first byte highest; with one byte the result is
                // that byte as a signed value, so a raw 200 arrives as -56.
                val intValue = characteristic.value.fold(0) { tot, byte -> (tot shl 8) or byte.toInt() }
                // Each raw step below 100 costs 5.5 points: raw 90 gives 45, and anything from raw
                // 82 (1) down, negative raw values too, ends at 5.0.
                var batteryLevel = 100 - (100 - intValue) * 5.5
                if (batteryLevel < 5) {
                    batteryLevel = 5.0
                }

                // Raw values above 100 would go past 100, for example raw 102 gives 111, so the
                // level is capped.
                if (batteryLevel > 100) {
                    batteryLevel = 100.0
                }

                // A read yields one value and then completes, so each battery level needs a new
                // subscription.
                if (batteryEmitter != null) {
                    batteryEmitter!!.onNext(batteryLevel)
                    batteryEmitter!!.onComplete()
                    batteryEmitter = null
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            if (characteristic != null) {
                if (characteristic.uuid == GattUuids.uuid(0xFFE1)) {
                    val clickValue = characteristic.value.fold(0) { tot, byte -> (tot shl 8) or byte.toInt() }
                    if (clickEmitter != null) {
                        // Only the value 8 counts as a short press; every other value maps to
                        // "Long".
                        val key: String = if (clickValue == 8) {
                            "Short"
                        } else {
                            "Long"
                        }
                        clickEmitter!!.onNext(key)
                    }
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)

            // Logged for both enabling and disabling writes, whatever the status; the click stream
            // does not wait on it.
            Log.i(tag, "Button click subscription changed")
        }
    }
}
