// Stand-in for ReactiveCache 2's Provider (not served here): an in-memory cache of one value
// under a key, with the members the app calls.
package io.reactivecache2;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Single;
import io.reactivex.SingleTransformer;

public class Provider<T> {

    private static final Map<String, Object> STORE = new ConcurrentHashMap<>();

    private final String key;

    public Provider(String key) {
        this.key = key;
    }

    /**
     * The cached value; an error when none is cached.
     */
    @SuppressWarnings("unchecked")
    public Single<T> read() {
        return Single.defer(() -> {
            final Object value = STORE.get(key);
            return value == null ? Single.error(new NoSuchElementException("Nothing cached under " + key))
                    : Single.just((T) value);
        });
    }

    /**
     * Caches what the source emits in place of the cached value.
     */
    public SingleTransformer<T, T> replace() {
        return source -> source.doOnSuccess(value -> STORE.put(key, value));
    }

    /**
     * Caches what the loader emits; when the loader fails, the cached value is emitted instead.
     */
    public SingleTransformer<T, T> readWithLoader() {
        return loader -> loader
                .doOnSuccess(value -> STORE.put(key, value))
                .onErrorResumeNext(error -> read().onErrorResumeNext(Single.error(error)));
    }
}
