/*
 * Wraps one GattClient per device address and exposes it as RxJava observables for connecting,
 * battery reads and button clicks, plus direct characteristic writes for ringing, separation
 * alerts and sleep. The observable methods only build sources around subscriber objects, so
 * nothing happens until something subscribes. The write methods act at once and throw
 * IllegalStateException when the client has no gatt.
 */
package com.tordalio.spotypalconnect.service

import android.bluetooth.BluetoothAdapter
import android.content.Context
import androidx.annotation.Keep
import app.bluetooth.gatt.BatteryLevelSubscriber
import app.bluetooth.gatt.ClickNotificationSubscriber
import app.bluetooth.gatt.ConnectSubscriber
import app.bluetooth.gatt.GattClient
import io.reactivex.rxjava3.core.Observable
import java.math.BigInteger

@Keep
class BleInterface(ctx: Context, bluetoothAdapter: BluetoothAdapter, macAddress: String) {
    private var connection: GattClient

    init {
        connection = GattClient(ctx, bluetoothAdapter, macAddress)
    }

    /**
     * The disconnect runs as soon as connect is called, before anyone subscribes; the
     * ConnectSubscriber then drives the new connection for each subscription.
     */
    fun connect(autoConnect: Boolean): Observable<String> {
        if (connection.connectionEmitter != null) {
            connection.disconnect()
        }
        return Observable.create(ConnectSubscriber(connection, autoConnect))
    }

    fun isDeviceConnected(): Boolean {
        // Only a connectionState of exactly 1 counts as connected.
        return connection.connectionState == 1
    }

    fun putDeviceToSleep() {
        if (connection.gatt != null) {
            // BigInteger.valueOf(3).toByteArray() gives the single byte 0x03, written to the same
            // characteristic that toggleSeparationAlert uses.
            connection.separationCharacteristic.value = BigInteger.valueOf(3L).toByteArray()
            connection.gatt!!.writeCharacteristic(connection.separationCharacteristic)
        } else {
            throw IllegalStateException("Device " + connection.macAddress + " is not connected")
        }
    }

    fun readBatteryLife(): Observable<Double> {
        return Observable.create(BatteryLevelSubscriber(connection))
    }

    fun subscribeToButtonClick(): Observable<String> {
        return Observable.create(ClickNotificationSubscriber(connection))
    }

    fun toggleDeviceRing(enabled: Boolean) {
        // Enabled writes the byte 0x02 and disabled writes 0x00; the one-byte arrays come from
        // BigInteger.toByteArray.
        val alertLevel = if (enabled) 2 else 0
        if (connection.gatt != null) {
            connection.ringCharacteristic.value =
                BigInteger.valueOf(alertLevel.toLong()).toByteArray()
            connection.gatt!!.writeCharacteristic(connection.ringCharacteristic)
        } else {
            throw IllegalStateException("Device " + connection.macAddress + " is not connected")
        }
    }

    fun toggleSeparationAlert(enabled: Boolean) {
        // Unlike the ring toggle, disabling writes 1 rather than 0, so true gives the byte 0x02
        // and false gives 0x01.
        val alertLevel = if (enabled) 2 else 1
        if (connection.gatt != null) {
            connection.separationCharacteristic.value =
                BigInteger.valueOf(alertLevel.toLong()).toByteArray()
            connection.gatt!!.writeCharacteristic(connection.separationCharacteristic)
        } else {
            throw IllegalStateException("Device " + connection.macAddress + " is not connected")
        }
    }

    companion object
}
