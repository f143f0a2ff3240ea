package com.prirero.android.helpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lenient conversions of untyped document values.
 */
public class CouchTyper {

    /** "" for null. */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    /** 0 for null or text that is not a number. */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : (int) Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An empty map for anything that is not a map. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> toMap(Object value) {
        return value instanceof Map ? (Map<K, V>) value : new LinkedHashMap<>();
    }

    /** An empty list for null; one element for a single value. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(Object value) {
        if (value instanceof List) {
            return (List<T>) value;
        }
        List<T> list = new ArrayList<>();
        if (value != null) {
            list.add((T) value);
        }
        return list;
    }
}
