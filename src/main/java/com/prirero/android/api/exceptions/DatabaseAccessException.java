package com.prirero.android.api.exceptions;

/**
 * An event database could not be opened.
 */
public class DatabaseAccessException extends Exception {
    public DatabaseAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
