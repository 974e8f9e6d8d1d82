package com.mivorio.dev641680.app776916;

/**
 * What a playlist manager is doing or last did; kept in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading and expanding each end in success, error or cancelled. Saving has no cancelled
     * state.
     */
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
