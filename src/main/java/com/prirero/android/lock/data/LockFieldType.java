package com.prirero.android.lock.data;

/**
 * The input field of the set-lock screen that an error belongs to.
 */
public enum LockFieldType {
    PASSWORD,
    CONFIRM_PASSWORD
}
