/*
 * Lists the states of a playlist's loading, expanding and saving, each with its error outcome,
 * plus freshness states.
 */
package com.cytalia.music.chebbilal.aghani.pro;

/**
 * The status the playlist manager keeps in its preferences.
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
