package com.prirero.android.utils.websockets;

import static org.junit.Assert.assertEquals;

import com.prirero.android.DataTestSupport;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Signals over the node's web socket of the back-end stand-in: a listener registers its type, a
 * signal sent by the app comes back to it, and the heartbeat is answered.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketManagerTest {

    private BackEndStandIn backEnd;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEndStandIn.start();
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
        PrireRoEvent event = DataTestSupport.activate(backEnd, "SAMPLE1");
        Map<String, Object> config = new HashMap<>();
        config.put("_id", "config");
        config.put("websocket_enabled", true);
        event.getEventDatabase().create(config);
    }

    @After
    public void tearDown() throws Exception {
        // WebSocketManager is one shared instance, so its socket is reset after each test before
        // the server goes away; 1000 is the normal-closure code of a WebSocket close frame.
        WebSocketManager.getInstance().resetWebSocket(1000, "test over");
        backEnd.stop();
    }

    @Test
    public void aSignalSentOverTheSocketReachesTheListenersOfItsType() {
        // The listener fills this and the test reads it while polling, so the value is held in an
        // AtomicReference rather than a plain local.
        AtomicReference<Map> received = new AtomicReference<>();
        WebSocketManager.getInstance().addAppWebSocketListener(new WebSocketManager.AppWebSocketListener("test", "session/1/update") {
            @Override
            protected void onSignalReceived(Map signal) {
                received.set(signal);
            }
        });
        WebSocketManager.getInstance().openIfEnabled();
        DataTestSupport.waitUntil(() -> backEnd.getSignals().registered("session/1/update") == 1);

        Map<String, Object> signal = new HashMap<>();
        signal.put("type", "session/1/update");
        signal.put("title", "Moved to room B");
        WebSocketManager.getInstance().sendSignal(signal);

        DataTestSupport.waitUntil(() -> received.get() != null);
        assertEquals("Moved to room B", received.get().get("title"));
        DataTestSupport.waitUntil(backEnd.getSignals()::ponged);
    }

    @Test
    public void aListenerLeavingOnItsSignalKeepsTheOtherListenerOfItsTypeServed() {
        WebSocketManager manager = WebSocketManager.getInstance();
        manager.addAppWebSocketListener(new WebSocketManager.AppWebSocketListener("once", "room/b") {
            @Override
            protected void onSignalReceived(Map signal) {
                // This listener removes itself from inside its own delivery; the other listener of
                // the same type must still get this signal and the next one.
                manager.removeAppWebSocketListener(this);
            }
        });
        // The listener adds to this list while the test reads its size, so a CopyOnWriteArrayList
        // is used.
        List<Object> received = new CopyOnWriteArrayList<>();
        manager.addAppWebSocketListener(new WebSocketManager.AppWebSocketListener("all", "room/b") {
            @Override
            protected void onSignalReceived(Map signal) {
                received.add(signal.get("n"));
            }
        });
        manager.openIfEnabled();
        // Two listeners of room/b must still give a count of exactly 1 registration.
        DataTestSupport.waitUntil(() -> backEnd.getSignals().registered("room/b") == 1);

        for (int n = 1; n <= 2; n++) {
            Map<String, Object> signal = new HashMap<>();
            signal.put("type", "room/b");
            signal.put("n", n);
            manager.sendSignal(signal);
            int count = n;
            // count copies n because a lambda may only capture an effectively final local. Each
            // round waits for its own signal before sending the next, so the expected order is 1
            // then 2.
            DataTestSupport.waitUntil(() -> received.size() == count);
        }
        assertEquals(Arrays.asList(1, 2), received);
    }
}
