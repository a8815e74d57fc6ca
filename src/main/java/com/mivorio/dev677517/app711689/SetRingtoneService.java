/*
 * Works on the IntentService worker thread, one intent at a time. onHandleIntent checks the
 * extras, picks the public folder from the sound type and names the file after the uri, then calls
 * open, copy and addToMediaStore in that order before it sets the system default. Any IOException
 * or RuntimeException in these steps sends ERROR with its message instead of RINGTONE_SET. Setting
 * the same uri again overwrites its copy and replaces its media store row.
 */
package com.mivorio.dev677517.app711689;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track (a bundled
 * asset, a cached or local file, or a remote http(s) file) is copied to the shared Ringtones,
 * Notifications or Alarms folder, added to the media store and set as the default for its type.
 * The result is sent as a local broadcast: RINGTONE_SET, or ERROR with an error message.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * The error extra has a different prefix from the other names, so receivers must use this
	 * constant and not build the key from the others.
	 */
	static final String	EXTRA_AUDIO_ITEM = "com.mivorio.dev677517.app711689.SetRingtoneService.AUDIO_ITEM";
	static final String	EXTRA_AUDIO_FOLDER = "com.mivorio.dev677517.app711689.SetRingtoneService.AUDIO_FOLDER";
	static final String	EXTRA_RINGTONE_TYPE = "com.mivorio.dev677517.app711689.SetRingtoneService.RINGTONE_TYPE";
	static final String	ACTION_RINGTONE_SET = "com.mivorio.dev677517.app711689.SetRingtoneService.RINGTONE_SET";
	static final String	ACTION_ERROR = "com.mivorio.dev677517.app711689.SetRingtoneService.ERROR";
	static final String	EXTRA_ERROR_MESSAGE = "com.mivorio.dev677517.app711689.extra.ERROR_MESSAGE";

	/**
	 * Used as both the connect timeout and the read timeout for remote tracks.
	 */
	private static final int	TIMEOUT_MS = 15000;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		try
		{
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			// A missing type means ringtone; an unknown type throws in directoryFor and is sent as
			// ERROR.
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			if (item == null || item.uri == null || item.uri.length() == 0)
			{
				throw new IOException("No track to set");
			}
			File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
			// An existing folder is used as it is; a folder that cannot be created stops the work
			// before any download starts.
			if (!dir.isDirectory() && !dir.mkdirs())
			{
				throw new IOException("Cannot create " + dir);
			}
			// The file name comes only from the uri, so two tracks whose last segments match write
			// to the same file.
			File target = new File(dir, fileNameOf(item.uri));
			// open runs first, so a failed connection never creates the target; after that copy
			// closes the stream.
			copy(open(item, folder), target);
			Uri uri = addToMediaStore(target, item, type);
			// Runs only after the media store row exists, because the default must point to that
			// row's content uri.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast(new Intent(ACTION_RINGTONE_SET));
		}
		catch (IOException | RuntimeException e)
		{
			Intent error = new Intent(ACTION_ERROR);
			// Some exceptions have no message; toString still gives at least the class name.
			error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
			broadcast(error);
		}
	}

	private void broadcast(Intent intent)
	{
		// An intent matches a filter only if the filter lists every one of its categories, so
		// receivers must add CATEGORY_DEFAULT to their filters.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private static String directoryFor(int type)
	{
		// Only the three single types are accepted; any other value, such as a combined mask,
		// throws.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Unknown sound type " + type);
		}
	}

	/**
	 * The last path segment of the uri, without query, made safe as a file name: for example
	 * "http://host/a/My Song.mp3?x=1" gives "My_Song.mp3".
	 */
	static String fileNameOf(String uri)
	{
		String name = uri;
		// The query is cut first so that slashes inside it cannot decide which segment is the
		// name.
		int cut = name.indexOf('?');
		if (cut >= 0)
		{
			name = name.substring(0, cut);
		}
		// lastIndexOf gives -1 when there is no slash, so adding 1 keeps the whole string.
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// An empty name or one that starts with a dot gets a "track" prefix: "" gives "track" and
		// ".mp3" gives "track.mp3".
		return name.length() > 0 && !name.startsWith(".") ? name : "track" + name;
	}

	/**
	 * Opens the track: an asset under the playlist folder, the cached download, a local file or
	 * content uri, or the remote file.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		String uri = item.uri;
		if (item.isAsset())
		{
			// With a folder, the asset path is folder and uri joined: folder "pod" and uri "a.mp3"
			// open "pod/a.mp3".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
		}
		// A cached download is tried before any scheme test, so a remote track that is already
		// cached is read from disk and not fetched again.
		File cached = AudioCacheService.cachedFile(uri);
		if (cached != null)
		{
			return new FileInputStream(cached);
		}
		// A bare absolute path is read directly; file: and content: uris go through the content
		// resolver.
		if (uri.startsWith("/"))
		{
			return new FileInputStream(uri);
		}
		if (uri.startsWith("file:") || uri.startsWith("content:"))
		{
			InputStream in = getContentResolver().openInputStream(Uri.parse(uri));
			if (in == null)
			{
				throw new IOException("Cannot open " + uri);
			}
			return in;
		}
		if (uri.startsWith("http://") || uri.startsWith("https://"))
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// getResponseCode sends the request; any status outside 2xx is an error, and
			// disconnect releases the connection because no stream will be read from it.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + uri);
			}
			return connection.getInputStream();
		}
		throw new IOException("Cannot open " + uri);
	}

	/**
	 * Copies the stream to the file and closes it; a partial file is deleted.
	 */
	private static void copy(InputStream in, File target) throws IOException
	{
		// done becomes true only after out is closed, so a failed read, write or close leaves it
		// false and the partial file is deleted.
		boolean done = false;
		try
		{
			OutputStream out = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
				}
			}
			finally
			{
				out.close();
			}
			done = true;
		}
		finally
		{
			// The input is closed even when the FileOutputStream could not be created.
			in.close();
			if (!done)
			{
				target.delete();
			}
		}
	}

	/**
	 * Replaces any earlier media store row for the file with one marked for this sound type.
	 */
	private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException
	{
		String path = file.getAbsolutePath();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		ContentResolver resolver = getContentResolver();
		// Deleting by DATA first leaves only one row for the path when the same track is set
		// again.
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE,
				item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
		// Read after the copy, so this is the number of bytes written.
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// A null insert result becomes an IOException, which onHandleIntent sends as ERROR.
		Uri uri = resolver.insert(contentUri, values);
		if (uri == null)
		{
			throw new IOException("The media store did not take " + path);
		}
		return uri;
	}

	private static String mimeTypeOf(String fileName)
	{
		int dot = fileName.lastIndexOf('.');
		// The extension is lower-cased before the lookup, so "Song.MP3" looks up "mp3"; a name
		// with no dot or an unknown extension gives audio/mpeg.
		String mime = dot >= 0
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT))
				: null;
		return mime != null ? mime : "audio/mpeg";
	}
}
