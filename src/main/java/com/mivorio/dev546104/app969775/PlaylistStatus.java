package com.mivorio.dev546104.app969775;

/**
 * What a playlist manager is doing or last did with its playlist. Stored by name() and read back
 * by valueOf, so the constant names are fixed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
