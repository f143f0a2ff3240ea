package com.prirero.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.couchbase.lite.support.HttpClientFactory;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Network state of the device, its addresses, and the headers that authenticate the app at the
 * event's node.
 */
public class NetworkHelper {

    public static final String X_AUTH_KEY = "X-Auth-Key";

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) PrireRoApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToNetwork() {
        return isOnline();
    }

    /** "wifi", "mobile", another transport's name, or "none". */
    @SuppressWarnings("deprecation")
    public static String getNetworkClass() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return info.getTypeName().toLowerCase();
        }
    }

    /** The device's first IPv4 address that is not a loopback one, or null. */
    public static String getIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            // No interfaces readable: no address.
        }
        return null;
    }

    public static String getLocalIpAddress() {
        return getIpAddress();
    }

    /** Whether the URI's host is this device or on its local network (resolves the host). */
    public static boolean isLocalIpAddress(Uri uri) {
        try {
            InetAddress address = InetAddress.getByName(uri.getHost());
            return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the URL points at the active event's node. */
    public static boolean isNodeAddress(String url) {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        return url != null && event != null && event.getNodeUrl() != null && url.startsWith(event.getNodeUrl());
    }

    public static Map<String, String> getServerAuthHeaders(PrireRoEvent event) {
        Map<String, String> headers = new HashMap<>();
        if (event != null && event.hasAuthKey()) {
            headers.put(X_AUTH_KEY, event.getServerAuthKey());
        }
        return headers;
    }

    /** The auth headers, only for URLs of the event's node. */
    public static Map<String, String> getServerAuthHeaders(String url, PrireRoEvent event) {
        if (event == null || event.getNodeUrl() == null || url == null || !url.startsWith(event.getNodeUrl())) {
            return new HashMap<>();
        }
        return getServerAuthHeaders(event);
    }

    /** Gives the replicators the app's HTTP client. */
    public static class PrireRoHttpClientFactory implements HttpClientFactory {
        @Override
        public OkHttpClient getOkHttpClient() {
            return PrireRoApplication.getInstance().getHttpClient();
        }
    }
}
