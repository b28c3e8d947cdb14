package com.calralix.ins;

/** A PlaylistManager's state; stored and broadcast as name(). */
public enum PlaylistStatus {
    /**
     * Names are stored and broadcast, so renaming a constant breaks values already saved or sent.
     */
    UNKNOWN, LOADING, CANCELLED_LOADING, ERROR_LOADING, FRESH, STALE, NOT_FOUND, EXPANDING,
    CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
