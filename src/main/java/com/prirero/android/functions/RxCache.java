package com.prirero.android.functions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleTransformer;

/**
 * Caches of Rx results.
 */
public final class RxCache {

    private RxCache() {
    }

    /**
     * Keeps the last good result of each load made while an event activates (e.g. the home
     * launcher), under a key. A later failing load of the same key gets that result instead of the
     * error. Evicted once the event's data is replicated and calculated.
     */
    public static final class Activation {

        private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

        private Activation() {
        }

        @SuppressWarnings("unchecked")
        public static <T> SingleTransformer<T, T> readCacheIfFail(String key) {
            return upstream -> upstream
                    .doOnSuccess(value -> CACHE.put(key, value))
                    .onErrorResumeNext(error -> {
                        T cached = (T) CACHE.get(key);
                        return cached != null ? Single.just(cached) : Single.error(error);
                    });
        }

        public static Completable evict() {
            return Completable.fromAction(CACHE::clear);
        }
    }
}
