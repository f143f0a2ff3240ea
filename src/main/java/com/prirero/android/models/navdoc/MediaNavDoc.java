package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The nav doc of a media screen (media_nav): the video to play, whether it starts by itself and
 * whether it is played from a cached copy.
 */
public class MediaNavDoc extends NavDoc {
    private static final long serialVersionUID = -3166514434815338761L;

    @JsonProperty("media_url")
    protected String mediaUrl;

    @JsonProperty("autoplay")
    protected boolean autoPlay;

    @JsonProperty("cache")
    protected boolean cache;

    public String getMediaUrl() {
        return mediaUrl;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean shouldCache() {
        return cache;
    }
}
