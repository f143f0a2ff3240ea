/*
 * Callers report through static helpers only. Breadcrumbs and handled exceptions are first
 * recorded in SentryDataProvider. Each exception then becomes an ERROR event carrying its stack
 * trace and goes out through Sentry's stored client. getClient attaches the provider's four
 * builder helpers once per client instance, so the user name set by setUsername and earlier
 * breadcrumbs are added to later events. A failure while sending is only logged as a warning.
 */
package com.prirero.android.reporting;

import java.util.Map;

import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;
import timber.log.Timber;

/**
 * Crash and error reporting: breadcrumbs and handled exceptions are kept by SentryDataProvider,
 * whose helpers add them, the user, the app and the device to every event sent to Sentry (the
 * client Sentry is configured with; without a DSN it sends nothing).
 */
public class ReportingUtils {

    /**
     * The client that last got the builder helpers. Comparing against it keeps them from being
     * added twice to one client, and adds them again when Sentry's stored client is replaced.
     */
    private static SentryClient helpedClient;

    /**
     * synchronized so that two threads reporting at once cannot both see a new client and attach
     * every helper twice.
     */
    private static synchronized SentryClient getClient() {
        SentryClient client = Sentry.getStoredClient();
        if (client != helpedClient) {
            SentryDataProvider provider = SentryDataProvider.getInstance();
            client.addBuilderHelper(provider.getUserInfoBuilderHelper());
            client.addBuilderHelper(provider.getBreadCrumbsBuilderHelper());
            client.addBuilderHelper(provider.getAppInfoBuilderHelper());
            client.addBuilderHelper(provider.getDeviceInfoBuilderHelper());
            helpedClient = client;
        }
        return client;
    }

    public static void leaveBreadcrumb(String message) {
        SentryDataProvider.getInstance().recordSentryBreadcrumb(message);
    }

    public static void leaveOpenScreenBreadcrumb(String screen) {
        leaveBreadcrumb("Open screen: " + screen);
    }

    public static void leaveCloseScreenBreadcrumb(String screen) {
        leaveBreadcrumb("Close screen: " + screen);
    }

    public static void logHandledException(Throwable error) {
        // String.valueOf turns a null exception message into the text "null" instead of passing
        // null to the builder.
        send(error, new EventBuilder().withMessage(String.valueOf(error.getMessage())));
    }

    public static void logHandledException(Throwable error, String message) {
        send(error, new EventBuilder().withMessage(message));
    }

    /**
     * Each map entry becomes a Sentry extra; a null extras map throws NullPointerException before
     * anything is recorded or sent.
     */
    public static void logHandledException(Throwable error, Map<String, Object> extras) {
        EventBuilder builder = new EventBuilder().withMessage(String.valueOf(error.getMessage()));
        for (Map.Entry<String, Object> extra : extras.entrySet()) {
            builder.withExtra(extra.getKey(), extra.getValue());
        }
        send(error, builder);
    }

    private static void send(Throwable error, EventBuilder builder) {
        // Recorded before sending, so the provider keeps the exception even when sending throws
        // below.
        SentryDataProvider.getInstance().recordSentryHandledException(error);
        try {
            getClient().sendEvent(builder.withLevel(Event.Level.ERROR).withSentryInterface(new ExceptionInterface(error)));
        } catch (RuntimeException e) {
            Timber.w(e, "Unable to report a handled exception");
        }
    }

    public static void setUsername(UserName userName) {
        SentryDataProvider provider = SentryDataProvider.getInstance();
        provider.setUsername(userName);
        // Both the object and its readable form are kept, e.g. fromActivationCode("ABC") is
        // described as "activation code ABC".
        provider.setUserNameDescription(userName.toString());
    }

    /**
     * Who is using the app, as far as it is known: the activation code typed, or the activated
     * event's person.
     */
    public static class UserName {
        private final String activationCode;
        private final String personId;
        private final String eventId;
        private final String activationUuid;

        private UserName(String activationCode, String personId, String eventId, String activationUuid) {
            this.activationCode = activationCode;
            this.personId = personId;
            this.eventId = eventId;
            this.activationUuid = activationUuid;
        }

        public static UserName none() {
            return new UserName(null, null, null, null);
        }

        public static UserName fromActivationCode(String activationCode) {
            return new UserName(activationCode, null, null, null);
        }

        public String getPersonId() {
            return personId;
        }

        public String getEventId() {
            return eventId;
        }

        public String getActivationUuid() {
            return activationUuid;
        }

        @Override
        public String toString() {
            // personId wins over activationCode; with neither set the text is "no user name yet".
            if (personId != null) {
                return "person " + personId + " of event " + eventId;
            }
            return activationCode != null ? "activation code " + activationCode : "no user name yet";
        }
    }
}
