package com.mivorio.dev677517.app711689;

/**
 * Receives stream stats fetched for one item.
 */
final class Audio229605$16 implements ShoutcastFetchTask.Listener
{
	final Audio229605	activity;
	final AudioItem	item;

	Audio229605$16(Audio229605 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatsReceived(ShoutcastStats stats)
	{
		Audio229605.access$3300(activity, item, stats);
	}

	@Override
	public final void onFetchFailed(String response, int errorCode)
	{
		// Only these two error codes keep the response text. Other failures are dropped.
		if (errorCode == -3 || errorCode == -1)
		{
			activity.lastBadHtml = response;
		}
	}
}
