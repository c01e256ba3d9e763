/*
 * Steps of a playlist manager's load, expand and save jobs, each with in-progress, done, error and
 * cancelled values; because they are stored by name, renaming a constant breaks the lookup of
 * saved values.
 */
package id.pritafen.dianpieseshaoffline;

/**
 * Status of a playlist manager's last job, kept in its preferences under its name().
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and not older than the requested maximum age. */
    FRESH,
    /** The saved file is older than the requested maximum age; it was not loaded. */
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
