package com.mivorio.dev677517.app711689;

/**
 * Receives stream stats fetched for one item, or ends the lookup when the fetch fails.
 */
final class Audio229614$16 implements ShoutcastFetchTask.Listener
{
	final Audio229614	activity;
	final AudioItem	item;

	Audio229614$16(Audio229614 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatsReceived(ShoutcastStats stats)
	{
		Audio229614.access$3300(activity, item, stats);
	}

	@Override
	public final void onFetchFailed(String response, int errorCode)
	{
		// Only these two error codes keep the response text. Every failure ends the lookup and
		// closes the progress dialog with a message.
		if (errorCode == -3 || errorCode == -1)
		{
			activity.lastBadHtml = response;
		}
		Audio229614.access$5300(activity);
		Audio229614.access$5500(activity);
		activity.handler.post(new Audio229614$19(activity));
	}
}
