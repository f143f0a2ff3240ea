package com.prirero.android.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An action URI: "{scheme}://{method}?{params}", where params is a JSON object
 * ("prirero://openNav?{"_id":"nav_home"}") or a query string ("prirero://openNav?_id=nav_home").
 * The method names the PrireRoFunction that runs it.
 */
public class PrireRoUri {

    private final String scheme;
    private final String authority;
    private final Map<String, Object> params;
    private final boolean beforeStart;

    /**
     * An action given as a method name and its parameters (the {method, params} map form).
     */
    public PrireRoUri(String scheme, String authority, @Nullable Map<String, Object> params, boolean beforeStart) {
        this.scheme = scheme;
        this.authority = authority;
        this.params = params;
        this.beforeStart = beforeStart;
    }

    public static PrireRoUri parse(String uri) {
        return parse(uri, false);
    }

    /**
     * Throws IllegalArgumentException when the text is no action URI or its JSON is malformed.
     */
    public static PrireRoUri parse(String uri, boolean beforeStart) {
        if (uri == null) throw new IllegalArgumentException("No action uri");
        final String text = uri.trim();
        final int schemeEnd = text.indexOf("://");
        if (schemeEnd <= 0) throw new IllegalArgumentException("Not an action uri: " + uri);

        final String rest = text.substring(schemeEnd + 3);
        final int queryStart = rest.indexOf('?');
        String authority = queryStart < 0 ? rest : rest.substring(0, queryStart);
        // A trailing path ("openNav/") is not part of the method name.
        if (authority.indexOf('/') >= 0) authority = authority.substring(0, authority.indexOf('/'));
        final String query = queryStart < 0 ? "" : rest.substring(queryStart + 1);

        return new PrireRoUri(text.substring(0, schemeEnd), authority, parseQuery(query), beforeStart);
    }

    private static Map<String, Object> parseQuery(String query) {
        if (query.isEmpty()) return new HashMap<>();
        String json = query.startsWith("{") ? query : decode(query);
        if (json.startsWith("{")) {
            try {
                return ObjectMapperFactory.getObjectMapper().readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {});
            } catch (IOException e) {
                throw new IllegalArgumentException("Malformed action parameters: " + json, e);
            }
        }
        final Map<String, Object> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            final int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(decode(pair), "");
            } else {
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * The method name, e.g. "openNav".
     */
    public String getAuthority() {
        return authority;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public boolean isBeforeStart() {
        return beforeStart;
    }

    /**
     * A new function for this URI's method, holding this URI; null for an unknown method.
     */
    @Nullable
    public PrireRoFunction getFunction() {
        final PrireRoFunction function = PrireRoFunction.forMethod(authority);
        if (function != null) {
            function.setUri(this);
        }
        return function;
    }

    @NonNull
    @Override
    public String toString() {
        return scheme + "://" + authority + "?" + params;
    }
}
