package com.prirero.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.concurrent.ThreadManager;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.backend.BackEndStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import okhttp3.Response;

/** Activates a code of the back-end stand-in's sample event; runs and waits on the main looper. */
public final class DataTestSupport {

    private DataTestSupport() {
    }

    public static PrireRoEvent activate(BackEndStandIn backEnd, String code) throws IOException {
        Response reply = new RemoteUrlLoader(PrireRoApi.getNodeActivationUrl(backEnd.getNodeUrl(), "sample-event"), null)
                .post(Collections.singletonMap("actcode", code));
        PrireRoEvent event = ObjectMapperFactory.getObjectMapper().readValue(reply.body().string(), PrireRoEvent.class);
        PrireRoApplication.getInstance().setActiveEvent(event);
        return event;
    }

    /** Waits until a removal task has ended: it shuts the app's executors down until then. */
    public static void waitForRemovalEnd() {
        waitUntil(() -> !((ThreadPoolExecutor) ThreadManager.getThreadPoolExecutor()).isShutdown());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the condition, two minutes at most; the main looper runs, its clock moving too. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
