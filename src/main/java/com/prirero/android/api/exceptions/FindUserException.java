package com.prirero.android.api.exceptions;

/**
 * A deliberate crash from the diagnostics screen, to find the user's reports.
 */
public class FindUserException extends RuntimeException {
    public FindUserException(String message) {
        super(message);
    }
}
