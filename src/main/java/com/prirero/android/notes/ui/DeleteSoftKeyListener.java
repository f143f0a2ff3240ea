package com.prirero.android.notes.ui;

/**
 * Told when the soft keyboard's delete key is pressed in a note edit text.
 */
public interface DeleteSoftKeyListener {
    void onEmptyEditTextDeletePressed();
}
