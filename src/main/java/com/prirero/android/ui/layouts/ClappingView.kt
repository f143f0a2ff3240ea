package com.prirero.android.ui.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.prirero.android.domain.PrireRoRepository
import com.prirero.android.models.result.NetworkResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Claps for a live stream: each tap adds a clap, and while tracking the claps given since the
 * last round are sent to the node and the stream's total is read back, every few seconds.
 */
class ClappingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    companion object {
        private const val TRACK_INTERVAL_MS = 3000L
    }

    var liveStreamId: String? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var trackingJob: Job? = null
    private var pendingClaps = 0
    private var totalClaps = 0
    private val countText = TextView(context)
    private val clapButton = Button(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        clapButton.text = "Clap"
        clapButton.setOnClickListener {
            pendingClaps++
            showCount()
        }
        addView(countText)
        addView(clapButton)
        showCount()
    }

    fun startTrackClaps() {
        if (trackingJob?.isActive == true) return
        trackingJob = scope.launch {
            while (isActive) {
                liveStreamId?.let { id ->
                    sendPendingClaps(id)
                    val reactions = PrireRoRepository.getInstance().getReactions(id)
                    if (reactions is NetworkResult.Success && reactions.data != null) {
                        totalClaps = reactions.data.claps
                        showCount()
                    }
                }
                delay(TRACK_INTERVAL_MS)
            }
        }
    }

    fun stopTrackClaps() {
        trackingJob?.cancel()
        trackingJob = null
        liveStreamId?.let { id -> if (pendingClaps > 0) scope.launch { sendPendingClaps(id) } }
    }

    private suspend fun sendPendingClaps(liveStreamId: String) {
        val claps = pendingClaps
        if (claps == 0) return
        pendingClaps = 0
        // A send once started ends even when tracking stops, so claps the node counted are not sent again.
        if (withContext(NonCancellable) { PrireRoRepository.getInstance().sendReactions(liveStreamId, claps) } is NetworkResult.Success) {
            totalClaps += claps
        } else {
            // Kept for the next round.
            pendingClaps += claps
        }
    }

    private fun showCount() {
        countText.text = (totalClaps + pendingClaps).toString()
    }
}
