package com.prirero.android.api.exceptions;

import java.io.IOException;

/**
 * A read or write on an event database failed, e.g. the document does not exist.
 */
public class DatabaseOperationException extends IOException {
    public DatabaseOperationException(String message) {
        super(message);
    }

    public DatabaseOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
