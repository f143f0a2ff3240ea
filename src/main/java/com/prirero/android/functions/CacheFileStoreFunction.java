package com.prirero.android.functions;

import io.reactivex.functions.BiFunction;

/**
 * Singleton that stores content (first argument) under its url (second argument) in the event's
 * data cache. It returns the first argument unchanged.
 */
public final class CacheFileStoreFunction implements BiFunction {
    public static final CacheFileStoreFunction INSTANCE = new CacheFileStoreFunction();

    private CacheFileStoreFunction() {
    }

    @Override
    public final Object apply(Object content, Object url) throws Exception {
        // Arguments that are not strings throw ClassCastException.
        String text = (String) content;
        CacheFileHelper.storeInCache(text, (String) url);
        return text;
    }
}
