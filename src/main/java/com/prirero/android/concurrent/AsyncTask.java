/*
 * Runs doInBackground on an executor and reports back on the main thread through a Handler on the
 * main looper. onPreExecute runs synchronously on the caller before the work is queued. The
 * result, or any Throwable that is thrown, goes to onSuccess or onError, and progress goes to
 * onProgressUpdate. The cancelled flag is read only when each callback runs on the main thread,
 * and cancel() only sets that flag.
 */
package com.prirero.android.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background task in the style of the platform AsyncTask: doInBackground runs on a ThreadManager
 * pool, the callbacks (onPreExecute, onProgressUpdate, onSuccess, onError) on the main thread.
 * A cancelled task delivers no result.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params) throws Exception;

    protected void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    protected void onProgressUpdate(Progress... values) {
    }

    protected void onSuccess(Result result) {
    }

    protected void onError(Throwable error) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(ThreadManager.getThreadPoolExecutor(), params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        // Called on the thread that calls execute, before the task is queued.
        onPreExecute();
        executor.execute(() -> {
            try {
                final Result result = doInBackground(params);
                postToMain(() -> {
                    if (!isCancelled()) onSuccess(result);
                });
            } catch (final Throwable error) {
                postToMain(() -> {
                    if (!isCancelled()) onError(error);
                });
            }
        });
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        postToMain(() -> {
            if (!isCancelled()) onProgressUpdate(values);
        });
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // getAndSet makes only the first call return true, even across threads.
        return !cancelled.getAndSet(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    private static void postToMain(Runnable runnable) {
        // On the main thread the callback runs inline; from a worker it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
