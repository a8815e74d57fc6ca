/*
 * Holds one parsed Shoutcast statistics line as final fields. parse splits the text and the
 * constructor stores it, and the shared all-zero instance from none() stands for having no data.
 */
package com.mivorio.dev677517.app711689;

/**
 * One reading of a Shoutcast (v1) server's statistics line, the 7.html page:
 * "currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,song title".
 */
public class ShoutcastStats
{
	/**
	 * All counters are zero and the title is empty; none() hands out this one object.
	 */
	private static final ShoutcastStats	NONE = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");

	public final int	currentListeners;
	/**
	 * 1 while the server has a source feeding it, 0 otherwise.
	 */
	public final int	online;
	public final int	peakListeners;
	public final int	maxListeners;
	public final int	uniqueListeners;
	/**
	 * In kbit/s.
	 */
	public final int	bitrate;
	private final String	name;

	public ShoutcastStats(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String name)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", which is what keeps getName from ever returning null.
		this.name = name != null ? name : "";
	}

	/**
	 * The shared "no stats" instance; callers compare with it by reference.
	 */
	public static ShoutcastStats none()
	{
		return NONE;
	}

	/**
	 * The title the server is playing now; never null, "" when unknown.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Parses the seven comma-separated fields. The title is the rest of the line, so it may
	 * contain commas. Throws IllegalArgumentException (NumberFormatException for a bad number)
	 * when the line does not have that form.
	 */
	public static ShoutcastStats parse(String csv)
	{
		// The limit of 7 keeps every comma after the sixth inside the title:
		// "5,1,9,100,7,128,Artist, Song" gives the title "Artist, Song". A line with exactly six
		// fields gets the title "".
		String[] fields = csv.trim().split(",", 7);
		// Fewer than six fields cannot hold the counters; a blank line splits to one field and is
		// rejected here.
		if (fields.length < 6)
		{
			throw new IllegalArgumentException("Not a Shoutcast statistics line: " + csv);
		}
		// Each counter is trimmed before parsing, so "5, 1" is accepted. A non-integer, or a value
		// outside int range, throws NumberFormatException.
		return new ShoutcastStats(
				Integer.parseInt(fields[0].trim()),
				Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()),
				Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[5].trim()),
				fields.length > 6 ? fields[6].trim() : "");
	}
}
