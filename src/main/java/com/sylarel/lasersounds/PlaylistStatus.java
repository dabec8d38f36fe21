/*
 * Names the states of the playlist manager's last load, expansion or save. Each operation has its
 * own running, finished, failed and cancelled values, and a load also records whether the file it
 * found was fresh or stale.
 */
package com.sylarel.lasersounds;

/**
 * The statuses that the playlist manager records for its last load, expansion or save.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
