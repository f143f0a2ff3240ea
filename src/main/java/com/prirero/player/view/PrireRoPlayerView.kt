/*
 * Wraps an ExoPlayer PlayerView in a ConstraintLayout and ties it to a PrireRoPlayerController.
 * Assigning controller swaps the player that is shown and moves this view's listener registration
 * to the new controller. Controls visibility and fullscreen clicks go out through listener. On the
 * first rendered frame of a live stream, the playback and seek controls are stripped.
 */
package com.prirero.player.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.prirero.player.R
import com.prirero.player.controller.PrireRoPlayerController
import com.prirero.player.controller.PrireRoPlayerControllerListener

class PrireRoPlayerView : ConstraintLayout, PrireRoPlayerControllerListener {

    private val playerView: PlayerView
    var controller: PrireRoPlayerController? = null
        set(value) {
            // Detaches from the previous controller first so it stops calling back into this view;
            // a null value also clears the PlayerView's player.
            field?.removeListener(this)
            field = value
            playerView.player = value?.exoPlayer
            controller?.addListener(this)
        }
    var listener: PrireRoPlayerViewListener? = null
    var showControls: Boolean
        get() = playerView.useController
        set(value) {
            playerView.useController = value
        }
    private val controlsContainer: ConstraintLayout?
    private val playButton: ImageButton?
    private val pauseButton: ImageButton?
    private val positionText: TextView?
    private val durationText: TextView?
    private val progress: View?
    private val fullscreenButton: ImageButton?

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Exo player
        playerView = PlayerView(context, attrs, defStyleAttr)
        // Full width and content height, pinned to both the top and bottom of the parent so the
        // player sits vertically centred.
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lp.apply {
            bottomToBottom = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID
        }
        addView(playerView, lp)
        // listener is read on each callback, so it may be set after construction; VISIBLE maps to
        // true and any other visibility to false.
        playerView.setControllerVisibilityListener { visibility ->
            listener?.onControlsVisibilityChange(visibility == View.VISIBLE)
        }

        // Controls
        controlsContainer = playerView.findViewById(R.id.controls_container)
        // These controls are searched only inside controlsContainer, so if it is missing they all
        // stay null; every later use is null-safe.
        playButton = controlsContainer?.findViewById(R.id.exo_play)
        pauseButton = controlsContainer?.findViewById(R.id.exo_pause)
        positionText = controlsContainer?.findViewById(R.id.exo_position)
        progress = controlsContainer?.findViewById(R.id.exo_progress)
        durationText = controlsContainer?.findViewById(R.id.exo_duration)
        // Searched across the whole PlayerView rather than only controlsContainer.
        fullscreenButton = playerView.findViewById(R.id.controls_fullscreen_button)
        fullscreenButton?.setOnClickListener {
            listener?.onFullScreenButtonClick()
        }

        // Lets the wrapper itself take clicks and focus, including in touch mode.
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onRenderedFirstFrame() {
        super.onRenderedFirstFrame()
        // The views are detached for a live stream; nothing in this class adds them back if a
        // later controller is not live.
        if (controller?.isLive() == true) {
            controlsContainer?.removeView(playButton)
            controlsContainer?.removeView(pauseButton)
            controlsContainer?.removeView(positionText)
            controlsContainer?.removeView(progress)
            controlsContainer?.removeView(durationText)
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        playerView.visibility = visibility
    }

    fun showFullScreenButton(visible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden button frees its layout space.
        fullscreenButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        super.onLoadingChanged(isLoading)
    }
}
