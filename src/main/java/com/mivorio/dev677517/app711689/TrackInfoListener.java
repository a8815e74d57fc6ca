package com.mivorio.dev677517.app711689;

/**
 * Receives the result of a tag lookup, on the main thread.
 */
public interface TrackInfoListener
{
	/**
	 * info is null when the track's tags could not be read.
	 */
	void onTrackInfo(TrackInfo info);
}
