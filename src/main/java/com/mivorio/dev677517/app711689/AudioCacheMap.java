/*
 * Tracks cached audio per URI, in insertion order so that the oldest entry comes first for
 * eviction. Setters create entries on demand through obtain, which may evict others through trim;
 * trim only queues the evicted files, and each mutator ends with finish, which reports a status
 * change and deletes those files after the lock is released. write and read move the whole map
 * through toJson and fromJson, and the static FILE_LOCK keeps their file access from overlapping.
 */
package com.mivorio.dev677517.app711689;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries keyed by URI, safe to use from several threads: the entries are guarded by the
 * map's lock, and listeners are called after it is released.
 *
 * The cache directory is one static path for all maps, set by AudioCacheService.onCreate
 * (setDefaultDirectory), since the constructor has no Context. Entry file names are relative to it.
 *
 * The limit counts entries. When a new entry or a merge makes the map exceed it, the oldest
 * entries that are not pinned and not queued, downloading, downloaded, playing, streaming or
 * paused are dropped; a file such an entry still has is deleted and reported to deleteListener.
 * A limit of zero or less keeps nothing (EMPTY_MAP).
 *
 * Stored form (write/read, shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater): a
 * UTF-8 JSON file in the app's files folder,
 * {"version":1,"items":[{"uri":"..","state":"DOWNLOADED","pinned":true,"file":"a-1b2c3d4e.mp3",
 * "progress":0,"position":0}, ..]} in insertion order.
 */
public class AudioCacheMap {

    /**
     * Called once per evicted file after a delete attempt, on the thread that made the change,
     * with the entry's URI, the absolute path and whether File.delete succeeded.
     */
    public interface CacheDeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    /** A sentinel that holds nothing: its setters do not create entries. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Empty until setDefaultDirectory runs; while it is empty, pathIn returns "", so no cache file
     * is checked for existence or queued for deletion.
     */
    private static volatile String directory = "";
    /**
     * Static, so reads and writes of cache files through any map in the process never overlap,
     * including those made by the loader, saver and updater.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * finish reads this once into a local, so a concurrent reassignment cannot make the null check
     * and the call see different listeners.
     */
    volatile CacheSession.StatusListener statusListener;
    volatile CacheDeleteListener deleteListener;

    /**
     * Fixed at construction; zero or less makes obtain return null and mergeFrom ignore its input.
     */
    private final int maxItems;
    /**
     * Insertion-ordered, and re-putting an existing key keeps its place, which is what makes
     * trim's walk oldest-first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    // uri and path pairs of evicted entries whose files are still to be deleted
    private final List<String[]> evicted = new ArrayList<>();

    public AudioCacheMap(int maxItems, CacheDeleteListener deleteListener) {
        this.maxItems = maxItems;
        // May be null; finish then still deletes evicted files, only without reporting them.
        this.deleteListener = deleteListener;
    }

    static void setDefaultDirectory(String path) {
        // A null path is stored as "", so pathIn never sees null.
        directory = path != null ? path : "";
    }

    /**
     * The absolute path of fileName in the cache directory, or "" when either is empty.
     */
    static String pathIn(String fileName) {
        // Read once into a local, so a concurrent setDefaultDirectory cannot change it between the
        // check and the File construction.
        String dir = directory;
        if (fileName == null || fileName.length() <= 0 || dir.length() <= 0) {
            return "";
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * Answers from the pinned flag, not from the state; AudioCacheUpdater sets both together.
     */
    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = find(uri);
        return item != null && item.pinned;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = find(uri);
        // The name is relative to the cache directory; getPath turns it into an absolute path.
        return item != null ? item.filePath : "";
    }

    /**
     * Needs no lock of its own: getFileName takes the map's lock, and pathIn reads only the static
     * directory.
     */
    public String getPath(String uri) {
        return pathIn(getFileName(uri));
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        // A progress of -1 leaves the stored progress untouched.
        setProgressAndStatus(uri, -1, status);
    }

    /**
     * A negative progress leaves the progress unchanged. statusListener hears of the change only
     * when the status differs from the old one.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        boolean changed = false;
        synchronized (this) {
            // obtain creates the entry when it is absent, which can evict others; a null status
            // still creates the entry but changes nothing in it.
            CacheItem item = obtain(uri);
            if (item != null && status != null) {
                if (progress >= 0) {
                    item.progress = progress;
                }
                // Example: READY then DOWNLOADED notifies, while a second DOWNLOADED does not, so
                // repeated updates with the same status stay silent.
                changed = item.state != status;
                item.state = status;
            }
        }
        // finish always runs, even with nothing to report, to delete the files of entries that
        // obtain may have evicted.
        finish(uri, changed ? status : null);
    }

    public void setProgress(String uri, int progress) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item != null) {
                // Unlike setProgressAndStatus, any value is stored here, including a negative one,
                // and no status is reported.
                item.progress = progress;
            }
        }
        finish(null, null);
    }

    /**
     * Sets the pinned flag. A change is reported to statusListener with the entry's status, so it
     * counts as a change that needs saving.
     */
    public void setCached(String uri, boolean keepFile) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item != null && item.pinned != keepFile) {
                item.pinned = keepFile;
                changed = item.state;
            }
        }
        finish(uri, changed);
    }

    public void setFileName(String uri, String fileName) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item != null) {
                // A null name is stored as "", so filePath is never null, which the length checks
                // in mergeFrom rely on.
                item.filePath = fileName != null ? fileName : "";
            }
        }
        finish(null, null);
    }

    /**
     * Stores the resume position. A zero position does not create an entry, since zero is what
     * an absent entry reads as.
     */
    public void setPosition(String uri, int position) {
        synchronized (this) {
            CacheItem item = position != 0 ? obtain(uri) : find(uri);
            if (item != null) {
                // An existing entry does take zero, which clears its saved position.
                item.position = position;
            }
        }
        finish(null, null);
    }

    /**
     * A file name not used by any entry nor present in the cache directory: the last segment of
     * the URI's path, reduced to letters, digits, '_' and '-', with a random suffix and the
     * URI's extension. "http://h/a/My Song.mp3?x=1" gives e.g. "My_Song-1b2c3d4e.mp3".
     */
    public synchronized String createFileName(String uri) {
        String name = uri != null ? uri : "";
        // Query and fragment are cut first, so they end up neither in the name nor in the
        // extension.
        int cut = name.indexOf('?');
        if (cut >= 0) { name = name.substring(0, cut); }
        cut = name.indexOf('#');
        if (cut >= 0) { name = name.substring(0, cut); }
        name = AudioCacheService.fileNameOf(name);
        String extension = "";
        int dot = name.lastIndexOf('.');
        // An extension is kept only when the dot is not the first character and the suffix, dot
        // included, has at most 6 characters: ".mp3" qualifies, while "radio.playlist" keeps no
        // extension and becomes "radio_playlist".
        if (dot > 0 && name.length() - dot <= 6) {
            extension = name.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
            name = name.substring(0, dot);
        }
        name = name.replaceAll("[^A-Za-z0-9_-]", "_");
        // Capped at 40 characters, before the 9-character "-xxxxxxxx" suffix and the extension are
        // added.
        if (name.length() > 40) { name = name.substring(0, 40); }
        if (name.length() <= 0) { name = "audio"; }
        String candidate;
        // Draws new random hex suffixes until the name matches neither an entry nor an existing
        // file; isNameInUse needs the lock, which this synchronized method holds.
        do {
            candidate = name + "-" + UUID.randomUUID().toString().substring(0, 8) + extension;
        } while (isNameInUse(candidate));
        return candidate;
    }

    /**
     * Copies other's entries into this map. On a shared URI other's entry wins, except that an
     * entry without a file keeps this map's file name and pinned flag.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // other is copied under its own lock and the copies are applied under this map's lock; the
        // two locks are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            if (maxItems > 0) {
                for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                    CacheItem copy = entry.getValue();
                    CacheItem old = items.get(entry.getKey());
                    // Example: if this map holds "a.mp3", pinned, and other's entry for the same
                    // URI has no file, the result takes other's state, progress and position but
                    // keeps "a.mp3" and the pin.
                    if (old != null && copy.filePath.length() <= 0 && old.filePath.length() > 0) {
                        copy.filePath = old.filePath;
                        copy.pinned = old.pinned;
                    }
                    // An existing key keeps its place in the order; URIs new to this map go to the
                    // end.
                    items.put(entry.getKey(), copy);
                }
                // No URI is spared here, so merged entries that are idle and unpinned can be
                // evicted themselves.
                trim(null);
            }
        }
        // Merges never report a status change; finish only deletes evicted files.
        finish(null, null);
    }

    /**
     * Writes the map to filename in the app's files folder through a temporary file, so a failed
     * write leaves the old file whole.
     */
    void write(Context context, String filename) throws IOException {
        // The JSON is built under the map's lock first, so FILE_LOCK is not held while entries are
        // serialized.
        String json;
        try {
            json = toJson();
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        synchronized (FILE_LOCK) {
            String temp = filename + ".tmp";
            FileOutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE);
            try {
                out.write(json.getBytes("UTF-8"));
            } finally {
                // Closing in finally releases the stream even when the write throws; the rename is
                // then never reached.
                out.close();
            }
            // getFileStreamPath resolves both names in the folder that openFileOutput wrote to. If
            // the rename fails, the .tmp file stays behind until the next write truncates it.
            if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to replace " + filename);
            }
        }
    }

    /**
     * Reads filename from the app's files folder into a new map with the default limit and no
     * listeners. Throws FileNotFoundException when there is no such file, and IOException when it
     * cannot be read or parsed.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The lock covers only the raw read, so parsing a large file does not hold up writers.
        synchronized (FILE_LOCK) {
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        }
        try {
            // Decoded as UTF-8 to match what write encodes.
            return fromJson(bytes.toString("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(filename + ": " + e.getMessage());
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // The array keeps the map's order, so a map read back evicts in the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("state", item.state.name());
            object.put("pinned", item.pinned);
            object.put("file", item.filePath);
            object.put("progress", item.progress);
            object.put("position", item.position);
            array.put(object);
        }
        return new JSONObject().put("version", 1).put("items", array).toString();
    }

    /**
     * An unknown state name reads as NONE.
     */
    static AudioCacheMap fromJson(String json) throws JSONException {
        // The loaded map takes the current default limit but is not trimmed here, so a file with
        // more entries than the limit loads in full until an obtain or a merge trims it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            try {
                // optString gives "NONE" for a missing key; valueOf throws
                // IllegalArgumentException for a name the enum lacks, which the catch maps to
                // NONE.
                item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.pinned = object.optBoolean("pinned", false);
            item.filePath = object.optString("file", "");
            item.progress = object.optInt("progress", 0);
            item.position = object.optInt("position", 0);
            // getString throws JSONException for an item without "uri", which fails the whole
            // read; a repeated URI keeps its first position but takes the later values.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    private CacheItem find(String uri) {
        // Looks up without creating an entry; callers hold the lock.
        return uri != null ? items.get(uri) : null;
    }

    /**
     * The entry for uri, created when absent; null for an empty URI or a map that keeps nothing.
     * Call with the lock held.
     */
    private CacheItem obtain(String uri) {
        if (uri == null || uri.length() <= 0 || maxItems <= 0) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // The entry just added is spared, so a new entry is never its own eviction victim.
            trim(uri);
        }
        return item;
    }

    /**
     * Drops the oldest evictable entries, except keepUri's, while over the limit. Call with the
     * lock held.
     */
    private void trim(String keepUri) {
        // Walks from the oldest entry and stops once the size is within the limit or every entry
        // has been seen; if every remaining entry is pinned or busy, the map stays over the limit.
        // Example: with a limit of 2 and entries A (idle), B (pinned) and C (new), A is removed
        // and the walk stops at size 2.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxItems && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            if (!item.pinned && isIdle(item.state) && !entry.getKey().equals(keepUri)) {
                it.remove();
                String path = pathIn(item.filePath);
                // The removed entry is already gone from items, so the file is queued only when no
                // remaining entry names the same file; an entry without a file queues nothing.
                if (path.length() > 0 && !isUsedByEntry(item.filePath)) {
                    // Deletion waits for finish, so file I/O and listener calls happen outside the
                    // lock.
                    evicted.add(new String[] {entry.getKey(), path});
                }
            }
        }
    }

    private static boolean isIdle(CacheItem.CacheState state) {
        // Only these states allow eviction; any other state, DOWNLOADED among them, keeps the
        // entry.
        return state == CacheItem.CacheState.NONE || state == CacheItem.CacheState.READY
                || state == CacheItem.CacheState.CANCELLED || state == CacheItem.CacheState.ERROR
                || state == CacheItem.CacheState.STOPPED;
    }

    // True when an entry uses the name or the cache directory holds such a file. Lock held.
    private boolean isNameInUse(String fileName) {
        String path = pathIn(fileName);
        return isUsedByEntry(fileName) || (path.length() > 0 && new File(path).exists());
    }

    private boolean isUsedByEntry(String fileName) {
        // A linear scan over all entries; called with the lock held.
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after a change, outside the lock: reports a status change, then deletes the files of
     * evicted entries.
     */
    private void finish(String uri, CacheItem.CacheState changedTo) {
        // The listener runs while no lock is held, so it may block or call back into the map
        // without stalling other threads that use it.
        CacheSession.StatusListener listener = statusListener;
        if (uri != null && changedTo != null && listener != null) {
            listener.onStatusChanged(uri, changedTo);
        }
        List<String[]> toDelete;
        synchronized (this) {
            // Entries are queued here only through trim, called from obtain and mergeFrom.
            if (evicted.isEmpty()) {
                return;
            }
            // Taking and clearing the list under the lock means concurrent finish calls never try
            // to delete the same file twice.
            toDelete = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (String[] entry : toDelete) {
            File file = new File(entry[1]);
            // A file that is already gone is skipped, and the listener hears only of actual delete
            // attempts.
            if (file.exists()) {
                boolean deleted = file.delete();
                CacheDeleteListener onDelete = deleteListener;
                if (onDelete != null) {
                    onDelete.onDeleteResult(entry[0], entry[1], deleted);
                }
            }
        }
    }
}
