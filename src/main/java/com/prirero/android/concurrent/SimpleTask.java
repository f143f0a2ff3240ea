package com.prirero.android.concurrent;

/**
 * An AsyncTask without parameters, progress or result: doInBackground() on a worker,
 * onSuccess() or onError(Throwable) on the main thread.
 */
public abstract class SimpleTask<T> extends AsyncTask<Void, Void, T> {

    protected abstract void doInBackground() throws Exception;

    protected void onSuccess() {
    }

    @Override
    protected final T doInBackground(Void... params) throws Exception {
        doInBackground();
        return null;
    }

    @Override
    protected final void onSuccess(T result) {
        onSuccess();
    }
}
