package com.prirero.android.modules.watermark

import com.prirero.android.eventlist.data.EventRowInfo
import com.prirero.android.models.PrireRoEvent

/**
 * Whether the watermark over the app shows for an event: it does for an event whose document says
 * it is in its testing stage, and not for one in production or when no event is active.
 */
class WatermarkViewModel(private val event: PrireRoEvent?) {

    enum class WatermarkState { GONE, VISIBLE }

    val state: WatermarkState
        get() {
            val stage = event?.eventDoc?.stage ?: return WatermarkState.GONE
            return if (EventRowInfo.StageStatus.fromString(stage) == EventRowInfo.StageStatus.TESTING) {
                WatermarkState.VISIBLE
            } else {
                WatermarkState.GONE
            }
        }
}
