/*
 * Fixed set of stages and outcomes of loading, expanding and saving a playlist, including their
 * error and cancelled forms.
 */
package com.mivorio.dev245803.app307233;

/**
 * The state of a playlist manager's last job. The managers store the constant's name in their
 * preferences and send it in their broadcasts, so the names must not change.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
