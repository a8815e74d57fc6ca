/*
 * Opens a MediaMetadataRetriever on a track address in fetch and returns what readTags makes of
 * it, or null on any failure. deliver casts that result to TrackInfo for the listener, so a null
 * reaches onTrackInfo as "no tags". An empty or null address returns null without opening
 * anything.
 */
package com.mivorio.dev677517.app711689;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track given by URL (http or https) or by local path ("file:" URIs too).
 */
public class UrlMetadataTask extends MetadataTask<String>
{
	private final TrackInfoListener	listener;

	public UrlMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object fetch(String uri)
	{
		if (uri == null || uri.length() == 0)
		{
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Remote addresses use the overload that takes request headers, here an empty map. A
			// "file:" URI is reduced to its path, and anything else is passed on as a path.
			if (uri.startsWith("http://") || uri.startsWith("https://"))
			{
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else if (uri.startsWith("file:"))
			{
				retriever.setDataSource(Uri.parse(uri).getPath());
			}
			else
			{
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// unreachable or unreadable track: reported as null
			return null;
		}
		finally
		{
			// Released on every path, including after a setDataSource or read exception.
			release(retriever);
		}
	}

	@Override
	protected void deliver(Object result)
	{
		if (listener != null)
		{
			listener.onTrackInfo((TrackInfo)result);
		}
	}
}
