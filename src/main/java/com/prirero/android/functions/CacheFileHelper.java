/*
 * Loads URL content through caches kept per active event, and provides the per-event cache and
 * permanent directories. Both `cache` overloads go through `cacheAndTrackLoading`. It checks the
 * params, can show a loading dialog, and starts the given inner cacher only when the shared
 * `CacheTaskTracker` has no dispatcher for the URI. `cacheInner` returns a disk-cache hit first
 * and then looks for an update; on a miss it downloads the file. `cacheWithRxCacheInner` hands the
 * caller a `Single` and writes newer ETag content back through the `Provider`. `CacheType` keeps
 * one `DiskCache` per kind and rebuilds it whenever the active event changes.
 */
package com.prirero.android.functions;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.annimon.stream.Objects;
import com.annimon.stream.function.Supplier;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.cache.UrlCacheKey;
import com.prirero.android.utils.function.Consumer4;

import io.reactivecache2.Provider;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import timber.log.Timber;

/**
 * Provides cache methods for internal event specific cache dir
 */
public class CacheFileHelper {
    /**
     * Application singleton, read when the class is initialised; it supplies the active event and
     * the base directories.
     */
    protected static final PrireRoApplication app = PrireRoApplication.getInstance();
    private static final String TAG = CacheFileHelper.class.getSimpleName();

    /**
     * Describes one cache request. `T` is the result type: a `File` on the disk-cache path, or a
     * `Single<String>` on the Rx path. `onSuccess` also receives the value returned by the
     * dispatcher's `onLoadingComplete`. `onUpdate` is only called after `onSuccess`, and only with
     * newer content.
     */
    public interface CacheParams<T> {
        String getUriToCache();

        boolean getShowLoadingIndicator();

        String getLoadingTitle();

        void onSuccess(T cachedResult, boolean isLoading);

        void onFail(Throwable error, boolean isLoadingComplete);

        void onUpdate(T ignoreOldResults);
    }

    /**
     * Disk-cache variant. Results reach `onSuccess` and `onUpdate` as `File`s produced by
     * `cacheInner`.
     */
    public static synchronized void cache(final CacheParams params, DiskCache diskCache)
            throws RuntimeException {
        cacheAndTrackLoading(params, diskCache, CacheFileHelper::cacheInner);
    }

    /**
     * Reactive-cache variant. Results reach the callbacks as `Single<String>`s produced by
     * `cacheWithRxCacheInner`.
     */
    public static synchronized void cache(final CacheParams<Single<String>> params,
                                          Provider<String> provider)
            throws RuntimeException {
        cacheAndTrackLoading(params, provider, CacheFileHelper::cacheWithRxCacheInner);
    }

    /**
     * Every entry point is static synchronized on this class, so two calls through this class
     * cannot both see the URI as idle and both start a cacher. A duplicate request still gets its
     * own dialog and dispatcher, but its params callbacks are never invoked here.
     */
    public static synchronized <T> void cacheAndTrackLoading(final CacheParams params,
                                                 T fileCacheMechanism,
                                                 Consumer4<CacheParams, T,
                                                         UrlCacher.CacheTaskTracker<UrlCacher.LoadingStatusReceiver>,
                                                         UrlCacher.LoadingStatusDispatcher<UrlCacher.LoadingStatusReceiver>>
                                                         cacher)
            throws RuntimeException {
        // Null params or a null URI throw before any dialog is created or any tracker state is
        // touched.
        if (params == null) {
            throw new RuntimeException();
        }

        if (params.getUriToCache() == null) {
            throw new RuntimeException();
        }

        final String uriToCache = params.getUriToCache();
        final boolean showLoadingIndicator = params.getShowLoadingIndicator();
        final String loadingTitle = params.getLoadingTitle();

        UrlCacher.CacheTaskTracker<UrlCacher.LoadingStatusReceiver> cacheTaskTracker =
                UrlCacher.getCacheTaskTracker();
        // This is read before `getLoadingDispatcher` below, so it reflects only tasks started by
        // earlier calls.
        boolean cacheAlreadyRunning = cacheTaskTracker.isLoadingDispatcherExists(uriToCache);

        UrlCacher.LoadingStatusDispatcher<UrlCacher.LoadingStatusReceiver> dispatcher;
        if (showLoadingIndicator) {
            final LoadingFragment loadingFragment = new LoadingFragment();
            loadingFragment.setArguments(LoadingFragment.loadingArgs(false, loadingTitle));
            // Showing is deferred until an activity is visible. A null manager skips the dialog,
            // but the dispatcher is still created with the fragment.
            AppHelper.INSTANCE.onActivityVisible(manager -> {
                if (manager == null) {
                    return;
                }
                loadingFragment.show(manager, "loading_fragment");
            });

            dispatcher = cacheTaskTracker.getLoadingDispatcher(uriToCache, loadingFragment);
        } else {
            // Without an indicator, an empty dispatcher is used and no fragment is passed to the
            // tracker.
            dispatcher = UrlCacher.LoadingStatusDispatcher.getEmpty();
        }

        if (!cacheAlreadyRunning) {
            // If no caching in progress, start caching
            cacher.accept(params, fileCacheMechanism, cacheTaskTracker, dispatcher);
        }
    }

    /**
     * Looks up `UrlCacheKey(uri)` on an io thread. In RxJava 2 a null from `map` becomes an error,
     * so a cache miss, like a file that fails `validate`, falls through to the download branch. A
     * hit is delivered at once, followed by an update check.
     */
    private static void cacheInner(CacheParams params, DiskCache diskCache,
                                   UrlCacher.CacheTaskTracker<UrlCacher.LoadingStatusReceiver> tracker,
                                   UrlCacher.LoadingStatusDispatcher<UrlCacher.LoadingStatusReceiver> dispatcher) {
        final String uriToCache = params.getUriToCache();

        UrlCacher.CacheUriParams cacheUriParams =
                new UrlCacher.CacheUriParams(uriToCache, dispatcher, diskCache);

        Single.just(new UrlCacheKey(uriToCache))
                .subscribeOn(Schedulers.io())
                .map(diskCache::get)
                .doOnSuccess(FileHelper::validate)
                .subscribe(file -> {
                            // The dispatcher is removed before `onSuccess`, so a `cache` call made
                            // from inside the callback starts a new task instead of being treated
                            // as a duplicate.
                            tracker.removeDispatcher(uriToCache);
                            boolean loadingComplete = dispatcher.onLoadingComplete();
                            params.onSuccess(file, loadingComplete);

                            // There is no `subscribeOn` here, so the update check runs on the io
                            // thread that delivered the hit, after `onSuccess`. `NO_UPDATE` is
                            // filtered out, so `onUpdate` only sees fresh files. Update failures
                            // are logged and never reach `onFail`.
                            Single.just(cacheUriParams)
                                    // Check if updates exist, if so file is downloaded to the cache-dir
                                    .map(UrlCacher::getCacheUpdate)
                                    .filter(result -> result != UrlCacher.NO_UPDATE)
                                    .doOnSuccess(FileHelper::validate)
                                    .subscribe(params::onUpdate,
                                            e -> PrireRoLog.w(TAG,
                                                    "Unable to update " + uriToCache + "; " + e));
                        },
                        e -> {
                            // If cache-file doesn't exist, try loading it
                            Single.just(cacheUriParams)
                                    // Load latest url
                                    .map(UrlCacher::getCachedFile)
                                    .doOnSuccess(FileHelper::validate)
                                    .subscribe(file -> {
                                                // The same completion order as the hit branch:
                                                // untrack the URI, finish the dispatcher, then
                                                // report.
                                                tracker.removeDispatcher(uriToCache);
                                                boolean loadingComplete = dispatcher.onLoadingComplete();
                                                params.onSuccess(file, loadingComplete);
                                            },
                                            fileError -> handleCachingError(dispatcher, params,
                                                    tracker, fileError));
                        });
    }

    /**
     * Both sources are turned into shared Observables. Subscribers that overlap while a source is
     * in flight share one upstream run; a subscriber arriving after completion triggers a new read
     * or request.
     */
    private static void cacheWithRxCacheInner(CacheParams<Single<String>> params,
                                              Provider<String> provider,
                                              UrlCacher.CacheTaskTracker<UrlCacher.LoadingStatusReceiver> tracker,
                                              UrlCacher.LoadingStatusDispatcher<UrlCacher.LoadingStatusReceiver> dispatcher) {
        String uriToCache = params.getUriToCache();
        Single<String> cachedFile =
                provider.read()
                        .toObservable()
                        .share()
                        .singleOrError();

        // Fetches the URL on an io thread when the server reports a new ETag.
        Single<String> updatedContent =
                UrlCacher.readUrlIfNewETagSingle(uriToCache)
                        .subscribeOn(Schedulers.io())
                        .toObservable()
                        .share()
                        .singleOrError();

        // Return cached content ASAP
        boolean loadingIsComplete = true;
        // The callback fires synchronously, before any read or request has finished, and receives
        // a `Single` rather than a value. The flag passed is fixed to true and does not come from
        // the dispatcher.
        params.onSuccess(updatedContent.compose(provider.readWithLoader()), loadingIsComplete);

        // "nullObj" marks an empty cache; then the url data already went to onSuccess
        Single.zip(updatedContent, cachedFile.onErrorReturnItem("nullObj"),
                (content, cached) -> {
                    // Example: with an empty cache, `cached` is the sentinel, the zip fails, and
                    // the error handler below logs it as a warning, since it is not a 304.
                    if (cached == "nullObj") {
                        throw new IllegalStateException("Cache was empty and url data was already passed in OnSuccess");
                    }
                    return content;
                })
                // The newer content replaces the stale copy, so later reads get it.
                .compose(provider.replace())
                .subscribe(
                        contentToCache -> params.onUpdate(Single.just(contentToCache)),
                        e -> {
                            // A 304 from the ETag request arrives as an `HttpException` and is
                            // dropped without logging.
                            if (!eTagNotModified(e)) {
                                Timber.w(e, "Unable to update cache for uri: " + uriToCache);
                            } // else: remote file is identical, nothing to do here
                        });

        // Callback used both for success and error case
        // We only track if loading is completed or not, no need to propagate errors
        Consumer updateDispatcher = result -> {
            // A raw `Consumer` serves as both the success and the error handler, so the result
            // value is ignored and only completion matters.
            tracker.removeDispatcher(uriToCache);
            dispatcher.onLoadingComplete();
        };

        // This subscription to the cache read drives dispatcher completion. Its timing is
        // independent of the network update.
        cachedFile.subscribe(updateDispatcher, updateDispatcher);
    }

    @NonNull
    private static File createSubDir(String dirName, File parentDir)
            throws IOException {
        // `mkdir` creates only one level, so `parentDir` must already exist; the callers below
        // create it first. A failed `mkdir` on a missing directory becomes an `IOException`.
        File dir = new File(parentDir, dirName);
        if (!dir.exists()) {
            boolean created = dir.mkdir();
            if (!created) {
                throw new IOException("Unable to create dir: " + dir);
            }
        }
        return dir;
    }

    /**
     * Stores the content under the url in the event's data cache, as if it had been downloaded.
     */
    static void storeInCache(String content, String uri) throws IOException {
        // Uses the DATA cache of the currently active event, which may be rebuilt here if the
        // event changed. A null cache means its creation failed.
        DiskCache diskCache = CacheType.DATA.getDiskCache();
        if (diskCache == null) {
            throw new IOException("No data cache to store " + uri);
        }
        // Glide's `DiskCache.Writer` returns whether the write succeeded; `false` keeps the entry
        // from being stored.
        diskCache.put(new UrlCacheKey(uri), file -> {
            try (java.io.Writer writer = new java.io.FileWriter(file)) {
                writer.write(content);
                return true;
            } catch (IOException e) {
                // The write error is only logged, so `storeInCache` returns normally even when
                // nothing was stored.
                PrireRoLog.e(TAG, "Unable to store " + uri, e);
                return false;
            }
        });
    }

    /**
     * True only for an HTTP 304 Not Modified raised by `UrlLoader`.
     */
    private static boolean eTagNotModified(Throwable e) {
        return e instanceof UrlLoader.HttpException
                && ((UrlLoader.HttpException)e).getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /**
     * With no active event, the overload throws an `IOException`.
     */
    public static File getInternalEventCacheDir()
            throws IOException {
        return getInternalEventCacheDir(app.getActiveEvent());
    }

    public static File getInternalEventCacheSubDir(String dirName)
            throws IOException {
        return createSubDir(dirName, getInternalEventCacheDir());
    }

    public static File getInternalEventPermanentDir()
            throws IOException {
        return getInternalEventPermanentDir(app.getActiveEvent());
    }

    public static File getInternalEventPermanentSubDir(String dirName)
            throws IOException {
        return createSubDir(dirName, getInternalEventPermanentDir());
    }

    /**
     * ETags live in the event's permanent directory, not under the cache directory, which Android
     * may clear.
     */
    public static File getETagsCacheDirectory()
            throws IOException {
        return getInternalEventPermanentDir();
    }

    /**
     * Follows the same order as the success paths (untrack, finish the dispatcher, then report),
     * but calls `onFail` and logs the error.
     */
    private static void handleCachingError(UrlCacher.LoadingStatusDispatcher<UrlCacher.LoadingStatusReceiver> dispatcher,
                                           CacheParams params,
                                           UrlCacher.CacheTaskTracker<UrlCacher.LoadingStatusReceiver> tracker,
                                           Throwable e) {
        final String uriToCache = params.getUriToCache();
        PrireRoLog.e(TAG, "File not cached: " + uriToCache, e);

        tracker.removeDispatcher(uriToCache);
        boolean loadingComplete = dispatcher.onLoadingComplete();

        params.onFail(e, loadingComplete);
    }

    /**
     * The directory is created under the app cache dir, named by `MeDoc` for the event, if it is
     * missing. Its parent always exists, so a single `mkdir` is enough.
     */
    public static File getInternalEventCacheDir(PrireRoEvent prireRoEvent)
            throws IOException {
        if (prireRoEvent == null) {
            throw new IOException("Unable to create event cache dir, event is null");
        }

        File cacheDir = app.getCacheDir();
        File eventCacheDir = new File(cacheDir, MeDoc.getEventUniqueCacheDirName(prireRoEvent));
        if (!eventCacheDir.exists()) {
            boolean created = eventCacheDir.mkdir();
            if (!created) {
                throw new IOException("Unable to create event cache dir: " + eventCacheDir);
            }
        }

        return eventCacheDir;
    }

    /**
     * `Context.getDir` creates the private directory when needed, so unlike the cache variant
     * there is no existence check.
     */
    public static File getInternalEventPermanentDir(PrireRoEvent prireRoEvent)
            throws IOException {
        if (prireRoEvent == null) {
            throw new IOException("Unable to create event permanent dir, event is null");
        }

        String eventCacheDirName = MeDoc.getEventUniqueCacheDirName(prireRoEvent);
        return app.getDir(eventCacheDirName, Context.MODE_PRIVATE);
    }

    /**
     * Each constant holds mutable state: the event it was built for and its cache. That state is
     * reused across calls until the active event changes.
     */
    public enum CacheType {
        PERMANENT(() -> getUnlimitedDiskCache(Dirs.PERMANENT)),
        DATA(() -> getLruDiskCache(Dirs.DATA)),
        MEDIA(() -> getLruDiskCache(Dirs.MEDIA));

        private PrireRoEvent event;
        private final Supplier<DiskCache> perEventCacheCreator;
        private DiskCache diskCache;

        CacheType(Supplier<DiskCache> perEventCacheCreator) {
            this.perEventCacheCreator = perEventCacheCreator;
        }

        /**
         * Example: the first call with active event A builds a cache. Later calls with A reuse it.
         * Switching to B rebuilds it. A null result from a failed build is kept until the event
         * changes. If the active event is null on the first call, both values are null and the
         * cache is null.
         */
        public DiskCache getDiskCache() {
            PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
            if (!Objects.equals(event, activeEvent)) {
                // Re-create cache for new event
                event = activeEvent;
                diskCache = perEventCacheCreator.get();
            }
            return diskCache;
        }

        private static long getExternalCacheSizeLimit() {
            long freeSpace = Environment.getExternalStorageDirectory().getUsableSpace();
            // 2^30 fits in an int. `maxSize` is a long, so `2 * maxSize` below cannot overflow.
            long maxSize = 1024 * 1024 * 1024;
            // Caps the size at 1 GiB or half the free space. Example: 5 GiB free gives 1 GiB; 1.5
            // GiB free gives 768 MiB.
            return freeSpace > 2 * maxSize ? maxSize : freeSpace / 2;
        }

        /**
         * Builds a size-limited LRU cache in a subdirectory of the event cache dir. A directory
         * error yields null, which `getDiskCache` then returns.
         */
        private static DiskCache getLruDiskCache(String dirName) {
            try {
                String cacheDir = getInternalEventCacheSubDir(dirName).getPath();
                return new DiskLruCacheFactory(cacheDir, getExternalCacheSizeLimit())
                        .build();
            } catch (IOException e) {
                PrireRoLog.e(TAG, "Unable to create JS data cache", e);
                return null;
            }
        }

        /**
         * `Long.MAX_VALUE` as the size limit means nothing is evicted for size. The cache lives in
         * the event's permanent directory.
         */
        private static DiskCache getUnlimitedDiskCache(String dirName) {
            try {
                String permanentCacheDir = getInternalEventPermanentSubDir(dirName).getPath();
                return new DiskLruCacheFactory(permanentCacheDir, Long.MAX_VALUE)
                        .build();
            } catch (IOException e) {
                PrireRoLog.e(TAG, "Unable to create JS data cache", e);
                return null;
            }
        }

        /**
         * Subdirectory names, one per `CacheType`. PERMANENT goes under the permanent dir; DATA
         * and MEDIA go under the cache dir.
         */
        private static final class Dirs {
            private static final String PERMANENT = "js_permanent_cache";
            private static final String DATA = "js_data_cache";
            private static final String MEDIA = "js_media_cache";
        }
    }
}
