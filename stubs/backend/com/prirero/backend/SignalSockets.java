// Stand-in for the node's signal web socket ({node}/api/v1/events/{eventId}/socket), which can't
// be had here. Each socket registers to signal types ({"action":"register","type":T}, and
// "unregister"); a signal sent by a socket ({"action":"send","signal":{...}}) or by signal(...)
// goes to every socket registered for its type as {"signal":{...}}. The socket opens with a
// Primus heartbeat ("primus::ping::<time>"), which the app answers with a pong.
package com.prirero.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

public class SignalSockets {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Each open socket to the signal types it registered. */
    private final Map<WebSocket, Set<String>> registrations = new ConcurrentHashMap<>();
    private final Set<String> pongs = ConcurrentHashMap.newKeySet();

    /** The upgrade reply for an activated device; any other gets 401. */
    MockResponse upgrade(boolean authorized) {
        if (!authorized) {
            return new MockResponse().setResponseCode(401);
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                registrations.put(webSocket, ConcurrentHashMap.newKeySet());
                webSocket.send("primus::ping::" + System.currentTimeMillis());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (text.startsWith("primus::pong")) {
                    pongs.add(text);
                    return;
                }
                try {
                    JsonNode message = MAPPER.readTree(text);
                    String type = message.path("type").asText();
                    switch (message.path("action").asText()) {
                        case "register":
                            registrations.get(webSocket).add(type);
                            break;
                        case "unregister":
                            registrations.get(webSocket).remove(type);
                            break;
                        case "send":
                            signal(message.path("signal"));
                            break;
                        default:
                            break;
                    }
                } catch (IOException e) {
                    webSocket.close(1003, "Not JSON");
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                registrations.remove(webSocket);
                webSocket.close(code, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                registrations.remove(webSocket);
            }
        });
    }

    /** Sends the signal to the sockets registered for its type; returns how many they were. */
    public int signal(JsonNode signal) {
        String text = MAPPER.createObjectNode().set("signal", signal).toString();
        int sent = 0;
        for (Map.Entry<WebSocket, Set<String>> socket : registrations.entrySet()) {
            if (socket.getValue().contains(signal.path("type").asText()) && socket.getKey().send(text)) {
                sent++;
            }
        }
        return sent;
    }

    /** How many sockets are registered for the type. */
    public int registered(String type) {
        return (int) registrations.values().stream().filter(types -> types.contains(type)).count();
    }

    /** Whether the app answered a heartbeat. */
    public boolean ponged() {
        return !pongs.isEmpty();
    }
}
