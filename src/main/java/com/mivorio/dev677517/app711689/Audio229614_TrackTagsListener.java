/*
 * Turns the tags that a metadata task read for one item into the activity's track-info state: the
 * item supplies the title and description, the tags supply artist, album and year, and the dialog
 * is shown only once every field is set. It also clears trackInfoTask and pendingTrackInfoItem, so
 * the lookup counts as finished.
 */
package com.mivorio.dev677517.app711689;

/**
 * Fills the activity's track-info fields for one item and shows the track-info dialog in place of
 * the progress dialog.
 */
final class Audio229614_TrackTagsListener implements TrackInfoListener
{
	final Audio229614	activity;
	final AudioItem	item;

	Audio229614_TrackTagsListener(Audio229614 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(Audio229614.DIALOG_GET_TRACK_INFO);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year blank rather than
		// null.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		// Starts the dialog's saved scroll position at zero.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(Audio229614.DIALOG_TRACK_INFO);
	}
}
