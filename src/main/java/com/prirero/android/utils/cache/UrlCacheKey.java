/*
 * Glide key that names a cache entry by its URL string alone: equality, hash, disk-cache digest
 * and string form all use only the URL, so two keys for the same URL point to one entry.
 */
package com.prirero.android.utils.cache;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Disk-cache key of a cached URL: the URL itself.
 */
public class UrlCacheKey implements Key {

    private final String url;

    public UrlCacheKey(String url) {
        this.url = url;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The fixed UTF-8 encoding keeps the digest the same whatever the device's default
        // charset.
        messageDigest.update(url.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        // Glide compares keys in memory with equals and hashCode, so both follow the same URL
        // comparison as the digest.
        return o instanceof UrlCacheKey && url.equals(((UrlCacheKey) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return url;
    }
}
