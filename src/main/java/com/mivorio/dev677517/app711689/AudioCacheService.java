/*
 * Keeps a download cache of audio tracks as an Android service: one current AudioCacheMap tied to
 * a cache file name, plus a static name-to-map registry that other code reads through cacheFor and
 * cachedFile. Callers use the CacheSession methods or send start intents, and the service hands
 * the real work to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater by
 * intent. It learns their outcomes from local broadcasts caught by its four inner receivers,
 * updates the current map, and re-announces most outcomes as AudioCache broadcasts. Map changes
 * move lastChangeTime past lastSaveTime, which makes the map dirty and due for a save when the
 * last download ends, on destroy, or on request. activeCount keeps the service in the foreground
 * while downloads are in flight.
 */
package com.mivorio.dev677517.app711689;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSession {
    /**
     * The size argument given to every AudioCacheMap this class constructs: the field map, the
     * interim map in switchCurrent, and the fallback map in onCreate.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Name of the cache file the current map belongs to. An empty value means no file has been
     * chosen yet, and useCacheFile then merges entries added so far into the first file's map.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save was started last. It is null until onCreate sets it to "", and
     * the saver receiver resets it to "" on any outcome, so equals checks against it never see a
     * stale name.
     */
    private String savingFile;
    /**
     * Name of the file being loaded, used by startLoader to drop repeat requests. The loader
     * receiver clears it on LOADED for the current file, on CANCELLED, and on FILE_NOT_FOUND or
     * ERROR outside merges.
     */
    private String loadingFile;
    /**
     * A file whose load waits for a save to finish. The saver receiver starts its loader after any
     * save outcome, and startLoader clears it once that load has begun.
     */
    private String pendingFile = "";

    /**
     * isDirty compares these. lastSaveTime is set only when the saver confirms SAVED, to the time
     * that save started, and lastChangeTime on status changes and loads.
     */
    private long lastSaveTime;
    /**
     * Moved forward by cacheStatusListener, by a normal load and by a merge. Both times start at
     * 0, so a service that has seen no change is not dirty.
     */
    private long lastChangeTime;
    /**
     * Taken just before the saver is started and copied into lastSaveTime on SAVED. A change made
     * while the save runs is therefore still newer than lastSaveTime and keeps the map dirty.
     */
    private long saveStartTime;

    // number of downloads holding the service in the foreground
    private int activeCount;
    /**
     * URIs that have a download request or downloader activity tracked here. The field is null
     * rather than empty when nothing is tracked, and addDownloading recreates it on demand.
     */
    private Set<String> downloading;

    /**
     * Set in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcast;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns delete results reported by an AudioCacheMap into a DELETED broadcast, or into an ERROR
     * broadcast that names the path. It is handed to each map this service creates or adopts.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Replaced in onCreate only when it is null or AudioCacheMap.EMPTY_MAP. After onDestroy it is
     * null, and the CacheSession getters fall back to empty results.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Static, so it outlives any single service instance and can be read through cacheFor without
     * a binding. It is created lazily as a ConcurrentHashMap in registerCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns the text after the last '/' or, only when there is no '/', after the last '\'. For
     * example "a/b/c.mp3" gives "c.mp3", "x\y.mp3" gives "y.mp3", a name with no separator comes
     * back unchanged, and null gives "".
     */
    static String fileNameOf(String path) {
        if (path == null) return "";
        int idx = path.lastIndexOf('/');
        if (idx < 0) { idx = path.lastIndexOf('\\'); }
        if (idx >= 0) { path = path.substring(idx + 1); }
        return path;
    }

    /**
     * Installed on every map that becomes current. Each status change marks the map dirty by
     * moving lastChangeTime, re-broadcasts the change, and forwards it to statusListener when that
     * is set.
     */
    private CacheSession.StatusListener cacheStatusListener = new CacheSession.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    private CacheSession.StatusListener statusListener;

    /**
     * The status travels as the enum constant's name, so receivers must turn the string back into
     * a CacheState with valueOf.
     */
    void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent statusChange = new Intent();
        statusChange.setAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.STATUS_CHANGE");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        statusChange.putExtra("com.mivorio.dev677517.app711689.extra.STATUS", status.name());
        statusChange.putExtra("com.mivorio.dev677517.app711689.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(statusChange);
    }

    /**
     * These getters forward to the current map and return false or "" once onDestroy has nulled
     * it, so callers bound to a dying service get empty answers instead of an exception.
     */
    @Override
    public boolean hasItem(String fromUri) {
        return cache != null && cache.hasItem(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return cache != null && cache.isDownloaded(fromUri);
    }

    @Override
    public String getPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Shares its action with broadcastGenericError. Receivers can tell the two apart by whether
     * ERROR_MESSAGE is present and whether FILE is non-empty.
     */
    void broadcastError(String fromUri, String errorMessage) {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev677517.app711689.extra.ERROR_MESSAGE", errorMessage);
        error.putExtra("com.mivorio.dev677517.app711689.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(error);
    }

    /**
     * Sent for saver, loader and downloader failures that have no message. FILE is "" and there is
     * no ERROR_MESSAGE extra.
     */
    void broadcastGenericError() {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev677517.app711689.extra.FILE", "");
        localBroadcast.sendBroadcast(error);
    }

    /**
     * Used for cancelled loads and saves, so FILENAME carries a cache file name rather than a
     * track URI.
     */
    void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.mivorio.dev677517.app711689.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(cancelled);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.mivorio.dev677517.app711689.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(downloaded);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent deleted = new Intent();
        deleted.setAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", fromUri);
        deleted.putExtra("com.mivorio.dev677517.app711689.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(deleted);
    }

    void broadcastLoaded(String filename) {
        Intent loaded = new Intent();
        loaded.setAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.mivorio.dev677517.app711689.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(loaded);
    }

    /**
     * Sent by download when the track is already on disk and overwrite is false. The path tells
     * listeners where to play it from, and no download is started.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyInCache = new Intent();
        alreadyInCache.setAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCache.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", fromUri);
        alreadyInCache.putExtra("com.mivorio.dev677517.app711689.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(alreadyInCache);
    }

    private NotificationCompat.Builder builder;
    private android.app.NotificationManager notificationManager;

    /**
     * ArraySet keeps each URI once, so adding a URI twice still needs only one removeDownloading.
     */
    void addDownloading(String fromUri) {
        if (downloading == null) {
            downloading = new ArraySet<>();
        }
        downloading.add(fromUri);
    }

    /**
     * A null URI or an empty set both give false, which makes download treat the URI as new.
     */
    boolean isDownloading(String fromUri) {
        return downloading != null && fromUri != null && downloading.contains(fromUri);
    }

    /**
     * The set is dropped when it empties, so the null check in isDownloading covers the empty
     * case.
     */
    void removeDownloading(String fromUri) {
        if (downloading != null) {
            downloading.remove(fromUri);
            if (downloading.isEmpty()) {
                downloading = null;
            }
        }
    }

    /**
     * Every call adds one holder and must be paired with one onDownloadFinished. Because
     * startForeground reuses the same notification id, a second download replaces the notification
     * instead of adding another.
     */
    private void showForeground(Notification notification) {
        activeCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The last holder saves a dirty map and removes the notification. For example, two downloads
     * give activeCount 2; the first result leaves 1 and stays in the foreground, and the second
     * reaches 0. The clamp keeps an extra call from leaving a negative count for the next
     * showForeground.
     */
    private void onDownloadFinished() {
        activeCount -= 1;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Built once and reused, so text or progress set by one caller stays on the builder until the
     * next caller overwrites it. The channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (builder == null) {
            builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        }
        return builder;
    }

    // Hands a download that belongs to another cache file over to AudioCacheUpdater.
    private void requestUpdate(String filename, String fromUri, String toPath, Intent sourceIntent) {
        // All three values must be non-empty; otherwise nothing is sent and the other cache file
        // is not updated.
        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty()) {

            Intent serviceIntent = new Intent("com.mivorio.dev677517.app711689.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                // The downloader's extras are copied first so AUTOPLAY and AUTOPLAY_INTENT reach
                // the updater. The three puts that follow then override any same-named keys.
                serviceIntent.putExtras(sourceIntent.getExtras());
            }
            serviceIntent.putExtra("com.mivorio.dev677517.app711689.extra.AUDIO_CACHE_FILENAME", filename);
            serviceIntent.putExtra("com.mivorio.dev677517.app711689.extra.KEY", fromUri);
            serviceIntent.putExtra("com.mivorio.dev677517.app711689.extra.PATH", toPath);
            // A service started this way on Android 8 and later has to call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, serviceIntent);

        }

    }

    /**
     * An empty name is ignored. A null map removes the name, because ConcurrentHashMap does not
     * accept null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) { return; }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }

    }

    /**
     * The cache file every screen shares (useCacheFile); the player, the rows and the ringtone
     * copy look up downloaded tracks in its map.
     */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /**
     * The downloaded file of fromUri in the shared cache map, or null when the map is not loaded,
     * the track is not downloaded or its file is gone.
     */
    static File cachedFile(String fromUri) {
        // Example: a URI marked downloaded whose file was deleted outside the app gives null,
        // because isFile fails. When the shared map has not been registered yet, null comes back
        // without touching the disk.
        AudioCacheMap map = cacheFor(SHARED_CACHE_FILE);
        File file = (map != null && map.isDownloaded(fromUri)) ? new File(map.getPath(fromUri)) : null;
        return (file != null && file.isFile()) ? file : null;
    }

    /**
     * Returns null for an empty name, before anything is registered, or for an unregistered name.
     * Callers therefore need no null checks on the registry.
     */
    public static AudioCacheMap cacheFor(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * The flag is written as "notfound_" plus the name in the "AudioCacheService" preferences.
     * isMarkedNotFound reads the same key, and requestMerge uses it to skip files known to be
     * gone. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }

    }

    /**
     * A second request for a name already held in savingFile is dropped while that save runs. The
     * intent carries only the name, so the map is registered under it before the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {

        if (filename == null || filename.length() <= 0 ||
                cacheMap == null || filename.equals(savingFile)) {
            return;
        }

        Intent saver = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cacheMap);
        saver.putExtra("com.mivorio.dev677517.app711689.extra.FILENAME", filename);
        savingFile = filename;
        // Taken before the saver starts. On SAVED it becomes lastSaveTime: a save started at 1000
        // with a change at 1500 leaves lastSaveTime 1000 < 1500, so the map stays dirty.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Registers the current map under its own name before saving it, so the outgoing map can still
     * be found by name after useCacheFile switches away from it.
     */
    private void saveCurrent() {
        registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * Always saves the current map. With SAVE_CACHE naming another file, the current map's
     * contents are written under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * True only after a change that is newer than the start of the last confirmed save.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A repeat request for the name already in loadingFile is dropped. The load uses startService,
     * not a foreground start, and its result arrives at AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {

        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
            return;
        }

        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.mivorio.dev677517.app711689.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loader);

        // A pending load that this call has just started is cleared, so the saver receiver does
        // not start it a second time.
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * With no map registered under the name, a fresh map becomes current, holding the outgoing
     * map's entries if mergeIfNeeded, and a loader is started. When LOADED arrives for the
     * still-current file, this runs again and adopts whatever map is then registered under the
     * name. If that is a different object, the interim map is merged into it. With mergeIfNeeded
     * false, the outgoing map is simply replaced.
     */
    private void switchCurrent(String filename, boolean mergeIfNeeded) {
        // Returns a map only if a loader, a save or an earlier switch registered one under this
        // name.
        AudioCacheMap registered = cacheFor(filename);
        if (registered == null) {
            AudioCacheMap interim = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (mergeIfNeeded) {
                interim.mergeFrom(cache);
            }
            cache = interim;
            // Without this listener, changes to the new map would not move lastChangeTime and
            // would never be saved.
            cache.statusListener = cacheStatusListener;
            // The interim map is registered right away, so the LOADED pass of switchCurrent merges
            // it into the map the loader registers, provided that map is a different object.
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            // An adopted map may have been built elsewhere, so its listeners are pointed at this
            // service before it becomes current.
            registered.deleteListener = deleteListener;
            registered.statusListener = cacheStatusListener;
            if (mergeIfNeeded && cache != null && registered != cache) {
                registered.mergeFrom(cache);
            }
            cache = registered;
        }
        // Set on both branches. The loader receiver applies a LOADED result only while its file
        // name still equals currentFile.
        currentFile = filename;
    }

    /**
     * Returns false for an empty name without touching preferences.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) { return false; }
        boolean notFound = false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notFound;

    }

    /**
     * Runs on LOADED with MERGE_AND_DELETE. It needs the loaded file's map to be registered under
     * its name, and returns false for an empty name, the current file, or no such map. On true the
     * caller moves lastChangeTime, so the merged result counts as a change to save.
     */
    private boolean mergeAndDelete(String filename) {

        if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
            return false;
        }

        AudioCacheMap registered = cacheFor(filename);
        if (registered == null) {
            return false;
        }

        if (registered != null) {
            // The loaded map takes the current map's entries and becomes current, and is then
            // registered under currentFile so later saves write it under the current name.
            registered.deleteListener = deleteListener;
            registered.statusListener = cacheStatusListener;
            if (registered != cache && cache != null) {
                registered.mergeFrom(cache);
            }
            cache = registered;
            registerCache(currentFile, cache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // merged file is removed in the background.
        final File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    // the result of deleting the merged file is not used
                }
            });
            task.execute(path);
        }
        // After this, requestMerge skips the name and cacheFor no longer returns its map.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Asks the loader to read mergeFile with MERGE_AND_DELETE. The merge itself happens when
     * AudioCacheLoaderReceiver gets LOADED. This does not set loadingFile, so startLoader's
     * duplicate guard does not apply. Empty names, names flagged not found and the current file
     * are skipped.
     */
    @Override
    public void requestMerge(String mergeFile) {
        // Merges of the current file are refused because that map is already in use, and names
        // flagged not found are refused because their file is gone.
        if (mergeFile.length() <= 0 || isMarkedNotFound(this, mergeFile) ||
                mergeFile.equals(currentFile)) { return; }

        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.mivorio.dev677517.app711689.extra.FILENAME", mergeFile);
        loader.putExtra("com.mivorio.dev677517.app711689.extra.MERGE_AND_DELETE", true);
        startService(loader);

    }

    /**
     * The first file chosen absorbs what the current map holds. After that, each switch saves the
     * outgoing map under its own name and starts the next file from its registered map or a fresh
     * one with a load. Choosing the current file again does nothing.
     */
    @Override
    public void useCacheFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            // Entries added before any file was chosen, such as downloads started right after
            // creation, are carried into the first file's map rather than dropped.
            if (currentFile == null || currentFile.length() <= 0) {
                switchCurrent(filename, true);
                return;
            }
            // With a previous file, the outgoing map is saved under its own name and the switch
            // does not merge, so entries never leak between files.
            saveCurrent();
        }
        // Also reached when cache is null after onDestroy; switchCurrent then builds or adopts a
        // map.
        switchCurrent(filename, false);
    }

    /**
     * These setters act on whichever map is current when called, so a write made after
     * useCacheFile lands in the new file's map.
     */
    @Override
    public void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public void setCached(String fromUri, boolean keepFile) {
        if (cache != null) {
            cache.setCached(fromUri, keepFile);
        }
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() rather than null when there is no map, so callers need no null
        // check.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Stores the resume position (ms) on the entry for uri; 0 resets it.
     */
    public void setPosition(String uri, int position) {
        if (cache != null) {
            cache.setPosition(uri, position);
        }
    }

    /**
     * The absolute path of a cache file name (a CacheItem.filePath), or "" for an empty name.
     */
    public String getCachedFilePath(String fileName) {
        return AudioCacheMap.pathIn(fileName);
    }

    @Override
    public boolean startDownload(String fromUri) {
        // A plain request: no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    @Override
    public void cancelDownload(String fromUri) {
        // Only an entry that is QUEUED or DOWNLOADING gets a cancel request. The downloader's
        // CANCELLED broadcast then resets the status and releases the foreground holder.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cache.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev677517.app711689.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev677517.app711689.extra.TIMESTAMP", System.currentTimeMillis());
            // Tags the cancel with the cache file, as download does, so the downloader can match
            // it to its request.
            intent.putExtra("com.mivorio.dev677517.app711689.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);

        }
    }

    @Override
    public boolean deleteCachedFile(String fromUri) {

        // Returns false with no change when there is no map, no URI, NetworkPolicy forbids it, or
        // the track is not marked downloaded. True means the delete was started, and the result
        // arrives later as DELETED or ERROR.
        if (cache == null || fromUri == null || fromUri.length() <= 0 ||
                !NetworkPolicy.isAllowed() || !cache.isDownloaded(fromUri)) {
            return false;
        }

        String path = cache.getPath(fromUri);
        if (path != null && path.length() > 0) {
            // The callback updates the map captured here, so a useCacheFile switch during the
            // delete still resets the entry in the map it belongs to.
            final AudioCacheMap fCache = cache;
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            fCache.setCached(fromUri, false);
                            fCache.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                // The file is already gone, so the entry is reset at once and no DELETED broadcast
                // is sent.
                cache.setCached(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * A URI already tracked returns true without a new request; so does one already downloaded,
     * whose autoplayIntent is sent at once. The result is false when there is no cache, the URI
     * is empty, or NetworkPolicy forbids the download.
     */
    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {

        // Checked before showForeground, so a repeat request adds no holder that no result would
        // ever release.
        if (isDownloading(fromUri)) {
            return true;
        }

        // Taken for every path that gets past the check above. The already-on-disk and
        // nothing-started paths release it here, and a started download releases it from a
        // downloader or updater result.
        showForeground(notificationBuilder().setContentText("").build());
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite true the check is skipped and the file is downloaded again. An entry
            // marked downloaded whose file is missing falls through to a new download.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String path = cache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    broadcastAlreadyInCache(fromUri, path);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // can't do anything
                        }
                    }
                    // No downloader result will release the foreground holder taken above.
                    onDownloadFinished();
                    return true;
                }
            }
            if (NetworkPolicy.isAllowed()) {
                // Setting QUEUED goes through cacheStatusListener, so listeners see the request
                // before the downloader reports anything.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory when it is absent, so the downloader can write into
                // it.
                new File(cache.getDirectory()).mkdirs();
                // A new file name is made and stored on the entry before getPath is read for
                // TO_PATH.
                String fileName = cache.createFileName(fromUri);
                cache.setFileName(fromUri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev677517.app711689.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev677517.app711689.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY", autoplay);
                // The downloader echoes this back. FileDownloaderReceiver compares it with
                // currentFile at result time to choose between updating the current map and
                // handing the result to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev677517.app711689.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev677517.app711689.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev677517.app711689.extra.OVERWRITE", false);
                // The downloader is told to reject text/html responses, such as an error page
                // served in place of audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev677517.app711689.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Tracked after the request is sent. Results that find the URI here release the
                // holder taken above.
                addDownloading(fromUri);
                return true;
            }
        }
        // Nothing was started, so the foreground holder taken above is released here.
        onDownloadFinished();
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, wrapping this service for local clients.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run first: the map listeners and receivers below may broadcast as soon as they are
        // installed.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Every AudioCacheMap keeps its files here. The internal cache dir, unlike the external
        // one, does not move between runs, so stored file names stay valid.
        AudioCacheMap.setDefaultDirectory(new File(getCacheDir(), "audio").getAbsolutePath());
        // NetworkPolicy gets the application context, which is not tied to this service's
        // lifetime.
        NetworkPolicy.setContext(getApplicationContext());

        notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8. The id "audio_cache" matches the one
        // used by notificationBuilder, and low importance plays no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field map is kept unless it is missing or is the shared EMPTY_MAP, which must not
        // receive this service's listeners.
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only when not yet present, so a second onCreate on the same
        // instance cannot register it twice.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev677517.app711689.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev677517.app711689.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev677517.app711689.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev677517.app711689.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev677517.app711689.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcast.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev677517.app711689.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev677517.app711689.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev677517.app711689.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);
                // Reset only when the receiver is registered here, so a stale name cannot block
                // startSaver.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev677517.app711689.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev677517.app711689.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev677517.app711689.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev677517.app711689.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                // Cleared for the same reason as savingFile, so a stale name cannot block
                // startLoader.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev677517.app711689.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev677517.app711689.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev677517.app711689.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no result can arrive after the map is nulled below.
        if (fileDownloaderReceiver != null) {
            localBroadcast.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while the map still exists; startSaver registers it by name, so the saver can still
        // reach it after cache becomes null.
        saveIfChanged();

        if (cache != null) {
            // The map stays in the static registry after this service is gone, so its listeners
            // are cleared to stop callbacks into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each action is compared with equals; an unknown action falls through and only
        // START_NOT_STICKY is returned.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev677517.app711689.AudioCache.action.START")) {
            // nothing to do besides keeping the service started
        } else if (action.equals("com.mivorio.dev677517.app711689.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. With neither, startSaver
            // ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev677517.app711689.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED turns the request into a save only when isDirty; otherwise the save
            // is unconditional.
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev677517.app711689.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Uses the same fallback as SAVE_CACHE. An empty result is ignored by startLoader.
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev677517.app711689.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.mivorio.dev677517.app711689.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev677517.app711689.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY_INTENT");
            // Takes the same path as a bound call to download, including its foreground handling.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev677517.app711689.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * isForCurrentFile says whether the request was made for the file that is current now. A
     * result for another file still updates the current map when that map has the URI, and
     * DOWNLOADED for another file also goes to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String requestCacheFile = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as another file.
            boolean isForCurrentFile = requestCacheFile != null && requestCacheFile.equals(currentFile);

            if ("com.mivorio.dev677517.app711689.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrentFile || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Tracking the URI here lets a later result for another file still release its
                    // holder.
                    addDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev677517.app711689.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isForCurrentFile || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY", false);
                        if (doAutoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // can't do anything
                                }
                            }
                        }
                        // Read before removeDownloading, which would otherwise make isDownloading
                        // false and leave the foreground holder unreleased.
                        boolean holdsForeground = isForCurrentFile || isDownloading(fromUri);
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (holdsForeground) {
                            onDownloadFinished();
                        }
                    }

                    // Example: a request tagged "a.dat" finishing while "b.dat" is current. If b's
                    // map lacks the URI, only the updater path runs and its SAVED releases the
                    // holder. If b's map has it, the holder is released above, and the updater's
                    // SAVED only repeats DOWNLOADED.
                    if (!isForCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.TO_PATH");
                        requestUpdate(requestCacheFile, fromUri, toPath, intent);
                    }

                }
            }

            if ("com.mivorio.dev677517.app711689.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrentFile || cache.hasItem(fromUri))) {
                    long byteCount = intent.getLongExtra("com.mivorio.dev677517.app711689.extra.PROGRESS_BYTES", 0);
                    long totalByteCount = intent.getLongExtra("com.mivorio.dev677517.app711689.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String path = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.TO_PATH");
                    if (path != null) {
                        fileName = fileNameOf(path);
                    }
                    // Progress reuses the foreground notification id, so the existing notification
                    // updates in place instead of a new one appearing.
                    Notification n = notificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)totalByteCount, (int)byteCount, false)
                        .build()
                    ;
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }

            if ("com.mivorio.dev677517.app711689.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrentFile || cache.hasItem(fromUri))) {

                    // The holder is released only for the current file or a URI still tracked, so
                    // a result for an untracked request does not lower another download's count.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isForCurrentFile || isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.mivorio.dev677517.app711689.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrentFile || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on with the URI; otherwise the
                    // generic error without a message is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.mivorio.dev677517.app711689.extra.ERROR_MESSAGE", errorMessage);
                        error.putExtra("com.mivorio.dev677517.app711689.extra.FILE", fromUri);
                        localBroadcast.sendBroadcast(error);
                    } else {
                        broadcastGenericError();
                    }
                    // Same release rule as CANCELLED.
                    if (isForCurrentFile || isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        onDownloadFinished();
                    }
                }
            }

        }

    }

    /**
     * Sent on the downloader's DOWNLOADING once the entry is set to DOWNLOADING and tracked.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent downloading = new Intent();
        downloading.setAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", fromUri);
        downloading.putExtra("com.mivorio.dev677517.app711689.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(downloading);
    }

    /**
     * Only results for the file in savingFile count. Any outcome frees the saver slot and starts a
     * pending load. lastSaveTime moves only on SAVED, so a cancelled or failed save leaves the map
     * dirty, and so does a change made while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app711689.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Example: a save started at 2000 with the last change at 1800 gives
                    // lastSaveTime 2000 > 1800, so the map is clean.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // The waiting load begins only now, after the save of the outgoing map is
                    // done.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev677517.app711689.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is not moved here, so the map stays dirty and the next save
                    // attempt writes it.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev677517.app711689.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Same as CANCELLED, except listeners get the generic error.
                    broadcastGenericError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Carries the cache file name, not a track URI.
     */
    void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.mivorio.dev677517.app711689.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(saved);
    }

    /**
     * Tells merge loads apart from normal loads by MERGE_AND_DELETE. A normal LOADED is applied
     * only if its file is still current, and switchCurrent then adopts the registered map and
     * merges the interim map into it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app711689.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev677517.app711689.extra.MERGE_AND_DELETE", false)) {
                        // Only a merge that really happened counts as a change and is announced; a
                        // false from mergeAndDelete sends nothing.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Now finds the map the loader registered, so the entries collected in the
                        // interim map are merged into the loaded one.
                        switchCurrent(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Marks the merged map dirty, so interim entries are written back on the
                        // next save.
                        lastChangeTime  = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev677517.app711689.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if ("com.mivorio.dev677517.app711689.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev677517.app711689.extra.MERGE_AND_DELETE", false)) {
                    // A merge source that does not exist is flagged, so requestMerge does not ask
                    // for it again.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
            }

            if ("com.mivorio.dev677517.app711689.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FILENAME");
                // Errors from merge loads are dropped, and the current load keeps its loadingFile.
                if (!intent.getBooleanExtra("com.mivorio.dev677517.app711689.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * Handles the outcome of writing a download into another file's cache. SAVED announces
     * DOWNLOADED and, if the URI is still tracked, releases its holder; CANCELLED and ERROR only
     * release a tracked URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app711689.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.PATH");
                    boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY", false);
                    if (doAutoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // can't do anything
                            }
                        }
                    }

                    // A URI is still tracked here only when FileDownloaderReceiver did not release
                    // it because the current map lacked it.
                    boolean wasTracked = isDownloading(fromUri);
                    if (wasTracked) {
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, path);
                        onDownloadFinished();
                    } else {
                        // The holder was already released by FileDownloaderReceiver, so only the
                        // announcement is repeated.
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }

            if ("com.mivorio.dev677517.app711689.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    removeDownloading(fromUri);
                    onDownloadFinished();
                }
            }

            if ("com.mivorio.dev677517.app711689.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    removeDownloading(fromUri);
                    onDownloadFinished();
                }
            }

        }

    }

}
