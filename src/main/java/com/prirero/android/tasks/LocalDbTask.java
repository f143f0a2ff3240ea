package com.prirero.android.tasks;

import com.prirero.android.concurrent.AsyncTask;

/**
 * A task on the local databases; its failures carry the error code and text key to show.
 */
public abstract class LocalDbTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static class LocalDbException extends RuntimeException {
        private final int errorCode;
        private final String i18nKey;

        public LocalDbException(int errorCode, String i18nKey, Throwable cause) {
            super(i18nKey + " (" + errorCode + ")", cause);
            this.errorCode = errorCode;
            this.i18nKey = i18nKey;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getI18nKey() {
            return i18nKey;
        }
    }
}
