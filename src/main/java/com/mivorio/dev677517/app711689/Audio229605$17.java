package com.mivorio.dev677517.app711689;

/**
 * Fills the activity's track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio229605$17 implements TrackInfoListener
{
	final Audio229605	activity;
	final AudioItem	item;

	Audio229605$17(Audio229605 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		Audio229605.access$5300(activity);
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
		Audio229605.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio229605.access$5500(activity);
		activity.showDialog(2);
	}
}
