package com.prirero.player.view

/**
 * Callbacks of a [PrireRoPlayerView].
 */
interface PrireRoPlayerViewListener {

    fun onControlsVisibilityChange(visible: Boolean)

    fun onFullScreenButtonClick() {}
}
