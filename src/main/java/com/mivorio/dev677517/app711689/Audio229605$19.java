package com.mivorio.dev677517.app711689;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be obtained.
 */
final class Audio229605$19 implements Runnable
{
	final Audio229605	activity;

	Audio229605$19(Audio229605 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
