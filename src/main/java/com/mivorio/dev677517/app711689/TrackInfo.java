/*
 * Holds a track's artist, album and year tags, storing nulls as empty strings so readers never
 * need a null check.
 */
package com.mivorio.dev677517.app711689;

/**
 * Tags read from one track. Each field is "" when the track has no such tag.
 */
public class TrackInfo
{
	public final String	artist;
	public final String	album;
	public final String	year;

	public TrackInfo(String artist, String album, String year)
	{
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}
}
