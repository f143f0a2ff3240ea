// Stand-in for Couchbase Lite 1.x (not served here): the exception of the small document store.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    private final int code;

    public CouchbaseLiteException(String message, int code) {
        super(message);
        this.code = code;
    }

    public CouchbaseLiteException(Throwable cause) {
        super(cause);
        this.code = 500;
    }

    /** HTTP-like status: 404 not found, 409 conflict, 500 other. */
    public int getCode() {
        return code;
    }
}
