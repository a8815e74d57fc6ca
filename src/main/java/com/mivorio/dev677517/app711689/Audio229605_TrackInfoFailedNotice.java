/*
 * Runnable posted after a failed stream-stats fetch; the listener that posts it has already
 * cleared the lookup state, so this only updates the screen.
 */
package com.mivorio.dev677517.app711689;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be obtained.
 */
final class Audio229605_TrackInfoFailedNotice implements Runnable
{
	final Audio229605	activity;

	Audio229605_TrackInfoFailedNotice(Audio229605 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(Audio229605.DIALOG_PROGRESS_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
