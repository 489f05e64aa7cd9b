/*
 * Job states of the playlist managers: LOADING ends as FRESH, STALE, NOT_FOUND, ERROR_LOADING or
 * CANCELLED_LOADING; EXPANDING ends as EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING; SAVING
 * ends as SAVED or ERROR_SAVING; UNKNOWN means none yet.
 */
package com.valterio.alanwalker.offlinelengkap;

/**
 * Status of the playlist managers' LOAD, EXPAND and SAVE jobs, stored by name in their
 * preferences and sent in their broadcasts.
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
