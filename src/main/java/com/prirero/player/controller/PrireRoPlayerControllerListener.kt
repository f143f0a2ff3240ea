package com.prirero.player.controller

/**
 * Callbacks of a [PrireRoPlayerController]; every member has a default body, so a listener
 * overrides only what it needs.
 */
interface PrireRoPlayerControllerListener {

    fun onRenderedFirstFrame() {}

    fun onLoadingChanged(isLoading: Boolean) {}
}
