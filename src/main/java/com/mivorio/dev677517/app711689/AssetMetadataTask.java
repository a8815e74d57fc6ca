/*
 * Extracts tags from an asset descriptor: MetadataTask hands fetch the descriptor, fetch reads the
 * tags into a result with readTags, and deliver passes that result, possibly null, to the
 * listener. The retriever and the descriptor are both released whether reading succeeds or fails.
 */
package com.mivorio.dev677517.app711689;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled (uncompressed) asset. The descriptor is closed afterwards.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
	private final TrackInfoListener	listener;

	public AssetMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object fetch(AssetFileDescriptor afd)
	{
		if (afd == null)
		{
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length select the asset's own bytes within the file the descriptor
			// refers to.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// unreadable file: reported as null
			return null;
		}
		finally
		{
			release(retriever);
			try
			{
				afd.close();
			}
			catch (IOException e)
			{
				// nothing more to do with it
			}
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
