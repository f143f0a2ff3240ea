/*
 * Keeps one app-wide websocket to the node server and routes named signals over it. Listeners
 * register for a signal type: a type is sent to the server as a register message only when it is
 * first added to the static signalsRegistered list, and an unregister goes out when the last
 * listener of that type is removed. The socket opens lazily, through openIfEnabled or a sendSignal
 * made while no socket exists; the active event's "config" document is loaded and, only if
 * websockets are enabled there, an authenticated socket is created and every listener's type is
 * registered again. The inner listener answers primus pings, hands parsed "signal" messages to
 * listeners of the matching type, retries after a failure, and on reopening runs the stored
 * reconnected scripts and listener callbacks.
 */
package com.prirero.android.utils.websockets;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.appscripts.core.AppScriptRunner;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.websockets.model.ReconnectedSignalEvent;
import com.prirero.android.utils.websockets.model.RegisterToSignalMessage;
import com.prirero.android.utils.websockets.model.SendSignalMessage;
import com.prirero.android.utils.websockets.model.SignalEventKt;
import com.prirero.android.utils.websockets.model.SignalEventType;
import com.prirero.android.utils.websockets.model.UnregisterFromSignalMessage;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import timber.log.Timber;

public class WebSocketManager {

    /**
     * Ten seconds; onFailure waits this long before trying to reopen.
     */
    public static final int RECONNECTION_FAILURE_WAITING_TIME_MILLIS = 10000;

    /**
     * Created lazily by getInstance and also used as the lock around sends.
     */
    private static WebSocketManager instance;

    /**
     * Written only by the socket callbacks; onFailure checks it after waiting so it does not
     * reopen if a socket has opened in the meantime.
     */
    private boolean isWebSocketOpen;
    /**
     * Set when an open is requested while a socket reference already exists, and cleared by
     * onOpen, which then runs the reconnect actions once.
     */
    private boolean isWebSocketReconnecting;

    private WebSocket webSocket;
    private Disposable configDocumentDisposable;

    // Copy on write: the socket thread dispatches over it while the app adds and removes.
    private static List<AppWebSocketListener> appWebSocketListeners = new CopyOnWriteArrayList<>();

    /**
     * Signal types the server has been asked to send; static, so shared by all callers until
     * resetWebSocket clears it.
     */
    private static List<String> signalsRegistered = new ArrayList<>();

    /**
     * Keyed by event type followed by script path, so adding the same script twice under one type
     * keeps a single entry.
     */
    private static HashMap<String, ReconnectedSignalEvent> reconnectedSignalEvents = new HashMap<>();

    public static WebSocketManager getInstance() {
        if (instance == null) {
            instance = new WebSocketManager();
        }

        return instance;
    }

    /**
     * Register for a signal listening to the listener
     */
    private void sendRegisterToSignal(RegisterToSignalMessage signal) {
        synchronized (instance) {
            // With no socket nothing is sent; initWebSocketEventually later registers the type
            // again for every listener.
            if (webSocket != null) {
                webSocket.send(signal.toString());
            }
        }
    }

    /**
     * Sends the message to unregister the client from listening to this message
     */
    private void sendUnregisterToSignal(UnregisterFromSignalMessage signal) {
        synchronized (instance) {
            if (webSocket != null) {
                webSocket.send(signal.toString());
            }
        }
    }

    /**
     * Adds a listener to the client which allows for listening to a specific signal during the current session
     */
    public void addAppWebSocketListener(AppWebSocketListener listener) {
        // Duplicates are detected by listenerId, through AppWebSocketListener.equals. A listener
        // whose id comes again with another signal type is replaced.
        int index = appWebSocketListeners.indexOf(listener);
        // Example: listener "a" on type X is added again with type Y; the old "a"/X is removed
        // first (unregistering X if nobody else uses it), then "a"/Y is added. The same id with
        // the same type is ignored.
        if (index >= 0) {
            if (Objects.equals(appWebSocketListeners.get(index).getSignalType(), listener.getSignalType())) return;
            removeAppWebSocketListener(appWebSocketListeners.get(index));
        }

        appWebSocketListeners.add(listener);

        // Only the first listener of a type triggers a register message; later ones reuse it.
        if (!signalsRegistered.contains(listener.getSignalType())) {
            sendRegisterToSignal(new RegisterToSignalMessage(listener.getSignalType()));
            signalsRegistered.add(listener.getSignalType());
        }
    }

    /**
     * Add listener for {@link SignalEventType}
     */
    public void addSignalEventListener(String eventType, String jsPath) {
        SignalEventType type = SignalEventType.Companion.fromString(eventType);

        // Only reconnected events are stored; any other type is ignored.
        if (type == SignalEventType.RECONNECTED) {
            ReconnectedSignalEvent reconnectedSignalEvent = new ReconnectedSignalEvent(jsPath);
            reconnectedSignalEvents.put(eventType + jsPath, reconnectedSignalEvent);
        }
    }

    /**
     * Closes the open web socket with a code and reason
     */
    public void closeWebSocket(final int code, final String reason) {
        if (webSocket != null) {
            // One unregister message goes out per listener, so a type shared by several listeners
            // is unregistered several times; signalsRegistered and the socket reference are left
            // as they are.
            for (AppWebSocketListener appWebSocketListener : appWebSocketListeners) {
                UnregisterFromSignalMessage signal = new UnregisterFromSignalMessage(appWebSocketListener.getSignalType());
                webSocket.send(signal.toString());
            }

            webSocket.close(code, reason);
        }
    }

    @VisibleForTesting
    public WebSocket createWebSocket(Request request, PrireRoApplication application) {
        // The callback listener is an inner class, so its callbacks read and write this manager's
        // fields.
        return application.getHttpClient().newWebSocket(request, new PrireRoWebSocketListener());
    }

    @VisibleForTesting
    public PrireRoEvent getActiveEvent() {
        return PrireRoApplication.getInstance().getActiveEvent();
    }

    @VisibleForTesting
    public boolean getIsWebSocketReconnecting() {
        return isWebSocketReconnecting;
    }

    @VisibleForTesting
    public HashMap<String, ReconnectedSignalEvent> getReconnectedSignalEvents () {
        return reconnectedSignalEvents;
    }

    @VisibleForTesting
    public PrireRoApplication getPrireRoApplication() {
        return PrireRoApplication.getInstance();
    }

    @VisibleForTesting
    public String getWebSocketUrl(PrireRoEvent event) {
        return PrireRoApi.getNodeWebSocketUrl(event);
    }

    @VisibleForTesting
    public WebSocket initWebSocket(PrireRoEvent event) {
        // The URL comes from the event and the event's server auth key is sent as a header.
        return createWebSocket(initWebSocketRequest(getWebSocketUrl(event), event.getServerAuthKey()), getPrireRoApplication());
    }

    @VisibleForTesting
    public void initWebSocketEventually(ConfigDocument configDocument, PrireRoEvent activeEvent, @Nullable Map signalMessage) {
        // When disabled in the config nothing happens, and any existing socket is left as it is.
        if (!configDocument.isWebSocketEnabled()) return;

        // A socket still open is closed first, so only one stays live.
        if (webSocket != null) webSocket.close(1000, null);
        // The previous socket is replaced even when the close above has not finished.
        webSocket = initWebSocket(activeEvent);

        // A pending signal is sent as soon as the socket object exists; OkHttp queues messages
        // until the connection opens.
        if (signalMessage != null) sendSignal(signalMessage);

        // Every listener's type is registered on the new socket, one message per listener.
        for (AppWebSocketListener appWebSocketListener : appWebSocketListeners) {
            RegisterToSignalMessage signal = new RegisterToSignalMessage(appWebSocketListener.getSignalType());
            webSocket.send(signal.toString());
        }
    }

    @VisibleForTesting
    public Request initWebSocketRequest(String webSocketUrl, String serverAuthKey) {
        return new Request.Builder()
                .url(webSocketUrl)
                .addHeader("X-Auth-Token", serverAuthKey)
                .build();
    }

    @VisibleForTesting
    public void loadConfigDocumentAndInitWebSocket(@Nullable Map signalMessage) {
        PrireRoEvent activeEvent = getActiveEvent();
        // Without an active event and its database no socket can be built, so the request is
        // dropped.
        if (activeEvent == null || activeEvent.getEventDatabase() == null) return;

        // The socket is created only in the success callback; load errors are only logged.
        configDocumentDisposable = activeEvent.getEventDatabase().getR(ConfigDocument.class, "config")
                .subscribe(
                        configDocument -> initWebSocketEventually(configDocument, activeEvent, signalMessage),
                        Timber::w
                );
    }

    /**
     * Opens the websocket if the project config is enabled for it
     */
    public void openIfEnabled() {
        openIfEnabledWithSignalMessage(null);
    }

    @VisibleForTesting
    public void openIfEnabledWithSignalMessage(@Nullable Map signalMessage) {
        loadConfigDocumentAndInitWebSocket(signalMessage);
        // The flag is set only if a socket reference exists when this returns, typically one that
        // failed or was closed, so the next onOpen is treated as a reconnect.
        if (webSocket != null) isWebSocketReconnecting = true;
    }

    /**
     * Removes a listener from the client which allows for listening to a specific signal and
     * unregisters its signal type if it was registered
     */
    public void removeAppWebSocketListener(AppWebSocketListener listener) {
        // Removal matches on listenerId. The type stays registered while another listener has it.
        appWebSocketListeners.remove(listener);
        // If another listener still uses the same type, the type stays registered and no message
        // is sent.
        for (AppWebSocketListener other : appWebSocketListeners) {
            if (Objects.equals(other.getSignalType(), listener.getSignalType())) return;
        }

        if (signalsRegistered.contains(listener.getSignalType())) {
            sendUnregisterToSignal(new UnregisterFromSignalMessage(listener.getSignalType()));
            signalsRegistered.remove(listener.getSignalType());
        }
    }

    /**
     * Removes a reconnected signal event listener without closing the web socket
     */
    public void removeSignalEventListener(String eventType, String jsPath) {
        SignalEventType type = SignalEventType.Companion.fromString(eventType);

        // Only the reconnected type has stored entries, so other types remove nothing.
        if (type.getType().equals(SignalEventKt.RECONNECTED_SIGNAL_EVENT_TYPE)) {
            reconnectedSignalEvents.remove(eventType + jsPath);
        }
    }

    /**
     * Closes the web socket and reset and clears internal references
     */
    public void resetWebSocket(final int code, final String reason) {
        // Closing first, while the listeners are still present, lets the unregister messages go
        // out before the lists are cleared.
        closeWebSocket(code, reason);

        appWebSocketListeners.clear();
        signalsRegistered.clear();
        reconnectedSignalEvents.clear();

        webSocket = null;
        isWebSocketReconnecting = false;
    }

    /**
     * Sends a message to the web socket server.
     */
    public void sendSignal(Map signal) {
        // The type check runs before anything else, so a signal without one throws even when no
        // socket is open.
        if (signal.get("type") == null)
            throw new IllegalStateException("A signal needs to have a type");

        if (webSocket != null) {
            synchronized (instance) {
                SendSignalMessage sendSignalMessage = new SendSignalMessage(signal);
                webSocket.send(sendSignalMessage.toString());
            }
        } else {
            // With no socket, the signal is carried through the config load and sent once the
            // socket is created; if websockets are disabled it is dropped.
            openIfEnabledWithSignalMessage(signal);
        }
    }

    @VisibleForTesting
    public void setWebSocket(@Nullable WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    /**
     * Identity is the listener id alone; two listeners with the same id are equal whatever their
     * signal types, and the id must be non-null because equals calls it.
     */
    public static class AppWebSocketListener {
        protected String listenerId;
        protected String signalType;

        public AppWebSocketListener(String listenerId, String signalType) {
            this.listenerId = listenerId;
            this.signalType = signalType;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof AppWebSocketListener)) return false;
            AppWebSocketListener appWebSocketListener = (AppWebSocketListener) obj;

            return this.listenerId.equals(appWebSocketListener.getListenerId());
        }

        public String getListenerId() {
            return this.listenerId;
        }

        public String getSignalType() {
            return this.signalType;
        }

        /**
         * Method to override to get received signals in the web socket channel
         *
         * @param signal The received signal
         */
        protected void onSignalReceived(Map<Object, Object> signal) {

        }

        /**
         * Executed when WS connection is reconnected
         */
        protected void onSignalReconnected() {

        }
    }

    /**
     * WebSocket listener to get received messages from the web socket server.
     */
    class PrireRoWebSocketListener extends WebSocketListener {

        /**
         * Create a response based on the ping message received
         */
        private String createPongResponse(String pingMessage) {
            Timber.v("Send pong response to primus");
            // Every "ping" in the text becomes "pong", e.g. "primus::ping::5" is answered with
            // "primus::pong::5".
            return pingMessage.replace("ping", "pong");
        }

        /**
         * Call for executing the reconnect signal events added if there is any
         */
        @VisibleForTesting
        public void executeReconnectedSignalEvents() {
            // Each stored event runs its script with the reconnected type as its parameter;
            // failures are only logged and do not stop the other scripts.
            for (ReconnectedSignalEvent signalEvent : reconnectedSignalEvents.values()) {
                final AppScriptInfo appScriptInfo = new AppScriptInfo();
                appScriptInfo.setJsPath(signalEvent.getAppScriptPath());

                AppScriptRunner.getInstance().runScript(appScriptInfo, SignalEventKt.PARAM_SIGNAL_EVENT_TYPE_KEY, SignalEventKt.RECONNECTED_SIGNAL_EVENT_TYPE, new OnScriptExecutedCallBack() {
                    @Override
                    public void onErrorResult(Throwable error) {
                        Timber.w(error);
                    }

                    @Override
                    public void onSuccessResult(Object result) {
                        Timber.i("Successfully executed the reconnected signal event related to the appscript: %s", appScriptInfo.getJsPath());
                    }
                });
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Timber.v("PrireRoWebSocketListener#onClosed()");
            isWebSocketOpen = false;
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Timber.v("PrireRoWebSocketListener#onClosing()");
            isWebSocketOpen = false;
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
            // Marked closed before waiting, so the check after the sleep sees true only if a later
            // socket opened.
            isWebSocketOpen = false;
            Timber.e(t);
            try {
                // The wait runs on the callback thread; an interrupt skips the retry.
                Thread.sleep(RECONNECTION_FAILURE_WAITING_TIME_MILLIS);
                if (!isWebSocketOpen) openIfEnabled();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        @SuppressWarnings("All")
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Timber.v("PrireRoWebSocketListener#onMessage(WebSocket, ByteString)");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Timber.v("PrireRoWebSocketListener#onMessage(webSocket, String)" + text);

            // Pings are handled before any JSON parsing and are not passed on to listeners.
            if (text.contains("primus::ping")) {
                String messageResponse = createPongResponse(text);
                webSocket.send(messageResponse);
                return;
            }

            try {
                ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
                Map wrapper = mapper.readValue(text, Map.class);
                // Messages without a "signal" field are ignored; text that cannot be parsed is
                // logged and dropped.
                Object signalMessage = wrapper.get("signal");
                if (signalMessage != null) {
                    Map signal = mapper.convertValue(signalMessage, Map.class);
                    String type = CouchTyper.toString(signal.get("type"));

                    for (AppWebSocketListener appWebSocketListener : appWebSocketListeners) {
                        // Every listener whose type matches receives the same signal map; a
                        // missing type reaches no one.
                        if (type != null && type.equals(appWebSocketListener.signalType)) {
                            appWebSocketListener.onSignalReceived(signal);
                        }
                    }
                }
            } catch (IOException e) {
                Timber.w("Unable to get signal for websocket message");
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            isWebSocketOpen = true;
            Timber.v("PrireRoWebSocketListener#onOpen()");

            // Clearing the flag first makes the reconnect actions run once per reopen request.
            if (isWebSocketReconnecting) {
                isWebSocketReconnecting = false;

                webSocketReconnect();
            }
        }

        /**
         * Executes functionality related to a web socket reconnection.
         * Executes added reconnect signal events.
         * Executes {@link AppWebSocketListener#onSignalReconnected()}
         */
        @VisibleForTesting
        public void webSocketReconnect() {
            // Scripts run first, then each listener's onSignalReconnected callback.
            executeReconnectedSignalEvents();

            for (AppWebSocketListener appWebSocketListener : appWebSocketListeners) {
                appWebSocketListener.onSignalReconnected();
            }
        }
    }
}
