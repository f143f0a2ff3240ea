/*
 * Lets a PDF-loading callback implement only the loading, loaded, error or cancel events it needs,
 * since each one defaults to doing nothing.
 */
package com.prirero.android.pdf.task;

import java.io.File;

public interface LoadPdfCallbackDefaults {
    default void onPdfLoaded(File pdf) {}

    default void onPdfLoadingError(Throwable error) {}

    default void onPdfLoading() {}

    default void onPdfLoadingCanceled() {}
}
