/*
 * Lets callers treat a null collection the same as an empty one.
 */
package com.lannoren.appmakerstorenative.utils;

import java.util.Collection;

public final class ListUtils {

    private ListUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
