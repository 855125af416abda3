/*
 * Fourteen constants with no fields or methods; renaming one changes its name(), and reordering
 * them changes its ordinal().
 */
package com.mivorio.dev842139.app956582;

/**
 * The state of a screen's playlist as its playlist manager reports it (in its broadcasts and in
 * its preferences).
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
