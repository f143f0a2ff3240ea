/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (a media renderer, which can't be had here). It
 * decodes nothing: it keeps the media item, the play state and the volume, reports loading and
 * the first frame on the main thread after prepare(), and treats HLS playlists as live streams.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem mediaItem;
    private boolean prepared;
    private boolean playWhenReady;
    private float volume = 1f;

    private SimpleExoPlayer() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        prepared = false;
    }

    public void prepare() {
        if (mediaItem == null) {
            return;
        }
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(true);
        }
        MediaItem preparing = mediaItem;
        // Preparing just sets a flag on a later main-thread pass; nothing is loaded, decoded or
        // can fail.
        handler.post(() -> {
            if (preparing != mediaItem) {
                return;
            }
            prepared = true;
            for (EventListener listener : listeners) {
                listener.onLoadingChanged(false);
                listener.onRenderedFirstFrame();
            }
        });
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public boolean isPlaying() {
        return prepared && playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean isCurrentWindowLive() {
        // Any URI with .m3u8 counts as live here, so HLS on demand is reported live; the library
        // decides from the current timeline window.
        return mediaItem != null && mediaItem.uri != null && mediaItem.uri.toLowerCase().contains(".m3u8");
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        mediaItem = null;
        prepared = false;
        playWhenReady = false;
    }
}
