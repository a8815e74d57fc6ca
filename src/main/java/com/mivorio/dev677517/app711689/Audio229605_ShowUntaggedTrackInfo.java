/*
 * Ends a pending track-info lookup without tags: it drops the progress dialog, clears metadataTask
 * and pendingItem so no lookup counts as running, and fills the activity's trackInfo fields before
 * showDialog.
 */
package com.mivorio.dev677517.app711689;

/**
 * Shows the track-info dialog for the item using only its title and description. Artist, album,
 * year and shoutcast are blanked.
 */
final class Audio229605_ShowUntaggedTrackInfo implements Runnable
{
	final Audio229605	activity;
	final AudioItem	item;

	Audio229605_ShowUntaggedTrackInfo(Audio229605 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(Audio229605.DIALOG_PROGRESS_GETTING_TRACK_INFO);
		activity.metadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		// Reset so the dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio229605.DIALOG_TRACK_INFO);
	}
}
