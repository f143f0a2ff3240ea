// Stand-in for the maker's Couchbase Lite 1.x fork (not served here): the callback the store
// calls when a database file can no longer be read.
package com.couchbase.lite.spotme;

public interface DbCorruptionHandler<T> {
    void onCorruption(T database);
}
