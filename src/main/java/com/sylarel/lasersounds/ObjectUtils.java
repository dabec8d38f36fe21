/*
 * Gives equality for values that may be null, as Playlist.isSameAs uses for playlist ids.
 */
package com.sylarel.lasersounds;

/**
 * Small helpers for comparing objects that may be null.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True when both are null, or when a equals b. */
    public static boolean equal(Object a, Object b) {
        // a == b covers two nulls; a null a is unequal to any non-null b.
        return (a == b) || ((a != null) && a.equals(b));
    }
}
