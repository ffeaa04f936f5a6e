package app.bluetooth.constants

import java.util.UUID

/**
 * Builds full GATT UUIDs from 16-bit assigned numbers on the Bluetooth base UUID
 * 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
object GattUuids {
    /** Least significant bits of the base UUID, 0x800000805F9B34FB as a signed Long. */
    private const val BASE_UUID_LSB = -9223371485494954757L

    @JvmStatic
    fun uuid(shortUuid: Int): UUID = UUID((shortUuid.toLong() shl 32) or 0x1000L, BASE_UUID_LSB)
}
