/*
 * Holds a ranged BLE device for scripts: initialize copies the service UUID as text, the Bluetooth
 * device name and address, and the rssi from a RangedBleDevice. Every field stays null or zero
 * until initialize runs, and equals and hashCode both cover all four fields.
 */
package com.prirero.android.appscripts.core.model

import com.prirero.android.appscripts.core.context.JsObject
import com.prirero.android.appscripts.core.context.JsObjectSelfAdapter
import com.prirero.android.bluetooth.RangedBleDevice
import java.util.Arrays

class AsBleDevice : JsObject, JsObjectSelfAdapter {

    var uuid: String? = null
    var identifier: String? = null
    var rssi: Int = 0
    var deviceIdentifier: String? = null

    /**
     * Unlike AsBeacon, rssi is part of identity here, so the same device seen at -60 and then at
     * -70 compares unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AsBleDevice) return false

        return uuid == other.uuid
                && identifier == other.identifier
                && deviceIdentifier == other.deviceIdentifier
                && rssi == other.rssi
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(arrayOf(uuid, identifier, rssi, deviceIdentifier))
    }

    fun initialize(rangedBleDevice: RangedBleDevice) {
        val bluetoothDevice = rangedBleDevice.bluetoothDevice
        uuid = rangedBleDevice.uuid.toString()
        // The Bluetooth device name can be null when none is available, which is why identifier is
        // nullable.
        identifier = bluetoothDevice.name
        rssi = rangedBleDevice.rssi
        deviceIdentifier = bluetoothDevice.address
    }

    override fun toString(): String {
        return "AsBleDevice(uuid=$uuid, identifier=$identifier, rssi=$rssi, deviceIdentifier=$deviceIdentifier)"
    }

    companion object {
        private const val serialVersionUID = 5185673716866921539L
    }

}
