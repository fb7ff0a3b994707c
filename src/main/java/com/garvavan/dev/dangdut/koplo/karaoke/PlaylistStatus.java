/*
 * Names each stage of loading, expanding and saving a playlist file, each paired with its outcome:
 * success, error or cancellation.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * The state of a screen's playlist file, as its playlist manager stores and broadcasts it.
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
