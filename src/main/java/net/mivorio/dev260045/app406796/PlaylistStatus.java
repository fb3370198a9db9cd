/*
 * Lists the loading, expanding and saving stages with their outcomes; since stored values are read
 * back by name, renaming a constant makes valueOf throw on old data.
 */
package net.mivorio.dev260045.app406796;

/**
 * Status of a station's playlist manager. It is kept in shared preferences as name() and read back
 * with valueOf, and sent as the EXTRA_STATUS string of the manager's broadcasts.
 */
public enum PlaylistStatus
{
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
