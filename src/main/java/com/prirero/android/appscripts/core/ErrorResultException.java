package com.prirero.android.appscripts.core;

import com.prirero.android.helpers.NetworkHelper;

import java.io.IOException;
import java.util.Map;

/**
 * A known error that a script or a data source ends with. A script reports one by throwing an
 * object with an "error" code, e.g. {@code throw {error: "no_connection"}}.
 */
public class ErrorResultException extends Exception {

    public enum Error {
        ERROR_NO_CONNECTION("no_connection"),
        ERROR_UNKNOWN("unknown");

        private final String code;

        Error(String code) {
            this.code = code;
        }

        public static Error fromString(Object code) {
            for (Error error : values()) {
                if (error.code.equals(code)) {
                    return error;
                }
            }
            return ERROR_UNKNOWN;
        }
    }

    public interface ErrorHandler {
        void handle(Error error);
    }

    private final Error error;

    public ErrorResultException(Error error, String message) {
        super(message);
        this.error = error;
    }

    /**
     * The error a thrown script value stands for: an object's "error" entry or a plain code.
     */
    public static ErrorResultException fromScriptValue(Object value) {
        Object code = value instanceof Map ? ((Map) value).get("error") : value;
        return new ErrorResultException(Error.fromString(code), String.valueOf(value));
    }

    public Error getError() {
        return error;
    }

    /**
     * Hands the handler the error that the throwable stands for. Other failures count as no
     * connection when an I/O error ends them or the device is offline, else as unknown.
     */
    public static void handleCase(Throwable throwable, ErrorHandler handler) {
        if (throwable instanceof ErrorResultException) {
            handler.handle(((ErrorResultException) throwable).getError());
        } else if (throwable instanceof IOException || !NetworkHelper.isConnectedToNetwork()) {
            handler.handle(Error.ERROR_NO_CONNECTION);
        } else {
            handler.handle(Error.ERROR_UNKNOWN);
        }
    }
}
