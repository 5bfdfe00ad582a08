package com.Lorvaza.sansinternet;

/**
 * Where a playlist manager's work stands. The managers store the name in their preferences and
 * send it in the STATUS extra, so a constant must not be renamed.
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
