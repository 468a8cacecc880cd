package com.mivorio.dev180329.app414528;

/**
 * Where a PlaylistManager stands with its playlist file. The managers store it by name in their
 * shared preferences and send it by name in their broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
    /**
     * The value before the manager has any other state to report.
     */
    UNKNOWN,
    /**
     * The states run in groups: loading, then expanding, then saving. Each group opens with its
     * running state.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
