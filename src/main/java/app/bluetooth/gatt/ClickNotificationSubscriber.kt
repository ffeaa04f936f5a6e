/*
 * Streams button presses as "Short" or "Long" strings. Subscribing stores the emitter on the
 * shared GattClient and turns on notifications for the click characteristic, both locally and on
 * the device through its 0x2902 descriptor. Cancelling writes the disable value and drops the
 * emitter. Values arrive through GattClient's onCharacteristicChanged, and the stream does not
 * complete by itself; GattClient completes it on disconnect.
 */
package app.bluetooth.gatt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGattDescriptor
import app.bluetooth.constants.GattUuids
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe

@SuppressLint("MissingPermission")
class ClickNotificationSubscriber(private val client: GattClient) : ObservableOnSubscribe<String> {
    override fun subscribe(emitter: ObservableEmitter<String>) {
        client.clickEmitter = emitter

        if (client.gatt != null) {
            // Needs service discovery to have finished, because clickCharacteristic is assigned
            // there.
            client.gatt?.setCharacteristicNotification(client.clickCharacteristic, true)
            val descriptor = client.clickCharacteristic.getDescriptor(GattUuids.uuid(0x2902))
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            client.gatt!!.writeDescriptor(descriptor)
        } else {
            emitter.onError(Throwable("Device ${client.macAddress} is not connected"))
            client.clickEmitter = null
        }

        emitter.setCancellable {
            if (client.gatt != null) {
                client.gatt?.setCharacteristicNotification(client.clickCharacteristic, false)
                val descriptor = client.clickCharacteristic.getDescriptor(GattUuids.uuid(0x2902))
                descriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                client.gatt!!.writeDescriptor(descriptor)
            }

            client.clickEmitter = null
        }
    }
}
