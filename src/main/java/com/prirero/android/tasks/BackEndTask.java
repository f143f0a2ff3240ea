package com.prirero.android.tasks;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;

import okhttp3.Response;
import timber.log.Timber;

/**
 * A task that talks to the back end. A reply that is not a success becomes a BackEndException
 * (see validate) and goes to onServiceError; any other failure goes to onWorkflowError. Both are
 * logged and reported unless logging was disabled.
 */
public abstract class BackEndTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private boolean loggingEnabled = true;

    /**
     * Checks a back-end reply.
     *
     * @throws BackEndException if the reply is not a success; its body may name the error:
     *                          {"error_code": 1175, "i18n_key": "instantiation.invalid_activation_code"}
     */
    protected void validate(String body, Response response, NodeInfo nodeInfo) throws BackEndException {
        if (response.isSuccessful()) {
            return;
        }
        Integer uiErrorCode = null;
        String i18nKey = null;
        try {
            JsonNode reply = ObjectMapperFactory.getObjectMapper().readTree(body);
            if (reply != null && reply.hasNonNull("error_code")) {
                uiErrorCode = reply.get("error_code").asInt();
            }
            if (reply != null && reply.hasNonNull("i18n_key")) {
                i18nKey = reply.get("i18n_key").asText();
            }
        } catch (Exception ignored) {
            // Not JSON: only the HTTP status is known.
        }
        throw new BackEndException(response.code(), uiErrorCode, i18nKey,
                "Back end replied " + response.code() + " for " + response.request().url()
                        + (nodeInfo != null ? " (node " + nodeInfo.getNodeUrl() + ")" : ""));
    }

    @Override
    protected void onError(Throwable error) {
        if (error instanceof BackEndException) {
            onServiceError((BackEndException) error);
        } else {
            onWorkflowError(error);
        }
    }

    protected void onServiceError(BackEndException e) {
        if (loggingEnabled) {
            Timber.e(e, "Back-end error");
            ReportingUtils.logHandledException(e, getClass().getSimpleName());
        }
    }

    protected void onWorkflowError(Throwable t) {
        if (loggingEnabled) {
            Timber.e(t, "Back-end task failed");
            ReportingUtils.logHandledException(t, getClass().getSimpleName());
        }
    }

    public void disableLogging() {
        loggingEnabled = false;
    }

    /**
     * The back end refused a request.
     */
    public static class BackEndException extends IOException {
        private final int httpStatus;
        private final Integer uiErrorCode;
        private final String i18nKey;

        public BackEndException(int httpStatus, Integer uiErrorCode, String i18nKey, String message) {
            super(message);
            this.httpStatus = httpStatus;
            this.uiErrorCode = uiErrorCode;
            this.i18nKey = i18nKey;
        }

        public int getHttpStatus() {
            return httpStatus;
        }

        /** The error code to show; the HTTP status when the back end named none. */
        public Integer getUiErrorCode() {
            return uiErrorCode != null ? uiErrorCode : httpStatus;
        }

        public String getI18nKey() {
            return i18nKey;
        }
    }
}
