package com.prirero.player.controller

import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * Plays one media URL at a time in an ExoPlayer, and tells its listeners when loading changes and
 * when the first frame is rendered. The app shares one main controller between the session
 * screen, the fullscreen player and picture-in-picture (see [findMainController]).
 */
class PrireRoPlayerController(private val context: Context) {

    companion object {
        private val PLAYABLE_EXTENSIONS = listOf("m3u8", "mpd", "mp4", "m4v", "webm", "mkv", "mp3", "aac", "ts")

        @Volatile
        private var main: PrireRoPlayerController? = null

        /**
         * Whether the in-app player can play this URL: an http(s) URL of a stream or media file.
         */
        @JvmStatic
        fun isPlayable(url: String): Boolean {
            val uri = Uri.parse(url)
            if (uri.scheme != "http" && uri.scheme != "https") return false
            val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase() ?: ""
            return extension in PLAYABLE_EXTENSIONS
        }

        @JvmStatic
        fun main(context: Context): PrireRoPlayerController =
            main ?: synchronized(this) {
                main ?: PrireRoPlayerController(context.applicationContext).also { main = it }
            }
    }

    private val listeners = mutableListOf<PrireRoPlayerControllerListener>()
    private var uri: String? = null

    var exoPlayer: SimpleExoPlayer? = null
        private set

    val isPlaying: Boolean
        get() = exoPlayer?.isPlaying == true

    /**
     * Live streams (HLS) have no position or duration to show.
     */
    @get:JvmName("isLiveProperty")
    val isLive: Boolean
        get() = exoPlayer?.isCurrentWindowLive == true

    fun isLive(): Boolean = isLive

    var muted: Boolean = false
        set(value) {
            field = value
            exoPlayer?.volume = if (value) 0f else 1f
        }

    private val playerListener = object : Player.EventListener {
        override fun onLoadingChanged(isLoading: Boolean) {
            listeners.toList().forEach { it.onLoadingChanged(isLoading) }
        }

        override fun onRenderedFirstFrame() {
            listeners.toList().forEach { it.onRenderedFirstFrame() }
        }
    }

    fun isPlayingUri(uri: Uri): Boolean = isPlaying && this.uri?.let { Uri.parse(it) } == uri

    fun getUri(): String? = uri

    /**
     * Plays [url] from the start; the cookies go with every request of the stream.
     */
    fun play(url: String, cookies: Map<String, String>? = null) {
        val player = exoPlayer ?: SimpleExoPlayer.Builder(context).build().also {
            it.addListener(playerListener)
            exoPlayer = it
        }
        uri = url
        val headers = cookies?.takeIf { it.isNotEmpty() }
            ?.let { mapOf("Cookie" to it.entries.joinToString("; ") { (k, v) -> "$k=$v" }) }
            ?: emptyMap()
        player.setMediaItem(MediaItem.Builder().setUri(url).setRequestHeaders(headers).build())
        player.volume = if (muted) 0f else 1f
        player.prepare()
        player.playWhenReady = true
    }

    fun release() {
        exoPlayer?.removeListener(playerListener)
        exoPlayer?.release()
        exoPlayer = null
        uri = null
    }

    fun addListener(listener: PrireRoPlayerControllerListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: PrireRoPlayerControllerListener) {
        listeners.remove(listener)
    }
}

/**
 * The app's one main controller.
 */
fun Fragment.findMainController(): PrireRoPlayerController = PrireRoPlayerController.main(requireContext())
