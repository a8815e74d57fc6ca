/*
 * Runs playlist jobs on IntentService's worker thread, one intent at a time. LOAD reads a saved
 * playlist and checks its age, EXPAND builds a full playlist from four string-array resources, and
 * SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, which other components read through the static status helpers.
 * The current playlist is kept in a static field shared with callers, and results go out as local
 * broadcasts. CANCEL is caught in onStartCommand before queuing, so it can mark the running loader
 * or expander cancelled and stop the service.
 */
package com.mivorio.dev677517.app711689;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio229605_PlaylistManager extends IntentService
{
	/**
	 * Mirror of the persisted status. It is volatile because onDestroy and onStartCommand read it
	 * on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus						status;
	private LocalBroadcastManager							broadcaster;
	private volatile Playlist.PlaylistLoader							loader;
	private volatile Playlist.PlaylistExpander						expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; read by the LOAD and EXPAND handlers.
	 */
	private volatile boolean											cancelled;
	/**
	 * Static, so it outlives this service instance and is shared with anyone who calls the getter
	 * and setter.
	 */
	private static Playlist											loadedPlaylist;

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix without its trailing dot, the same
		// name putStatus uses. valueOf throws if the stored text is not a PlaylistStatus constant
		// name.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	public static String getActionPrefix()
	{
		return "com.mivorio.dev677517.app711689.Audio229605.PlaylistManager" + ".";
	}

	public Audio229605_PlaylistManager()
	{
		super("Audio229605_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the freshness check in loadPlaylist. An intent without that
		// extra gets the one-day default (86400000 ms) in onHandleIntent.
		Intent intent = new Intent(getActionPrefix() + "action." + "LOAD", null, context, Audio229605_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError())
				{
					boolean fresh = true;
					// Age is measured from when this load started. Example: with a one-day limit,
					// a playlist saved two days earlier has an age of 172800000 ms and is marked
					// STALE. A timestamp in the future gives a negative age and also counts as
					// stale.
					long age = start - loader.timestamp;
					if (maxAgeMillis > 0)
					{
						if (age < 0 || age > maxAgeMillis)
						{
							fresh = false;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (fresh)
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService and becomes the method's
						// result.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// no saved playlist found
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the playlist is stale, missing, failed, cancelled or had a loader error. A
		// cancelled load leaves the status as the caller set it.
		return playlist;
	}

	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast." + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell which failure caused the error, for example
		// NOT_FOUND, CANCELLED_LOADING or ERROR_SAVING.
		broadcastIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or filename is reported as a save error without touching storage.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// LOAD first sets LOADING, then broadcasts exactly one of these: an error,
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The not-loaded broadcast carries the status
			// loadPlaylist left, such as STALE or NOT_FOUND.
			if ((getActionPrefix() + "action." + "LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast goes out, so
							// receivers can read it with getLoadedPlaylist.
							Audio229605_PlaylistManager.setLoadedPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
			}
			else if ((getActionPrefix() + "action." + "EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist stored by an earlier LOAD or EXPAND. Without one it
				// fails at once with ERROR_EXPANDING.
				Playlist playlist = Audio229605_PlaylistManager.getLoadedPlaylist();
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				int filesResId = intent.getIntExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveFilename = intent.getStringExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so a SAVE_AFTER_EXPANDING request
				// without a filename reaches savePlaylist and ends as ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(saveFilename)) && (intent.getBooleanExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				}
				else
				{
					if (playlist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Playback state is copied onto the expander so the expanded
								// playlist keeps the current track, repeat, shuffle and position.
								expander.currentTrack = playlist.currentTrack;
								expander.repeat = playlist.repeat;
								expander.shuffle = playlist.shuffle;
								expander.position = playlist.position;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
				}
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio229605_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving runs on this same worker thread, after the PLAYLIST_EXPANDED
					// broadcast, and moves the status on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, saveFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else if ((getActionPrefix() + "action." + "SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is in the static field. If there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = Audio229605_PlaylistManager.getLoadedPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action." + "CANCEL").equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action." + "CANCEL").equals(action))
			{
				// This runs on the main thread while an earlier intent may still be in
				// onHandleIntent, so the flags are written directly for the worker to see. The
				// CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
