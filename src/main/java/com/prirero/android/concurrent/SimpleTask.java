package com.prirero.android.concurrent;

/**
 * An AsyncTask without parameters, progress or result: doInBackground() on a worker,
 * onSuccess() or onError(Throwable) on the main thread.
 */
public abstract class SimpleTask<T> extends AsyncTask<Object, Void, T> {

    protected abstract void doInBackground() throws Exception;

    protected void onSuccess() {
    }

    /**
     * Object parameters, so a raw SimpleTask's execute() (an Object[]) reaches it too.
     */
    @Override
    protected final T doInBackground(Object... params) throws Exception {
        doInBackground();
        return null;
    }

    @Override
    protected final void onSuccess(T result) {
        onSuccess();
    }
}
