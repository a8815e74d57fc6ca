/*
 * Describes a playlist track: its uri, free-text tags and a Type that decides how the track is
 * opened, cached and shared. Type.fromToken reads the kind token from resource arrays or saved
 * files and falls back on the uri's scheme. isHttp is the scheme test behind that fallback and
 * behind isCacheable and hasShareableLink. isSameItem and areSame compare tracks by content rather
 * than by reference. The parcel form writes seven strings in one fixed order, with the type stored
 * as its enum name.
 */
package com.mivorio.dev677517.app711689;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The uri of an asset is relative to the playlist folder; the uri of a
 * remote file or stream is its http(s) URL. Parcelable (for instance state and intent extras), on
 * purpose not Serializable: with both, Intent.putExtra(String, AudioItem) would be ambiguous.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of a track, written as a token in the *_track_types resource arrays and in the
	 * saved playlist file:
	 * <ul>
	 * <li>"asset": a file bundled under the playlist folder in the assets, opened with openFd;</li>
	 * <li>"file": a remote http(s) file; it can be downloaded into the cache and its link shared;</li>
	 * <li>"stream": a live http(s) stream; never cached, no tags, Shoutcast statistics instead;</li>
	 * <li>"folder": an asset sub-folder of the playlist folder. It is expandable: building or
	 * expanding the playlist replaces it with one asset item per file in it.</li>
	 * </ul>
	 * An empty or unknown token is read as "file" for an http(s) uri and "asset" otherwise.
	 */
	public enum Type
	{
		ASSET("asset"),
		FILE("file"),
		STREAM("stream"),
		FOLDER("folder");

		public final String token;

		Type(String token)
		{
			this.token = token;
		}

		/** A live stream: not cacheable, no seeking, no tags. */
		public boolean isStream()
		{
			return this == STREAM;
		}

		/** An entry that stands for several tracks and is replaced by them when expanded. */
		public boolean isExpandable()
		{
			return this == FOLDER;
		}

		public static Type fromToken(String token, String uri)
		{
			if (token != null)
			{
				String t = token.trim();
				for (Type type : values())
				{
					if (type.token.equalsIgnoreCase(t))
					{
						return type;
					}
				}
			}
			return isHttp(uri) ? FILE : ASSET;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	/** Never null. */
	public final Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes ASSET here, so every constructor call, including the one in
		// createFromParcel, keeps type non-null.
		this.type = (type != null) ? type : Type.ASSET;
	}

	/** A new "no item" sentinel: empty uri, so it is the same item as nothing. */
	public static AudioItem empty()
	{
		return new AudioItem("", "", "", Type.ASSET);
	}

	static boolean isHttp(String uri)
	{
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	private boolean hasUri()
	{
		return uri != null && uri.length() > 0;
	}

	/** A bundled file, opened through the AssetManager as folder + "/" + uri. */
	public boolean isAsset()
	{
		return type == Type.ASSET && hasUri();
	}

	/** A remote file that can be downloaded into the cache (live streams never are). */
	public boolean isCacheable()
	{
		return type == Type.FILE && isHttp(uri);
	}

	/** A remote file or stream whose URL may be appended to the share text. */
	public boolean hasShareableLink()
	{
		return (type == Type.FILE || type == Type.STREAM) && isHttp(uri);
	}

	/**
	 * The same track: same uri, type, title and description. False for null and for an item
	 * without uri, such as empty(). Playlists built from the same data give items that match.
	 */
	public boolean isSameItem(AudioItem other)
	{
		// hasUri on this side makes a null or empty uri never match, not even another empty();
		// artist, album and year take no part in the comparison.
		return other != null && hasUri() && uri.equals(other.uri) && type == other.type
				&& equal(title, other.title) && equal(description, other.description);
	}

	/** Null-tolerant isSameItem: false when either is null. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a != null && a.isSameItem(b);
	}

	private static boolean equal(String a, String b)
	{
		// Two nulls count as equal; a null against a non-null string does not.
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Parcel strings are read back by position, so this order must match createFromParcel
		// exactly; a field added later has to go at the end of both.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			// valueOf takes the enum name written by writeToParcel, such as "STREAM", not the
			// lowercase token that fromToken reads.
			AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
