/*
 * Rebuilds one status document per device in the active event's database. It starts from the
 * stored properties, overwrites the device and app fields, and writes the result back. It returns
 * without effect when no event is active, and it logs any failure instead of throwing.
 */
package com.prirero.android.models

import android.os.Build
import com.prirero.android.PrireRoApplication
import com.prirero.android.helpers.NetworkHelper
import com.prirero.android.utils.AndroidUDID
import timber.log.Timber

/**
 * The device's status document in the active event's database ("device_status_<udid>"), pushed
 * upstream: device, system, app version and network, when it was written.
 */
object DeviceStatus {

    fun updateDeviceStatusDocument(app: PrireRoApplication) {
        val event = app.activeEvent ?: return
        try {
            val database = event.eventDatabase
            val id = "device_status_" + AndroidUDID.getUdid()
            // Copying the stored properties keeps the fields this method does not set; when no
            // document is stored yet, it starts from an empty map.
            val document = HashMap<String, Any?>(database.database.getDocumentProperties(id) ?: emptyMap())
            document["_id"] = id
            document["fp_type"] = "device_status"
            document["fp_repl"] = "unsafe"
            document["fp_owner"] = event.personId
            document["device_model"] = Build.MODEL
            document["device_manufacturer"] = Build.MANUFACTURER
            document["platform"] = "android"
            document["platform_version"] = Build.VERSION.SDK_INT.toString()
            document["app_version"] = app.appCommit
            document["network_type"] = NetworkHelper.getNetworkClass()
            // Wall-clock milliseconds at the moment of this update.
            document["timestamp_updated"] = System.currentTimeMillis()
            database.create(document)
        } catch (e: Exception) {
            Timber.e(e, "Unable to update the device status document")
        }
    }
}
