package com.mivorio.dev677517.app711689;

/**
 * Shows dialog 2 for the item using only its title and description. Artist, album, year and
 * shoutcast are blanked.
 */
final class Audio229605$18 implements Runnable
{
	final Audio229605	activity;
	final AudioItem	item;

	Audio229605$18(Audio229605 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Audio229605.access$5300(activity);
		Audio229605.access$5500(activity);
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Audio229605.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
