package com.prirero.android.utils.function;

/**
 * Called back once a piece of work is done.
 */
public interface Callback {
    void call();
}
