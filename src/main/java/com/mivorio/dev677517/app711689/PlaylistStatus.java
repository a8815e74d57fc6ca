/*
 * Lists the steps a playlist manager goes through while it loads, builds and saves its playlist,
 * with one end state for each outcome.
 */
package com.mivorio.dev677517.app711689;

/**
 * Status of a playlist manager, stored by name() under "STATUS" in the manager's preferences and
 * read back with valueOf, so the constant names are a file format: don't rename them.
 */
public enum PlaylistStatus
{
	/** Nothing has been done yet. */
	UNKNOWN,
	/** Reading the saved playlist file. */
	LOADING,
	/** Building the playlist from the resource arrays. */
	EXPANDING,
	/** Writing the playlist file. */
	SAVING,
	/** The playlist file was written. */
	SAVED,
	/** The saved file is older than the allowed age (or dated in the future). */
	STALE,
	/** The saved file was read and is recent enough. */
	FRESH,
	/** There is no saved playlist file. */
	NOT_FOUND,
	/**
	 * Failure ends of LOADING, SAVING and EXPANDING; the two cancelled states end LOADING or
	 * EXPANDING when that work is stopped.
	 */
	ERROR_LOADING,
	ERROR_SAVING,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	/** The playlist was built from the resource arrays. */
	EXPANDED
}
