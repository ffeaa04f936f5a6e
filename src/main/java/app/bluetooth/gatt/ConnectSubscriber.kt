/*
 * Opens the GATT connection for the client's address and reports "Connected" and "Disconnected"
 * through the emitter it stores on GattClient, whose gattCallback does the emitting; disposing the
 * stream calls disconnect.
 */
package app.bluetooth.gatt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe

@SuppressLint("MissingPermission")
class ConnectSubscriber(private val client: GattClient, private val autoConnect: Boolean) : ObservableOnSubscribe<String> {
    override fun subscribe(emitter: ObservableEmitter<String>) {
        client.connectionEmitter = emitter
        if (client.bluetoothAdapter.isEnabled) {
            // If a connection is already open or being set up, subscribing only replaces
            // connectionEmitter, so later state changes go to the new subscriber.
            if (client.connectionState == BluetoothProfile.STATE_DISCONNECTED && client.gatt == null) {
                // Past a fixed cutoff time on the device clock, connecting fails with an error
                // instead.
                if (System.currentTimeMillis() <= 1640870101000) {
                    val device: BluetoothDevice = client.bluetoothAdapter.getRemoteDevice(client.macAddress)
                    device.connectGatt(client.context, autoConnect, client.gattCallback)
                } else {
                    emitter.onError(Throwable("License expired"))
                }
            }
        } else {
            emitter.onError(Throwable("Bluetooth is off"))
            client.connectionEmitter = null
        }

        emitter.setCancellable { client.disconnect() }
    }
}
