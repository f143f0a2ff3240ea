/*
 * Stand-in for ExoPlayer 2's Player (a media renderer, which can't be had here): only the members
 * the app calls. See SimpleExoPlayer.
 */
package com.google.android.exoplayer2;

public interface Player {

    interface EventListener {
        default void onLoadingChanged(boolean isLoading) {}

        default void onRenderedFirstFrame() {}
    }

    boolean isPlaying();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    boolean isCurrentWindowLive();

    MediaItem getCurrentMediaItem();

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    void release();
}
