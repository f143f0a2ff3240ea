// Stand-in for Couchbase Lite 1.x (not served here): the one utility the app calls.
package com.couchbase.lite.util;

public class Utils {
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
