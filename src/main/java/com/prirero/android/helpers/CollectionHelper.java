/*
 * Static helpers for maps, lists and collections. deepMerge combines nested maps in place and
 * joins lists through merge. The nullToEmpty overloads and the removeNulls overloads turn null
 * input into empty immutable collections.
 */
package com.prirero.android.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Collection utilities
 */
public final class CollectionHelper {

    private CollectionHelper() {
    }

    /**
     * Mutates originalMap in place. Nested maps on both sides are merged recursively, and lists on
     * both sides are joined without repeating elements. Any other pair, including a null new
     * value, is replaced by the value from mapToMerge, and keys missing from the original are
     * added. For example, {a: {x: 1}, b: 5} merged with {a: {y: 2}, b: 6} gives {a: {x: 1, y: 2},
     * b: 6}.
     */
    public static void deepMerge(Map<String, Object> originalMap, Map<String, Object> mapToMerge) {
        for (String key : mapToMerge.keySet()) {
            Object newObject = mapToMerge.get(key);
            if (originalMap.containsKey(key)) {
                Object originalObject = originalMap.get(key);

                if (originalObject instanceof Map
                        && newObject instanceof Map) {
                    deepMerge((Map<String, Object>) originalObject, (Map<String, Object>) newObject);
                } else if (originalObject instanceof List
                        && newObject instanceof List) {
                    originalMap.put(key, merge((List) originalObject, (List) newObject));
                } else {
                    originalMap.put(key, newObject);
                }
            } else {
                originalMap.put(key, newObject);
            }
        }
    }

    /**
     * Removes from listB every element already in listA, then appends what is left to listA. [1,
     * 2] with [2, 3] gives [1, 2, 3]. Both lists are modified, and duplicates inside listB alone
     * are kept.
     */
    private static List merge(List listA, List listB) {
        listB.removeAll(listA);
        listA.addAll(listB);
        return listA;
    }

    @NonNull
    public static <T> List<T> nullToEmpty(@Nullable List<T> list) {
        // On null this returns an immutable empty list. Otherwise it returns the same list.
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * The contains check means a collection without nulls is returned untouched and never has
     * removeAll called on it.
     */
    private static <T, C extends Collection<T>> C removeNullInner(C collection) {
        if (collection.contains(null)) {
            collection.removeAll(Collections.singleton(null));
        }
        return collection;
    }

    /**
     * First tries to remove nulls in place. If the list cannot be modified, it copies the list
     * into an ArrayList and cleans the copy. The caller may therefore get back either the same
     * list or a new one.
     */
    public static <T> List<T> removeNulls(List<T> collection) {
        if (collection == null) { return Collections.emptyList(); }

        try {
            return removeNullInner(collection);
        } catch (UnsupportedOperationException ignore) {
            return removeNullInner(new ArrayList<>(collection));
        }
    }

    @NonNull
    public static <T> Collection<T> nullToEmpty(@Nullable Collection<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    @NonNull
    public static <K, V> Map<K, V> nullToEmpty(@Nullable Map<K, V> map) {
        return map == null ? Collections.<K, V>emptyMap() : map;
    }

    /**
     * Follows the same steps as the List overload, so the result of the fallback is an ArrayList.
     */
    public static <T> Collection<T> removeNulls(Collection<T> collection) {
        if (collection == null) { return Collections.emptyList(); }

        try {
            return removeNullInner(collection);
        } catch (UnsupportedOperationException ignore) {
            return removeNullInner(new ArrayList<>(collection));
        }
    }

    /**
     * Returns the varargs array itself. Calling it with a single existing Object[] returns that
     * same array.
     */
    public static Object[] toArray(Object... entries) {
        return entries;
    }

}
