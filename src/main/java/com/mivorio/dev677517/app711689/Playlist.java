/*
 * Models a playlist of AudioItems and how it is stored. Builder turns resource arrays into a
 * playlist or an empty seed, and records the application context and each id's asset folder in
 * static state. PlaylistExpander later reads that state to build the full list for a seed,
 * expanding folder entries into their asset files. PlaylistLoader writes a playlist as JSON or
 * reads one back. advance and previous follow row order or a lazily made shuffled order, and
 * isEqualTo memoises its last answer in static fields under matchLock.
 */
package com.mivorio.dev677517.app711689;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ordered, fixed list of AudioItems with a current index, play modes and a copy of the
 * player's state. One instance is shared by a screen, AudioService and a playlist manager's
 * worker thread: the items never change after construction, the mutable state is volatile and
 * the moves (advance, previous, shuffle) are synchronized.
 * <p>
 * Rows keep their positions: shuffling makes a separate play order (a permutation of the
 * indexes) that advance and previous follow while shuffleMode is SHUFFLE.
 */
public class Playlist
{
	private static final String TAG = "Playlist";

	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** Why the list moves on: a user's skip (MANUAL) or the end of a track (COMPLETED). */
	public enum AdvanceReason
	{
		MANUAL,
		COMPLETED
	}

	/** How expandable entries (AudioItem.Type.FOLDER) are handled: AUTOMATIC expands them on build. */
	public enum ExpansionMode
	{
		AUTOMATIC
	}

	/** The owner screen's class name; sameAs compares it. */
	public final String id;
	/**
	 * Builder fills it with the simple name of ownerClassName; for example "ui.MainScreen" gives
	 * "MainScreen".
	 */
	public final String name;
	/** Asset folder the asset uris are relative to; null or empty means the uri alone. */
	public final String folder;
	/**
	 * These are the live modes that advance and previous read; shuffle and repeat below only
	 * record the starting modes.
	 */
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	/** Copy of the service's state, so the adapter can draw play and pause marks. */
	public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * The current index itself (getCurrentIndex reads it; -1 = none). Carried over by the
	 * expander like repeat, shuffle and position.
	 */
	public volatile int currentTrack;
	/** The repeat mode the playlist was created with (build, load or expansion). */
	public volatile RepeatMode repeat = RepeatMode.OFF;
	/** The shuffle mode the playlist was created with (build, load or expansion). */
	public volatile ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
	/** Playback position in ms within the current track, saved with the playlist. */
	public volatile int position;
	/** Playlist-level metadata, saved with the playlist and carried over by the expander. */
	public volatile String artist;
	public volatile String artwork;
	public volatile String album;
	public volatile String genre;

	/**
	 * Copied from the constructor's list and never written afterwards, so reads need no lock.
	 */
	private final AudioItem[] items;
	/** Shuffled play order, or null until shuffle() or the first shuffled move makes one. */
	private volatile int[] order;

	private static final Random random = new Random();

	/**
	 * The application context and every built, loaded or expanded playlist's folder by id, so
	 * that PlaylistExpander, which is given only an id and a name, can list asset folders and
	 * give the expanded playlist its seed's folder. Filled by Builder(Context), build() and
	 * PlaylistLoader.getPlaylist; thread safe (volatile reference, ConcurrentHashMap).
	 */
	private static volatile Context appContext;
	/**
	 * A playlist without a folder is stored as "" because ConcurrentHashMap does not accept null
	 * values; folderOf turns "" back into null. A later playlist with the same id replaces the
	 * entry.
	 */
	private static final Map<String, String> foldersById = new ConcurrentHashMap<>();

	/**
	 * Memo of the last isEqualTo answer for one pair of instances. Ids and items never change,
	 * so a memoised answer stays right; clearMatchCache drops it (and the references).
	 */
	private static final Object matchLock = new Object();
	/**
	 * Read and written only inside synchronized (matchLock); the references are weak, so the memo
	 * does not keep either playlist alive.
	 */
	private static WeakReference<Playlist> matchLeft;
	private static WeakReference<Playlist> matchRight;
	private static boolean matchResult;

	private Playlist(String id, String name, String folder, List<AudioItem> items)
	{
		this.id = id;
		this.name = name;
		this.folder = folder;
		this.items = items.toArray(new AudioItem[0]);
		// An empty list starts with no current row (-1); any other list starts on its first row.
		this.currentTrack = (this.items.length > 0) ? 0 : -1;
	}

	private static void remember(Context context, Playlist playlist)
	{
		// A null context leaves the stored context alone, which is how the expander registers only
		// its folder.
		if (context != null)
		{
			Context app = context.getApplicationContext();
			// The application context is kept rather than the caller's, so a static field does not
			// hold an activity; a context without one is kept as given.
			appContext = (app != null) ? app : context;
		}
		if (playlist != null && playlist.id != null)
		{
			foldersById.put(playlist.id, (playlist.folder != null) ? playlist.folder : "");
		}
	}

	private static String folderOf(String id)
	{
		String folder = (id != null) ? foldersById.get(id) : null;
		return (folder == null || folder.length() == 0) ? null : folder;
	}

	/** Drops the memoised isEqualTo answer; called before comparing a freshly loaded list. */
	public static void clearMatchCache()
	{
		synchronized (matchLock)
		{
			matchLeft = null;
			matchRight = null;
			matchResult = false;
		}
	}

	/**
	 * True when some entry of the resource arrays has an expandable type (see AudioItem.Type).
	 * Reads resources only. Note the order: types first, then files.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Loops over files; a types array shorter than files yields null types through at.
		for (int i = 0; i < files.length; i++)
		{
			if (AudioItem.Type.fromToken(at(types, i), files[i]).isExpandable())
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return items.length;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.length;
	}

	/** The current row, or -1 when there is none. */
	public int getCurrentIndex()
	{
		// The volatile field is read once, so the bounds check and the returned value agree under
		// concurrent writes.
		int index = currentTrack;
		return isValidIndex(index) ? index : -1;
	}

	/** -1 clears the current row; any other invalid index is ignored. */
	public void setCurrentIndex(int index)
	{
		if (index == -1 || isValidIndex(index))
		{
			currentTrack = index;
		}
	}

	public boolean isCurrentIndex(int index)
	{
		// Guards -1 so that, with no current row, asking about index -1 answers false.
		return index != -1 && index == getCurrentIndex();
	}

	/** The row exists and holds a playable track. */
	public boolean canPlayItem(int index)
	{
		AudioItem item = getItem(index);
		// Folder entries are not playable even with a uri; they exist only to be expanded.
		return item != null && item.uri != null && item.uri.length() > 0 && !item.type.isExpandable();
	}

	/** Null for an invalid index. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items[index] : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(getCurrentIndex());
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/** First row holding the same item (AudioItem.isSameItem), or -1. */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].isSameItem(item))
			{
				return i;
			}
		}
		return -1;
	}

	/** First row with this uri, or -1. */
	public int indexOfUri(String uri)
	{
		if (uri != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (uri.equals(items[i].uri))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/** Same id (the owner screen); false for null. */
	public boolean sameAs(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Same id, the same item uris in the same order and the same current row, so a screen carries
	 * the service's row over to a re-expanded list of the same tracks.
	 */
	public boolean isEqualTo(Playlist other)
	{
		if (other == null)
		{
			return false;
		}
		if (other == this)
		{
			return true;
		}
		// The current row is compared before the memo because it can change on either list, while
		// the memoised part (ids and uris) cannot.
		if (getCurrentIndex() != other.getCurrentIndex())
		{
			return false;
		}
		synchronized (matchLock)
		{
			// A hit needs the same two instances in the same order, so a.isEqualTo(b) does not
			// answer b.isEqualTo(a); matchRight is always set together with matchLeft.
			if (matchLeft != null && matchLeft.get() == this && matchRight.get() == other)
			{
				return matchResult;
			}
		}
		// Only ids, length and uris are compared, so differing titles or types still count as
		// equal.
		boolean equal = sameAs(other) && items.length == other.items.length;
		for (int i = 0; equal && i < items.length; i++)
		{
			String uri = items[i].uri;
			equal = (uri == null) ? other.items[i].uri == null : uri.equals(other.items[i].uri);
		}
		synchronized (matchLock)
		{
			matchLeft = new WeakReference<>(this);
			matchRight = new WeakReference<>(other);
			matchResult = equal;
		}
		return equal;
	}

	/** True when both follow one shuffled order (e.g. the same instance), so no reshuffle is needed. */
	public boolean sharesShuffleWith(Playlist other)
	{
		if (other == null)
		{
			return false;
		}
		int[] mine = order;
		// mine != null matters because Arrays.equals calls two null orders equal, and two
		// unshuffled lists do not share an order.
		return other == this || (mine != null && Arrays.equals(mine, other.order));
	}

	/** Makes a new random play order that starts with the current row. */
	public synchronized void shuffle()
	{
		int n = items.length;
		int[] o = new int[n];
		for (int i = 0; i < n; i++)
		{
			o[i] = i;
		}
		// Fisher-Yates: each position i swaps with a random j in 0..i, which gives every
		// permutation the same chance.
		for (int i = n - 1; i > 0; i--)
		{
			int j = random.nextInt(i + 1);
			int t = o[i];
			o[i] = o[j];
			o[j] = t;
		}
		int current = getCurrentIndex();
		if (current != -1)
		{
			// Moves the current row to the front by swapping; for example, o = [2, 0, 3, 1] with
			// current 3 becomes [3, 0, 2, 1].
			int at = stepOf(o, current);
			o[at] = o[0];
			o[0] = current;
		}
		// The finished array is published in one volatile write, so unsynchronized readers such as
		// sharesShuffleWith never see it half built.
		order = o;
	}

	/** The shuffled order when shuffling (made on first use), else null for row order. */
	private int[] playOrder()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			return null;
		}
		int[] o = order;
		if (o == null || o.length != items.length)
		{
			// shuffle is synchronized; advance and previous already hold the lock, which Java lets
			// the same thread take again.
			shuffle();
			o = order;
		}
		return o;
	}

	private static int stepOf(int[] o, int index)
	{
		for (int i = 0; i < o.length; i++)
		{
			if (o[i] == index)
			{
				return i;
			}
		}
		// advance and previous pass a valid row of a full permutation, so they never reach this
		// fallback of 0.
		return 0;
	}

	/**
	 * Moves to the next track in play order. MANUAL always moves and wraps at the end. COMPLETED
	 * honours repeatMode: ONE_TRACK stays, ALL_TRACKS wraps, OFF returns false at the end (the
	 * index is then unchanged). Without a current row it goes to the first track. False for an
	 * empty list.
	 */
	public synchronized boolean advance(AdvanceReason reason)
	{
		int n = items.length;
		if (n == 0)
		{
			return false;
		}
		int[] o = playOrder();
		int current = getCurrentIndex();
		if (current == -1)
		{
			currentTrack = (o != null) ? o[0] : 0;
			return true;
		}
		boolean completed = (reason == AdvanceReason.COMPLETED);
		// ONE_TRACK keeps the current row only for COMPLETED; a MANUAL skip still moves.
		if (completed && repeatMode == RepeatMode.ONE_TRACK)
		{
			return true;
		}
		// Example with shuffled order [3, 0, 2, 1] and current 2: stepOf gives 2, so step is 3 and
		// the new row is 1. Sequential with 4 rows and current 3: step 4 wraps to 0, unless the
		// reason is COMPLETED and repeatMode is OFF, which returns false.
		int step = ((o != null) ? stepOf(o, current) : current) + 1;
		if (step >= n)
		{
			if (completed && repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			step = 0;
		}
		currentTrack = (o != null) ? o[step] : step;
		return true;
	}

	/** Moves to the previous track in play order, wrapping at the start. False for an empty list. */
	public synchronized boolean previous()
	{
		int n = items.length;
		if (n == 0)
		{
			return false;
		}
		int[] o = playOrder();
		int current = getCurrentIndex();
		// With no current row, step starts at 0, so the next line wraps it to the last track of
		// the play order; with 4 rows in sequence that is row 3.
		int step = (current == -1) ? 0 : ((o != null) ? stepOf(o, current) : current);
		step = (step == 0) ? n - 1 : step - 1;
		currentTrack = (o != null) ? o[step] : step;
		return true;
	}

	private static String at(String[] array, int index)
	{
		// Missing entries of a shorter or null array read as null.
		return (array != null && index < array.length) ? array[index] : null;
	}

	/**
	 * Turns the four parallel resource arrays into items, one per entry (see AudioItem.Type for
	 * the type tokens; a missing title, description or type is read as empty). A folder entry is
	 * replaced by its files when expandFolders is set and left out otherwise. With an expander, a
	 * folder that cannot be listed fails the whole expansion and cancellation stops the loop;
	 * without one (Builder), such a folder is left out.
	 */
	private static List<AudioItem> toItems(Context context, String folder, String[] files, String[] titles,
			String[] descriptions, String[] types, boolean expandFolders, PlaylistExpander expander) throws IOException
	{
		List<AudioItem> list = new ArrayList<>();
		int count = (files != null) ? files.length : 0;
		// Cancellation is checked before each entry, so a cancel stops the loop with the items
		// gathered so far.
		for (int i = 0; i < count && (expander == null || !expander.isCancelled()); i++)
		{
			// Blank and null file entries are skipped, so item positions need not match resource
			// indexes.
			String file = (files[i] != null) ? files[i].trim() : "";
			if (file.length() == 0)
			{
				continue;
			}
			String title = at(titles, i);
			String description = at(descriptions, i);
			AudioItem.Type type = AudioItem.Type.fromToken(at(types, i), file);
			if (!type.isExpandable())
			{
				list.add(new AudioItem(file, (title != null) ? title : "", (description != null) ? description : "", type));
			}
			else if (expandFolders)
			{
				try
				{
					addFolder(list, context, folder, file, description);
				}
				catch (IOException e)
				{
					// With an expander, the failure propagates to expand, which marks it FAILED;
					// the Builder path only logs it and drops the folder.
					if (expander != null)
					{
						throw e;
					}
					Log.w(TAG, "cannot list " + file, e);
				}
			}
		}
		return list;
	}

	/**
	 * Adds one asset item per file of the asset folder folder/sub, sorted by name, with uri
	 * "sub/file" and a title made from the file name ("chime_1.wav" gives "chime 1"). Names
	 * without an extension are taken for sub-folders and skipped.
	 */
	private static void addFolder(List<AudioItem> list, Context context, String folder, String sub, String description) throws IOException
	{
		if (context == null)
		{
			throw new IOException("no context to list " + sub);
		}
		// Trailing slashes are stripped, so "sounds/" yields uris like "sounds/a.wav" rather than
		// "sounds//a.wav".
		while (sub.endsWith("/"))
		{
			sub = sub.substring(0, sub.length() - 1);
		}
		// The asset path includes the playlist folder but the item uri does not, matching folder
		// being the base of asset uris.
		String path = (folder != null && folder.length() > 0) ? folder + "/" + sub : sub;
		String[] names = context.getAssets().list(path);
		if (names == null)
		{
			return;
		}
		// Sorted so the rows are in name order and the same on every run.
		Arrays.sort(names);
		for (String fileName : names)
		{
			int dot = fileName.lastIndexOf('.');
			// dot > 0 also skips names that start with a dot, such as ".hidden".
			if (dot > 0)
			{
				// Only underscores change; "a_b.c.wav" gives the title "a b.c".
				String title = fileName.substring(0, dot).replace('_', ' ');
				list.add(new AudioItem(sub + "/" + fileName, title, (description != null) ? description : "", AudioItem.Type.ASSET));
			}
		}
	}

	/**
	 * Builds a playlist: with withTracks, a fixed one from the resource arrays; without, the
	 * empty seed a playlist manager expands. Registers the application context and the folder.
	 */
	public static class Builder
	{
		/** Asset folder of the playlist, becomes Playlist.folder. */
		public String path;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Becomes Playlist.id; its simple name becomes Playlist.name. */
		public String ownerClassName;

		private final Context context;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		public Builder(Context context)
		{
			this.context = context;
			// Registers only the context; build records the folder once the playlist exists.
			remember(context, null);
		}

		/** Takes the four parallel arrays; build() turns them into items. Returns this builder. */
		public Builder withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			files = resources.getStringArray(filesResId);
			titles = resources.getStringArray(titlesResId);
			descriptions = resources.getStringArray(descriptionsResId);
			types = resources.getStringArray(typesResId);
			return this;
		}

		public Playlist build()
		{
			List<AudioItem> items;
			try
			{
				// Without withTracks, files is null and count is 0, so the result is the empty
				// seed.
				items = toItems(context, path, files, titles, descriptions, types, expansionMode == ExpansionMode.AUTOMATIC, null);
			}
			catch (IOException e)
			{
				// not thrown without an expander
				items = new ArrayList<>();
			}
			// lastIndexOf gives -1 for a name without dots, so the whole name is kept.
			String name = (ownerClassName != null) ? ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1) : "";
			Playlist playlist = new Playlist(ownerClassName, name, path, items);
			playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
			// The starting modes are recorded as equal to the live ones.
			playlist.shuffle = playlist.shuffleMode;
			playlist.repeat = playlist.repeatMode;
			// Recording the folder here is what lets PlaylistExpander find it later by id.
			remember(context, playlist);
			return playlist;
		}
	}

	/**
	 * Reads (load, then getPlaylist) or writes (save) a playlist as JSON in the app's files folder.
	 * state goes PENDING -> RUNNING -> DONE or FAILED; CANCELLED is written from another thread
	 * and is never overwritten by the loader (a cancel landing between the loader's check and its
	 * write can be missed; the step then simply completes).
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in epoch ms (set by load and save). */
		public volatile long timestamp;

		private final Playlist playlist;
		private volatile JSONObject json;

		public PlaylistLoader()
		{
			this(null);
		}

		/** A loader that saves the given playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasError()
		{
			return state == LoaderState.FAILED;
		}

		private boolean enter(LoaderState next)
		{
			// CANCELLED is final: no later transition, DONE and FAILED included, replaces it.
			if (state == LoaderState.CANCELLED)
			{
				return false;
			}
			state = next;
			return true;
		}

		/**
		 * Reads the file and its saved time. Throws FileNotFoundException when there is no file
		 * and IOException when it cannot be read or is not JSON. Does nothing once cancelled.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (!enter(LoaderState.RUNNING))
			{
				return;
			}
			try (InputStream in = context.openFileInput(filename))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				// For a non-empty buffer, read returns at least one byte until end of stream, so
				// stopping at 0 or less ends at EOF.
				while ((n = in.read(buffer)) > 0)
				{
					bytes.write(buffer, 0, n);
				}
				// UTF-8 matches the encoding that save writes.
				JSONObject object = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				long saved = object.optLong("saved", 0L);
				// A missing or zero "saved" value falls back to the file's modification time.
				timestamp = (saved != 0L) ? saved : context.getFileStreamPath(filename).lastModified();
				// json is set before DONE, so a caller that sees DONE also sees the object.
				json = object;
				enter(LoaderState.DONE);
			}
			catch (JSONException e)
			{
				enter(LoaderState.FAILED);
				throw new IOException("corrupt playlist file " + filename, e);
			}
			catch (IOException e)
			{
				// A FileNotFoundException from openFileInput is an IOException and also ends up
				// here.
				enter(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist read by load; IOException when nothing was loaded or the content is invalid. */
		public Playlist getPlaylist(Context context) throws IOException
		{
			// json is read without checking state, so a loaded object can still be turned into a
			// playlist after a later cancel.
			JSONObject object = json;
			if (object == null)
			{
				throw new IOException("no playlist loaded");
			}
			try
			{
				Playlist loaded = fromJson(object);
				remember(context, loaded);
				return loaded;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				enter(LoaderState.FAILED);
				throw new IOException("corrupt playlist", e);
			}
		}

		/**
		 * Writes the constructor's playlist through a temporary file that then replaces the old
		 * one. A cancel before the replacement keeps the old file and throws InterruptedIOException.
		 */
		public void save(Context context, String filename) throws IOException
		{
			if (playlist == null)
			{
				throw new IOException("no playlist to save");
			}
			if (!enter(LoaderState.RUNNING))
			{
				throw new InterruptedIOException("save cancelled");
			}
			String temp = filename + ".tmp";
			// The same instant is written into the file as "saved" and kept in timestamp, so load
			// later reports the same value.
			long now = System.currentTimeMillis();
			try
			{
				byte[] data = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
				try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE))
				{
					out.write(data);
				}
				// Checked after the temporary file is written and before it replaces the old one,
				// so a cancel leaves the old file intact; the catch below removes the temporary
				// file.
				if (isCancelled())
				{
					throw new InterruptedIOException("save cancelled");
				}
				// renameTo moves the temporary file onto filename in the app's files folder.
				if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename)))
				{
					throw new IOException("cannot replace " + filename);
				}
				timestamp = now;
				enter(LoaderState.DONE);
			}
			catch (JSONException e)
			{
				// toJson fails before the temporary file is opened, so there is nothing to delete
				// here.
				enter(LoaderState.FAILED);
				throw new IOException("cannot write playlist " + filename, e);
			}
			catch (IOException e)
			{
				// enter does not overwrite CANCELLED, so a cancelled save stays CANCELLED while
				// its InterruptedIOException is rethrown.
				enter(LoaderState.FAILED);
				context.deleteFile(temp);
				throw e;
			}
		}

		private static JSONObject toJson(Playlist p, long saved) throws JSONException
		{
			JSONObject o = new JSONObject();
			o.put("version", 1);
			o.put("saved", saved);
			o.put("id", p.id);
			o.put("name", p.name);
			o.put("folder", p.folder);
			o.put("shuffleMode", nameOf(p.shuffleMode));
			o.put("repeatMode", nameOf(p.repeatMode));
			o.put("shuffle", nameOf(p.shuffle));
			o.put("repeat", nameOf(p.repeat));
			// getCurrentIndex writes -1 when there is no current row; fromJson passes the value
			// back through setCurrentIndex.
			o.put("currentTrack", p.getCurrentIndex());
			o.put("position", p.position);
			// org.json's put with a null value removes the key, so null metadata is simply absent
			// from the file.
			o.put("artist", p.artist);
			o.put("artwork", p.artwork);
			o.put("album", p.album);
			o.put("genre", p.genre);
			JSONArray array = new JSONArray();
			for (AudioItem item : p.items)
			{
				JSONObject itemJson = new JSONObject();
				itemJson.put("uri", item.uri);
				itemJson.put("type", item.type.token);
				itemJson.put("title", item.title);
				itemJson.put("description", item.description);
				itemJson.put("artist", item.artist);
				itemJson.put("album", item.album);
				itemJson.put("year", item.year);
				array.put(itemJson);
			}
			o.put("items", array);
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException
		{
			// A file without an items array throws JSONException, which getPlaylist reports as
			// corrupt.
			JSONArray array = o.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject itemJson = array.getJSONObject(i);
				String uri = text(itemJson, "uri");
				AudioItem item = new AudioItem(uri, text(itemJson, "title"), text(itemJson, "description"), AudioItem.Type.fromToken(text(itemJson, "type"), uri));
				item.artist = text(itemJson, "artist");
				item.album = text(itemJson, "album");
				item.year = text(itemJson, "year");
				items.add(item);
			}
			Playlist p = new Playlist(text(o, "id"), text(o, "name"), text(o, "folder"), items);
			p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
			// Files without the starting modes take the live ones.
			p.shuffle = ShuffleMode.valueOf(o.optString("shuffle", p.shuffleMode.name()));
			p.repeat = RepeatMode.valueOf(o.optString("repeat", p.repeatMode.name()));
			// setCurrentIndex ignores an out-of-range saved index, leaving the constructor's 0 or
			// -1.
			p.setCurrentIndex(o.optInt("currentTrack", p.currentTrack));
			p.position = o.optInt("position", 0);
			p.artist = text(o, "artist");
			p.artwork = text(o, "artwork");
			p.album = text(o, "album");
			p.genre = text(o, "genre");
			return p;
		}

		private static String nameOf(Enum<?> value)
		{
			return (value != null) ? value.name() : null;
		}

		/** The string at key, or null when it is missing (null values are not written). */
		private static String text(JSONObject o, String key) throws JSONException
		{
			// isNull is true both for a missing key and for a JSON null.
			return o.isNull(key) ? null : o.getString(key);
		}
	}

	/**
	 * Builds the full playlist for a seed (id, name) from the four resource arrays on a manager's
	 * worker thread, expanding folder entries; the other entries are converted one to one. The
	 * result carries the seed's id, name and folder (recorded when the seed was built) and the
	 * fields set on the expander. cancel() may come from another thread.
	 */
	public static class PlaylistExpander
	{
		/** Carried over into the result: current row (if valid), modes (if set) and position. */
		public volatile int currentTrack = -1;
		public volatile RepeatMode repeat;
		public volatile ShuffleMode shuffle;
		public volatile int position;
		/** Playlist-level metadata carried over into the result. */
		public volatile String artist;
		public volatile String artwork;
		public volatile String album;
		public volatile String genre;

		private final String id;
		private final String name;
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile Playlist playlist;

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/**
		 * Overwrites any state, DONE included, so getPlaylist returns null after a cancel even
		 * when the expansion had finished.
		 */
		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		/** Runs the expansion; returns this expander, whose getPlaylist gives the result. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (isCancelled())
			{
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			// The folder comes from the registry filled when the seed was built or loaded; an
			// unknown id expands without a folder.
			String folder = folderOf(id);
			try
			{
				// appContext is null when no Builder or loader has run, and any folder entry then
				// throws, failing the expansion.
				List<AudioItem> items = toItems(appContext, folder, files, titles, descriptions, types, true, this);
				Playlist p = new Playlist(id, name, folder, items);
				if (shuffle != null)
				{
					p.shuffleMode = shuffle;
					p.shuffle = shuffle;
				}
				if (repeat != null)
				{
					p.repeatMode = repeat;
					p.repeat = repeat;
				}
				// The default -1 is not a valid index, so the new playlist keeps its first row
				// unless a row was set.
				if (p.isValidIndex(currentTrack))
				{
					p.currentTrack = currentTrack;
				}
				p.position = position;
				p.artist = artist;
				p.artwork = artwork;
				p.album = album;
				p.genre = genre;
				// Records the result's folder under its id for any later expansion of the same id.
				remember(null, p);
				playlist = p;
				// A cancel that arrived during the work keeps CANCELLED, so getPlaylist returns
				// null.
				if (!isCancelled())
				{
					state = PlaylistLoader.LoaderState.DONE;
				}
			}
			catch (IOException e)
			{
				Log.w(TAG, "cannot expand " + id, e);
				if (!isCancelled())
				{
					state = PlaylistLoader.LoaderState.FAILED;
				}
			}
			return this;
		}

		/** The expanded playlist; null when the expansion failed, was cancelled or has not run. */
		public Playlist getPlaylist()
		{
			return (state == PlaylistLoader.LoaderState.DONE) ? playlist : null;
		}
	}
}
