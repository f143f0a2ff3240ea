package com.prirero.android.api;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import timber.log.Timber;

/**
 * Opens the events' local databases and serves them read-only over HTTP on the device, so that
 * web views, images and scripts reach documents and attachments by URL:
 * GET http://{host}/{db}/{docId} gives the document as JSON, GET http://{host}/{db}/{docId}/{name}
 * its attachment. It listens on the loopback address; startHttpServer(true) opens it to the
 * network for diagnostics. One listener per process.
 */
public class DeviceServer {

    public static final int DEFAULT_PORT = 54236;

    private static ServerSocket serverSocket;
    private static boolean listeningOnNetwork;

    private final PrireRoApplication app;

    public DeviceServer(PrireRoApplication app) {
        this.app = app;
    }

    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public synchronized int getPort() {
        ensureStarted(listeningOnNetwork);
        return serverSocket != null ? serverSocket.getLocalPort() : DEFAULT_PORT;
    }

    public PrireRoDatabase openDatabase(String name, boolean create) throws DatabaseAccessException {
        Manager manager = app.getCouchbaseManager();
        try {
            Database db = create ? manager.getDatabase(name) : manager.getExistingDatabase(name);
            if (db == null) {
                throw new DatabaseAccessException("No database " + name, null);
            }
            return new PrireRoDatabase(db, getHost());
        } catch (CouchbaseLiteException e) {
            throw new DatabaseAccessException("Unable to open database " + name, e);
        }
    }

    public synchronized void setListening(boolean onNetwork) throws IOException {
        if (serverSocket != null && listeningOnNetwork != onNetwork) {
            serverSocket.close();
            serverSocket = null;
        }
        ensureStarted(onNetwork);
    }

    private static synchronized void ensureStarted(boolean onNetwork) {
        if (serverSocket != null) return;
        try {
            InetAddress address = onNetwork ? null : InetAddress.getLoopbackAddress();
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(address, DEFAULT_PORT));
            } catch (IOException taken) {
                socket.bind(new InetSocketAddress(address, 0));
            }
            serverSocket = socket;
            listeningOnNetwork = onNetwork;
            Thread thread = new Thread(() -> accept(socket), "DeviceServer");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            Timber.e(e, "Device server not started");
        }
    }

    private static void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                serve(client);
            } catch (Exception e) {
                Timber.w(e);
            }
        }
    }

    private static void serve(Socket client) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = reader.readLine();
        OutputStream out = client.getOutputStream();
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        String[] path = parts.length > 1 ? parts[1].split("\\?")[0].split("/") : new String[0];
        byte[] body = null;
        String type = "application/json";
        PrireRoApplication app = PrireRoApplication.getInstance();
        if (parts.length > 1 && "GET".equals(parts[0]) && path.length >= 3 && app != null) {
            String dbName = decode(path[1]);
            String docId = decode(path[2]);
            try {
                Database db = app.getCouchbaseManager().getExistingDatabase(dbName);
                if (db != null && path.length == 3) {
                    Map<String, Object> doc = db.getDocumentProperties(docId);
                    if (doc != null) body = ObjectMapperFactory.getObjectMapper().writeValueAsBytes(doc);
                } else if (db != null) {
                    String name = decode(path[3]);
                    body = db.getAttachment(docId, name);
                    String guessed = URLConnection.guessContentTypeFromName(name);
                    type = guessed != null ? guessed : "application/octet-stream";
                }
            } catch (CouchbaseLiteException e) {
                Timber.w(e);
            }
        }
        String status = body != null ? "200 OK" : "404 Not Found";
        if (body == null) body = new byte[0];
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
