package app.bluetooth.gatt

import android.annotation.SuppressLint
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe

@SuppressLint("MissingPermission")
class BatteryLevelSubscriber(private val client: GattClient) : ObservableOnSubscribe<Double> {
    override fun subscribe(emitter: ObservableEmitter<Double>) {
        // Set before the read so that onCharacteristicRead can deliver the value. It clears the
        // field after completing.
        client.batteryEmitter = emitter

        if (client.gatt != null) {
            // Needs service discovery to have finished, because batteryCharacteristic is assigned
            // there. A read refused while another operation is pending ends the stream.
            if (client.gatt?.readCharacteristic(client.batteryCharacteristic) != true) {
                emitter.onError(Throwable("Device ${client.macAddress} is busy"))
                client.batteryEmitter = null
            }
        } else {
            emitter.onError(Throwable("Device ${client.macAddress} is not connected"))
            client.batteryEmitter = null
        }
    }
}
