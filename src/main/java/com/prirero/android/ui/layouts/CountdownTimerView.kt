/*
 * Shows a countdown text that posts itself again once a second while time remains. Setting session
 * redraws at once, and each tick cancels any queued tick before it may post the next, so at most
 * one is waiting. Detaching the view drops the queued tick.
 */
package com.prirero.android.ui.layouts

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.prirero.android.ui.virtualsessions.model.VirtualSession
import org.joda.time.DateTime

/**
 * The time left until a session's start, counted down every second while the session is not
 * live. Empty when the start is unknown or past.
 */
class CountdownTimerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    var session: VirtualSession? = null
        set(value) {
            field = value
            tick()
        }

    private val ticker = Runnable { tick() }

    private fun tick() {
        removeCallbacks(ticker)
        val current = session
        // An unparsable start is treated as unknown instead of throwing.
        val start = current?.start?.let { runCatching { DateTime.parse(it).millis }.getOrNull() }
        val left = if (current == null || current.isLive || start == null) 0L else start - System.currentTimeMillis()
        if (left <= 0) {
            text = ""
            return
        }
        val seconds = left / 1000
        // For example, 90061 seconds left gives 1 day and a clock of 01:01:01, shown as "1d
        // 01:01:01".
        val days = seconds / 86400
        val clock = "%02d:%02d:%02d".format((seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60)
        text = if (days > 0) "${days}d $clock" else clock
        postDelayed(ticker, 1000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(ticker)
    }
}
