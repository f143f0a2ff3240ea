package com.prirero.android.models.ds;

import java.util.List;
import java.util.Map;

/**
 * Receives the rows a SourceLoader loaded, on the main thread.
 */
public interface SourceConsumer {
    String TAG = "SourceConsumer";

    void onSourceLoaded(List<Map<String, Object>> items);

    default void onError() {
    }

    default void onError(Throwable error) {
        onError();
    }
}
