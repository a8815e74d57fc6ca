/*
 * Connects a ShoutcastFetchTask to the activity for one item: success hands the stats to
 * showTrackInfo, while failure clears the activity's task and pending item and then posts
 * Audio229614_TrackInfoFailedNotice through the activity's handler.
 */
package com.mivorio.dev677517.app711689;

/**
 * Receives stream stats fetched for one item, or ends the lookup when the fetch fails.
 */
final class Audio229614_StreamStatsListener implements ShoutcastFetchTask.Listener
{
	final Audio229614	activity;
	final AudioItem	item;

	Audio229614_StreamStatsListener(Audio229614 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatsReceived(ShoutcastStats stats)
	{
		activity.showTrackInfo(item, stats);
	}

	@Override
	public final void onFetchFailed(String response, int errorCode)
	{
		// Only these two error codes keep the response text. Every failure ends the lookup and
		// closes the progress dialog with a message.
		if (errorCode == ShoutcastFetchTask.ERROR_HTTP || errorCode == ShoutcastFetchTask.ERROR_BAD_PAGE)
		{
			activity.lastBadHtml = response;
		}
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		// The dialog and toast work runs later from the handler's queue, not inside this callback.
		activity.handler.post(new Audio229614_TrackInfoFailedNotice(activity));
	}
}
