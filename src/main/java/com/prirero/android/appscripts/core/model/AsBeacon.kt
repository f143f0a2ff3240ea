/*
 * Holds a beacon sighting for scripts: initialize copies the AltBeacon identifiers, distance and
 * signal strength into plain fields, and always sets proximity to "na". uuid and proximity are
 * lateinit, so reading them before initialize throws, and that includes reading them through
 * equals, hashCode or toString.
 */
package com.prirero.android.appscripts.core.model

import com.prirero.android.appscripts.core.context.JsObject
import com.prirero.android.appscripts.core.context.JsObjectSelfAdapter
import java.util.Arrays
import org.altbeacon.beacon.Beacon

class AsBeacon : JsObject, JsObjectSelfAdapter {
    lateinit var uuid: String
    var major: Int = 0
    var minor: Int = 0
    lateinit var proximity: String
    var accuracy: Double = 0.0
    var rssi: Int = 0

    /**
     * Identity is uuid, major and minor only, so repeated sightings with different rssi or
     * accuracy compare equal. hashCode hashes the same three values so that it stays consistent
     * with equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AsBeacon) return false

        return uuid == other.uuid && major == other.major && minor == other.minor
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(arrayOf(uuid, major, minor))
    }

    fun initialize(altBeacon: Beacon) {
        uuid = altBeacon.id1.toUuidString()
        major = altBeacon.id2.toInt()
        minor = altBeacon.id3.toInt()
        proximity = "na"
        accuracy = altBeacon.distance
        rssi = altBeacon.rssi
    }

    override fun toString(): String {
        return "AsBeacon(uuid='$uuid', major=$major, minor=$minor, proximity='$proximity', accuracy=$accuracy, rssi=$rssi)"
    }

    companion object {
        private const val serialVersionUID = 3382359378408199078L
    }

}
