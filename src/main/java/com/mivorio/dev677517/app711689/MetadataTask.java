/*
 * AsyncTask base that reduces the varargs to one parameter, runs fetch in the background and hands
 * its result to deliver unless the task was cancelled. It also offers helpers to read tags from a
 * MediaMetadataRetriever and to release one.
 */
package com.mivorio.dev677517.app711689;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background look-ups the screens keep in one field and cancel: track tags and
 * stream stats. A task works on its first parameter; fetch runs in the background and deliver
 * gets its result on the main thread, unless the task was cancelled.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object>
{
	/**
	 * Runs in the background. The result goes to deliver; null is passed on as it is.
	 */
	protected abstract Object fetch(P param);

	/**
	 * Runs on the main thread with fetch's result.
	 */
	protected abstract void deliver(Object result);

	@Override
	@SafeVarargs
	protected final Object doInBackground(P... params)
	{
		// Extra parameters are ignored; called with none, fetch gets null.
		return fetch(params != null && params.length > 0 ? params[0] : null);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		// Checked again here so deliver never runs for a task cancelled before onPostExecute.
		if (!isCancelled())
		{
			deliver(result);
		}
	}

	/**
	 * Reads artist, album and year from a retriever whose data source is set.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		// extractMetadata gives null for a tag the source lacks, so any TrackInfo field may be
		// null.
		return new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	/**
	 * Frees the retriever. Newer platforms declare an IOException here; it is ignored.
	 */
	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (Exception e)
		{
			// already freed or never opened
		}
	}
}
