/*
 * Picks one player view inside a RecyclerView's rows and plays its tagged URL through a single
 * muted controller that this listener owns. autoPlay runs once after setupWith's post and again
 * each time scrolling goes idle, moving the controller between views. playingView and controller
 * carry state between those runs. onDestroyView detaches the view, unregisters the listener and
 * releases the controller.
 */
package com.prirero.player.controller.autoplay

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prirero.player.controller.PrireRoPlayerController
import com.prirero.player.view.PrireRoPlayerView

/**
 * Autoplays media in a list: when scrolling stops, the first player view (tagged with its media
 * URL) that is at least half visible plays, muted; the one playing before is detached. Players
 * scrolled out of sight stop.
 */
class PrireRoPlayerControllerAutoPlayListener : RecyclerView.OnScrollListener() {

    private var recyclerView: RecyclerView? = null
    private var controller: PrireRoPlayerController? = null
    private var playingView: PrireRoPlayerView? = null

    fun setupWith(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(this)
        // Posted, so the first pick runs after the pending layout pass, once the rows are there.
        recyclerView.post { autoPlay(recyclerView) }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) autoPlay(recyclerView)
    }

    private fun findPlayer(view: View): PrireRoPlayerView? {
        if (view is PrireRoPlayerView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findPlayer(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    private fun isMostlyVisible(view: View): Boolean {
        val rect = Rect()
        // A 400 px tall view with 200 px inside the window passes (200 * 2 >= 400), but 199 px
        // fails. A zero-height view or a fully clipped one never passes.
        return view.height > 0 && view.getGlobalVisibleRect(rect) && rect.height() * 2 >= view.height
    }

    private fun autoPlay(recyclerView: RecyclerView) {
        var target: PrireRoPlayerView? = null
        for (i in 0 until recyclerView.childCount) {
            val player = findPlayer(recyclerView.getChildAt(i)) ?: continue
            if (player.tag is String && isMostlyVisible(player)) {
                target = player
                break
            }
        }
        // The same view as last time, or null again, leaves playback as it is, so a scroll that
        // ends on the same row does not restart it.
        if (target === playingView) return
        playingView?.controller = null
        playingView = target
        val player = controller ?: PrireRoPlayerController(recyclerView.context).also {
            it.muted = true
            controller = it
        }
        if (target == null) {
            // With no eligible row only the ExoPlayer is released; the controller object stays,
            // and its next play builds a new player.
            player.release()
        } else {
            player.play(target.tag as String)
            target.controller = player
        }
    }

    fun onDestroyView() {
        recyclerView?.removeOnScrollListener(this)
        recyclerView = null
        playingView?.controller = null
        playingView = null
        controller?.release()
        controller = null
    }
}
