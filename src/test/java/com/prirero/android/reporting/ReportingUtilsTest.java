/*
 * Checks how handled exceptions reach Sentry. The first test puts in a client whose connection
 * records events in a list, leaves a breadcrumb, logs an exception, and reads the single recorded
 * event's extras and tags. The second test fills the SentryDataProvider singleton past its limits
 * and checks that only the newest breadcrumbs and exceptions are kept.
 */
package com.prirero.android.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.connection.Connection;
import io.sentry.connection.EventSendCallback;
import io.sentry.context.SingletonContextManager;
import io.sentry.event.Event;

/** B6: a handled exception reaches Sentry with the breadcrumbs left before it and the app's tags. */
@RunWith(RobolectricTestRunner.class)
public class ReportingUtilsTest {

    @Test
    public void aHandledExceptionIsSentWithTheBreadcrumbsBeforeIt() {
        List<Event> sent = new ArrayList<>();
        // Every event given to this connection is added to the list, so nothing leaves the test.
        Sentry.setStoredClient(new SentryClient(new Connection() {
            @Override
            public void send(Event event) {
                sent.add(event);
            }

            @Override
            public void addEventSendCallback(EventSendCallback callback) {
            }

            @Override
            public void close() {
            }
        }, new SingletonContextManager()));

        ReportingUtils.leaveOpenScreenBreadcrumb("agenda");
        ReportingUtils.logHandledException(new IllegalStateException("boom"), "Unable to load");

        // One handled exception produces exactly one event.
        assertEquals(1, sent.size());
        assertTrue(String.valueOf(sent.get(0).getExtra().get("bread_crumbs")).contains("agenda"));
        // The branding_id tag carries "brandedapp".
        assertEquals("brandedapp", sent.get(0).getTags().get("branding_id"));
    }

    @Test
    public void aLongRunKeepsOnlyTheLatestBreadcrumbsAndHandledExceptions() {
        // A singleton, so its contents are shared within the test's process.
        SentryDataProvider data = SentryDataProvider.getInstance();
        for (int i = 1; i <= 101; i++) {
            // The ";" ends each entry, so "screen 1;" cannot match inside "screen 10;" or "screen
            // 101;".
            data.recordSentryBreadcrumb("screen " + i + ";");
        }
        for (int i = 1; i <= 8; i++) {
            data.recordSentryHandledException(new IllegalStateException());
        }

        // 101 breadcrumbs exceed what is kept, so the oldest one is dropped and the newest is
        // kept.
        assertFalse(data.getBreadCrumbsAsStringTag().contains("screen 1;"));
        assertTrue(data.getBreadCrumbsAsStringTag().contains("screen 101;"));
        // Eight exceptions are recorded and seven come back. Kept exceptions are separated by a
        // blank line, that is, two line separators.
        assertEquals(7, data.getHandledExceptionsAsStringTag().split(System.lineSeparator() + System.lineSeparator()).length);
    }
}
