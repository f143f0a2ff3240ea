package com.prirero.android.models.ds;

import androidx.annotation.Nullable;

/**
 * Receives what a SourceLoader loaded, converted to T, on the main thread; null when the source
 * gave nothing.
 */
public abstract class TypedSourceConsumer<T> {

    public abstract void onTypedSourceLoaded(@Nullable T result);

    protected void onError() {
    }
}
