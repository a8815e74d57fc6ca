/*
 * Runs playlist load, expand and save jobs as a queued background service, selected by each
 * intent's action, and reports every outcome as a local broadcast. Each job records its progress
 * as a status that is kept both in a field and in shared preferences, so the static helpers can
 * read it from outside any service instance. A load or expand result becomes the shared static
 * current playlist, which later expand and save jobs read. A CANCEL intent is seen in
 * onStartCommand on the calling thread while a job may still be running on the worker thread, and
 * it marks the live loader and expander as cancelled.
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

/**
 * As an IntentService, onHandleIntent handles one intent at a time on a single worker thread,
 * while onCreate, onStartCommand and onDestroy run on the main thread; the volatile fields below
 * are shared between those threads.
 */
public class Audio229614_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last value written by updateStatus, so that broadcastError and onDestroy can
     * read it without going to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever assigned true, by a CANCEL intent, so it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Hold the job currently in progress, so that onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance; EXPAND and SAVE intents act on whatever
     * playlist is stored here when they are handled.
     */
    private static Playlist currentPlaylist;

    public Audio229614_PlaylistManager()
    {
        super("Audio229614_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the max age it stores is 0, which switches the
     * age check off, unlike the 24 hour default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final String action = "com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.action.LOAD";
        Intent loadIntent = new Intent(action, null, context, Audio229614_PlaylistManager.class);
        // the filename representing the playlist
        loadIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", filename);
        // max age in milliseconds - files whose lastMod times are older than this will report STALE;
        // 0 ignores the age
        loadIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    // @param maxAgeMillis
    // If the playlist file already exists and is older than this limit, then the playlist will be ignored.
    // Set to 0 to ignore this restriction.
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Every failure path leaves playlist null and breaks out of the labelled block to the
        // single return, after setting a status that explains the failure.
        Playlist playlist = null;
        executeLoading : {
            loader = new Playlist.PlaylistLoader();
            if (loader == null) {
                break executeLoading;
            }
            try {
                // The reference time is taken before load runs, so the time the load itself takes
                // is not counted in the age.
                long nowMSec = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status unchanged for the caller's cancel report.
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    break executeLoading;
                }
                // a negative age means the clock was changed, so it is treated as stale as well
                long ageMillis = nowMSec - loader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 ||
                        ageMillis > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                    break executeLoading;
                }
                // FRESH is stored before AudioService is told; the static currentPlaylist is not
                // set here but by onHandleIntent, after the cancel checks.
                playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist; // null if no list loaded
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf turns the name that
     * persistStatus wrote with name() back into the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String prefsName = "com.mivorio.dev677517.app711689.Audio229614.PlaylistManager";
        SharedPreferences sharedPref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared leading part of the action strings that this class builds and matches.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING, and so does an
     * IOException from save; only success returns early, after SAVED and a PLAYLIST_SAVED
     * broadcast. The loader field is replaced with one that wraps the playlist, so onDestroy and
     * CANCEL see this save job.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both copies, the field that broadcastError reads and the preference that readStatus
     * reads, so every status transition is stored on disk as it happens.
     */
    private void updateStatus(PlaylistStatus s)
    {
        status = s;
        persistStatus("STATUS", s);
    }

    /**
     * Uses the LocalBroadcastManager created in onCreate, so the broadcast stays within this app's
     * process.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously and its boolean result is ignored, so a failed write leaves the
     * previous status in preferences while the field still changes.
     */
    private void persistStatus(String key, PlaylistStatus status)
    {
        String prefsName = "com.mivorio.dev677517.app711689.Audio229614.PlaylistManager";
        SharedPreferences sharedPref = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the status set just before the call, which lets receivers tell a
     * cancel, a load failure, an expand failure or a save failure apart; a null filename or id is
     * left out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the helpers beside it, this reads preferences again on each call rather than using a
     * service field, so it works without a running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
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
        // While the status is SAVING the loader is left alone, so a save still in progress is not
        // marked cancelled; in any other state a pending or running loader has its state set to
        // CANCELLED directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action: LOAD, EXPAND and SAVE each run to completion here before the next
     * queued intent is handled.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME");
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, a 24 hour limit, applies only when the
                // extra is missing.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist freshPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel check comes after the load, so even a successfully loaded
                    // playlist is dropped: the status becomes CANCELLED_LOADING, replacing FRESH,
                    // and an error is broadcast instead.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (freshPlaylist != null) {
                        if (freshPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = freshPlaylist;
                            localIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.PLAYLIST_ID", freshPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        return;
                    }
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    localIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(localIntent);
                }
                else {
                    // A null or empty filename is reported as ERROR_LOADING without any load
                    // attempt.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static playlist is taken, so a setCurrentPlaylist call
                // during the expansion does not affect this run.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The original id is kept so that the cancel and failure reports name the
                    // playlist being expanded.
                    String failedPlaylistId = playlist.id;
                    // Absent resource id extras default to 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME");
                    // An empty filename disables the save; a null filename passes this test, and
                    // then savePlaylist rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist;
                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        expandedPlaylist = null;
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        expandedPlaylist = null;
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the original id and name and copies its artist,
                            // artwork, album and genre, then expands the four parallel resource
                            // arrays into a new playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.artist = playlist.artist;
                                expander.artwork = playlist.artwork;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).getPlaylist();
                            }
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                    // A cancel during expansion takes precedence over any result the expander
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, failedPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // EXPANDED is stored before AudioService is notified and before the
                        // broadcast, so listeners that check the status already see it.
                        updateStatus(PlaylistStatus.EXPANDED);
                        // the old playlist is about to be replaced by the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // When saving follows, the status moves from EXPANDED to SAVING and then
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, failedPlaylistId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries no playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.action.SAVE".equals(action)) {
                // The current playlist is saved as it is when this intent is handled; savePlaylist
                // sets SAVING again and reports any failure.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            }
            else if ("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand already handles the cancel
            }
        }
    }

    @Override
    // handles the cancel of long-running processes
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, so a CANCEL can mark the live
        // loader and expander while the worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf requests the service stop; the intent is still passed to super, which
                // queues it, and onHandleIntent ignores it when it reaches the CANCEL branch.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
