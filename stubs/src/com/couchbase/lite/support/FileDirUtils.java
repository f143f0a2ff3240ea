// Stand-in for Couchbase Lite 1.x (not served here): database name from its file path.
package com.couchbase.lite.support;

import java.io.File;

public class FileDirUtils {
    /** "/x/y/event_ab.cblite2" gives "event_ab". */
    public static String getDatabaseNameFromPath(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
