package com.prirero.android.modules.meeting

/**
 * The user's answer to a meeting invitation.
 */
enum class MeetingStatusType {
    YES, NO, MAYBE, UNKNOWN;

    companion object {
        /** Ignores case; null or an unknown text gives UNKNOWN. */
        @JvmStatic
        fun fromString(status: String?): MeetingStatusType =
            values().firstOrNull { it.name.equals(status, ignoreCase = true) } ?: UNKNOWN
    }
}
