package com.prirero.android.helpers;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.functions.CacheFileHelper;
import com.prirero.android.utils.cache.UrlCacheKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Single;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import timber.log.Timber;

/**
 * Downloads URLs into disk caches, reporting progress to loading receivers (the download HUD)
 * and keeping each URL's ETag, so an update is only downloaded when the server copy changed.
 */
public class UrlCacher {

    /**
     * Returned by getCacheUpdate when the cached copy is still current.
     */
    public static final File NO_UPDATE = new File("");

    /**
     * A view of a download's progress: it can ask the download to stop through the tracker.
     */
    public interface LoadingStatusReceiver {
        void onBytesLoaded(int bytesLoaded, int bytesTotal);

        /**
         * Returns whether the receiver was still waiting, so the result may be handed on.
         */
        boolean onLoadingComplete();

        void setCancellationTracker(AtomicBoolean cancellationTracker);
    }

    /**
     * Hands the progress of one download to its receivers.
     */
    public static class LoadingStatusDispatcher<R extends LoadingStatusReceiver> {
        private final List<R> receivers = new ArrayList<>();
        private final AtomicBoolean cancellation = new AtomicBoolean(false);

        /**
         * A dispatcher without receivers: nobody waits, so its loading is always complete.
         */
        public static <R extends LoadingStatusReceiver> LoadingStatusDispatcher<R> getEmpty() {
            return new LoadingStatusDispatcher<>();
        }

        synchronized void addReceiver(R receiver) {
            receiver.setCancellationTracker(cancellation);
            receivers.add(receiver);
        }

        public synchronized void onBytesLoaded(int bytesLoaded, int bytesTotal) {
            for (R receiver : receivers) {
                receiver.onBytesLoaded(bytesLoaded, bytesTotal);
            }
        }

        /**
         * True when no receiver was registered or at least one was still waiting for the result.
         */
        public synchronized boolean onLoadingComplete() {
            boolean waiting = receivers.isEmpty();
            for (R receiver : receivers) {
                waiting |= receiver.onLoadingComplete();
            }
            return waiting;
        }

        public boolean isCancellationRequested() {
            return cancellation.get();
        }
    }

    /**
     * The running downloads by key, so one key is downloaded once however many wait for it.
     */
    public static class CacheTaskTracker<R extends LoadingStatusReceiver> {
        private final Map<String, LoadingStatusDispatcher<R>> dispatchers = new ConcurrentHashMap<>();

        public boolean isLoadingDispatcherExists(String key) {
            return dispatchers.containsKey(key);
        }

        /**
         * The key's dispatcher (created when missing) with the receiver added to it.
         */
        public synchronized LoadingStatusDispatcher<R> getLoadingDispatcher(String key, R receiver) {
            LoadingStatusDispatcher<R> dispatcher = dispatchers.get(key);
            if (dispatcher == null) {
                dispatcher = new LoadingStatusDispatcher<>();
                dispatchers.put(key, dispatcher);
            }
            dispatcher.addReceiver(receiver);
            return dispatcher;
        }

        public void removeDispatcher(String key) {
            dispatchers.remove(key);
        }
    }

    /**
     * A URL to download into a disk cache, reporting to a dispatcher.
     */
    public static class CacheUriParams {
        final String uri;
        final LoadingStatusDispatcher<? extends LoadingStatusReceiver> dispatcher;
        final DiskCache diskCache;

        public CacheUriParams(String uri, LoadingStatusDispatcher<? extends LoadingStatusReceiver> dispatcher, DiskCache diskCache) {
            this.uri = uri;
            this.dispatcher = dispatcher;
            this.diskCache = diskCache;
        }
    }

    private static final CacheTaskTracker<LoadingStatusReceiver> cacheTaskTracker = new CacheTaskTracker<>();

    public static CacheTaskTracker<LoadingStatusReceiver> getCacheTaskTracker() {
        return cacheTaskTracker;
    }

    /**
     * Downloads the URL into the disk cache and returns the cached file.
     */
    public static File getCachedFile(CacheUriParams params) throws IOException {
        download(params, null);
        return cachedFile(params);
    }

    /**
     * The media file of the URL: the cached copy, else downloaded into the event's media cache.
     */
    public static File getCachedFile(String url) throws IOException {
        final DiskCache mediaCache = CacheFileHelper.CacheType.MEDIA.getDiskCache();
        if (mediaCache == null) throw new IOException("No media cache for " + url);
        final File cached = mediaCache.get(new UrlCacheKey(url));
        if (cached != null && cached.length() > 0) return cached;
        return getCachedFile(new CacheUriParams(url, LoadingStatusDispatcher.getEmpty(), mediaCache));
    }

    /**
     * Downloads the URL again only when its ETag changed; NO_UPDATE when it did not.
     */
    public static File getCacheUpdate(CacheUriParams params) throws IOException {
        final String eTag = readETag(params.uri);
        try {
            download(params, eTag);
        } catch (UrlLoader.HttpException e) {
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) return NO_UPDATE;
            throw e;
        }
        return cachedFile(params);
    }

    /**
     * The URL's content as text, read only when it changed since the last read (by ETag); an
     * unchanged one ends in an HttpException with status 304.
     */
    public static Single<String> readUrlIfNewETagSingle(String url) {
        return Single.fromCallable(() -> {
            try (Response response = get(url, readETag(url))) {
                final ResponseBody body = response.body();
                final String content = body == null ? "" : body.string();
                writeETag(url, response.header("ETag"));
                return content;
            }
        });
    }

    private static File cachedFile(CacheUriParams params) throws IOException {
        final File file = params.diskCache.get(new UrlCacheKey(params.uri));
        if (file == null) throw new IOException("Not cached: " + params.uri);
        return file;
    }

    private static void download(CacheUriParams params, String eTag) throws IOException {
        if (params.diskCache == null) throw new IOException("No disk cache for " + params.uri);
        try (Response response = get(params.uri, eTag)) {
            final ResponseBody body = response.body();
            final int total = body == null ? 0 : (int) body.contentLength();
            final IOException[] failure = new IOException[1];
            params.diskCache.put(new UrlCacheKey(params.uri), file -> {
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[16 * 1024];
                    int loaded = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (params.dispatcher.isCancellationRequested()) {
                            throw new IOException("Download cancelled: " + params.uri);
                        }
                        out.write(buffer, 0, read);
                        loaded += read;
                        params.dispatcher.onBytesLoaded(loaded, total);
                    }
                    return true;
                } catch (IOException e) {
                    failure[0] = e;
                    return false;
                }
            });
            if (failure[0] != null) throw failure[0];
            writeETag(params.uri, response.header("ETag"));
        }
    }

    /**
     * A successful GET of the URL (conditional on the ETag when given); an HttpException
     * otherwise, 304 when the ETag still matches.
     */
    @NonNull
    private static Response get(String url, String eTag) throws IOException {
        final Request.Builder request = new Request.Builder().url(url).get();
        if (eTag != null) request.header("If-None-Match", eTag);
        final Response response = PrireRoApplication.getInstance().getHttpClient().newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new UrlLoader.HttpException(response.code(), url);
        }
        return response;
    }

    private static File eTagFile(String url) throws IOException {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(CacheFileHelper.getETagsCacheDirectory(), "etag_" + new BigInteger(1, digest).toString(16));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String readETag(String url) {
        try {
            final File file = eTagFile(url);
            if (!file.exists()) return null;
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeETag(String url, String eTag) {
        if (eTag == null) return;
        try (OutputStream out = new FileOutputStream(eTagFile(url))) {
            out.write(eTag.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Timber.w(e, "Unable to keep the ETag of %s", url);
        }
    }
}
