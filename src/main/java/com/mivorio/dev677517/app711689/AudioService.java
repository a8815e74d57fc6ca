/*
 * Drives one MediaPlayer per track. onStartCommand dispatches the start actions to play, pause,
 * stop or skipTo; playItem releases the old player, builds a new one, sets its data source, enters
 * Preparing and calls prepareAsync. The listeners ignore callbacks from any player but the current
 * one, and the prepared, pendingSeek and startOnSeek fields hand a start-up seek from onPrepared
 * over to onSeekComplete before playback starts. setState is the single place that updates the
 * held playlist's state, the foreground notification and the STATE_CHANGED broadcast. A
 * download-and-play request stores its playlist id, listens for the manager's failure broadcasts
 * and sends the load intent; onPlaylistLoaded posts the result back to the main thread, where
 * playlistLoaded adopts it.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. The screens bind to it (any intent gives a
 * LocalBinder) and drive it with the PLAY, PAUSE, STOP, PREV and NEXT start actions. Every state
 * change goes out as a local STATE_CHANGED broadcast, sent after everything the receivers read
 * (title, item, playlist) is up to date. It stays in the foreground while playing.
 *
 * A bundled asset is opened from the AssetManager under the playlist folder, a remote file plays
 * from the shared audio cache when it has been downloaded, and anything else streams from its URL.
 *
 * Runs on the main thread. The getters used by the screens' worker threads read volatile fields
 * only, and the static hooks called by the playlist managers post to the main thread.
 */
public class AudioService extends Service {

    /**
     * A track can also be Paused before it is prepared; onPrepared then leaves it unstarted until
     * a resume sets Preparing again.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev677517.app711689.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev677517.app711689.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev677517.app711689.extra.";
    /**
     * Extra read from the playlist managers' broadcasts; its value is compared with PlaylistStatus
     * names in managerReceiver.
     */
    private static final String MANAGER_STATUS = "com.mivorio.dev677517.app711689.PlaylistManager.extra.STATUS";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One id for the only notification, so each startForeground replaces the notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, between onCreate and onDestroy; written and read on the main thread. */
    private static volatile AudioService instance;

    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    private LocalBroadcastManager broadcaster;

    private MediaPlayer player;
    private volatile Playlist playlist;
    /** The item loaded into player; null when stopped. */
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /** The player has finished preparing, so position and duration can be read. */
    private volatile boolean prepared;
    /** The current item plays from its remote URL, not from an asset or a cached file. */
    private volatile boolean streaming;
    /**
     * Text returned by getTrackTitle: set by playItem, also set by awaitPlaylist while a request
     * waits, and cleared by stop and by giveUpPending.
     */
    private volatile String nowPlayingText;

    /**
     * Offset in ms at which the next track started by a PLAY, PREV, NEXT or completion begins. It
     * is used once and reset to 0 when that track starts; resuming a paused track ignores it.
     */
    public int startPosition;
    /** Whether a playlist handed over with setPlaylist starts playing by itself; off by default. */
    private boolean autoPlay;
    /** Seek to apply once the player is prepared; 0 for none. */
    private int pendingSeek;
    /** Start playing when the seek done on preparing completes. */
    private boolean startOnSeek;

    /** A download-and-play request waiting for its playlist to be loaded; null when none. */
    private String pendingPlaylistId;
    /**
     * Index to play once pendingPlaylistId is loaded; it means something only while
     * pendingPlaylistId is not null.
     */
    private int pendingIndex;
    /**
     * Lets clearPending undo the registration exactly once, however often it is called, e.g. on
     * every start command and again in onDestroy.
     */
    private boolean managerReceiverRegistered;

    /**
     * Gives up a waiting download-and-play request when its playlist manager reports that the
     * playlist could not be loaded.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(MANAGER_STATUS);
            // The same manager also reports save and expand errors and stale files; those leave
            // the request waiting.
            if (PlaylistStatus.NOT_FOUND.name().equals(status) || PlaylistStatus.ERROR_LOADING.name().equals(status)
                    || PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                // Clears the request, unregisters this receiver and broadcasts error_no_playlist.
                giveUpPending();
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A callback from a player that playItem or stop has already replaced or released is
            // dropped; the other listeners check the same way.
            if (mp != player) {
                return;
            }
            prepared = true;
            // Example: startPosition 30000 gives pendingSeek 30000, so the player seeks to 30000
            // first and the seek listener starts it; with 0 it starts at once.
            int seek = pendingSeek;
            pendingSeek = 0;
            if (seek > 0) {
                // Set first: some players report the seek as complete from inside seekTo.
                startOnSeek = (state == PlaybackState.Preparing);
                seekPlayer(seek);
            } else if (state == PlaybackState.Preparing) {
                startPlayer();
            }
            // A track paused while preparing stays paused.
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Only onPrepared sets startOnSeek, so a screen's seekTo during playback never starts
            // anything; the state check lets a pause that arrived during the seek keep the track
            // paused.
            if (mp == player && startOnSeek) {
                startOnSeek = false;
                if (state == PlaybackState.Preparing) {
                    startPlayer();
                }
            }
        }
    };

    /** Moves on as the playlist's repeat and shuffle modes say, or stops at the end. */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            Playlist p = playlist;
            // advance applies the repeat and shuffle modes and moves the playlist's index; false
            // means there is nothing left, and stop then releases the player and broadcasts
            // Stopped.
            if (p != null && p.advance(Playlist.AdvanceReason.COMPLETED)) {
                playItem(p.getCurrentIndex());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                // fail stops first, then broadcasts an error that names the item.
                fail(currentItem);
            }
            // Handled, so onCompletion is not called as well.
            return true;
        }
    };

    /**
     * Each action string is ACTION_PREFIX plus a command name; onStartCommand compares incoming
     * actions against these same getters.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Holds p (the same object, which the screens may adopt and edit), or nothing for null. The
     * current track keeps playing; a playlist object dropped here is marked Stopped. With
     * setAutoPlay(true) a stopped service then starts p's current track.
     */
    public void setPlaylist(Playlist p) {
        Playlist old = playlist;
        // Handing over the same object again does not mark it Stopped.
        if (old != null && old != p) {
            old.playbackState = PlaybackState.Stopped;
        }
        playlist = p;
        if (p != null) {
            // Copies the service's state so a screen that reads p.playbackState agrees with
            // getPlaybackState.
            p.playbackState = state;
            if (autoPlay && state == PlaybackState.Stopped) {
                // -1 is never a valid index, so play falls back on p's current index, else 0.
                play(-1);
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Sets whether a later setPlaylist starts playing by itself (see setPlaylist). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The item loaded or playing; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while nothing is playing or paused: no track, or one still preparing. */
    public boolean isLoading() {
        return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
    }

    /** The current item plays from the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming && currentItem != null;
    }

    /** A track is prepared, so its position and duration can be read. */
    public boolean hasTrack() {
        return prepared && currentItem != null;
    }

    /** The title of the track loading or playing, or the no_track text. */
    public String getTrackTitle() {
        String text = nowPlayingText;
        // A null or empty text, e.g. after stop, gives the no_track string.
        return (text != null && text.length() > 0) ? text : getString(R.string.no_track);
    }

    /** Length of the current track in ms; -1 when unknown, e.g. while preparing or for a live stream. */
    public int getDuration() {
        AudioItem item = currentItem;
        // A live stream always reports -1, whatever value the player would give.
        if (!prepared || player == null || item == null || item.type.isStream()) {
            return -1;
        }
        // The player throws IllegalStateException when queried in a state that does not allow it;
        // that is reported as unknown.
        try {
            return player.getDuration();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /** Position in the current track in ms; -1 when unknown. */
    public int getPosition() {
        if (!prepared || player == null) {
            return -1;
        }
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * Seeks the current track to ms and broadcasts POSITION_CHANGED. While the track is still
     * preparing, the seek is kept and done once it is prepared. Live streams and a stopped
     * service ignore it.
     */
    public void seekTo(int ms) {
        AudioItem item = currentItem;
        // Nothing is loaded when stopped, and live streams never take a seek.
        if (player == null || item == null || item.type.isStream()) {
            return;
        }
        if (prepared) {
            seekPlayer(ms);
        } else {
            // Only the last request is kept: seekTo(10000) then seekTo(20000) while preparing
            // seeks once to 20000, and either one replaces a start offset taken from
            // startPosition.
            pendingSeek = ms;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        // Without a playlist the defaults are SEQUENTIAL and OFF.
        return (p != null) ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return (p != null) ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Sets the repeat mode of the held playlist; nothing without one. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = repeatMode;
        }
    }

    /**
     * Called by the playlist managers on their worker thread after every successful load. A
     * waiting download-and-play request for this playlist's id adopts it and plays its track.
     * Does nothing when no service is running.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // Posting keeps instance and the pending fields on the main thread; instance is read
        // inside run, so a service destroyed before the post runs is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playlistLoaded(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread when old is about to be replaced by
     * its expanded playlist. Nothing has to change here: the current item plays on from the object
     * it was loaded from until a screen hands the expanded playlist over with setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist old) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set only once broadcaster exists, since a posted playlistLoaded may play and broadcast
        // right away.
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // Unregisters the manager receiver first; stop is skipped when already stopped, so no
        // extra Stopped broadcast goes out.
        clearPending();
        if (state != PlaybackState.Stopped) {
            stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not recreate a killed service unless start
        // commands are still pending, so a null intent only ends the call.
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // The latest command wins over a download-and-play request still waiting for its playlist.
        clearPending();
        if (action.equals(getPlayAction())) {
            handlePlay(intent);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction())) {
            Playlist p = playlist;
            // previous and advance move the playlist's index themselves; skipTo then plays that
            // index or, when stopped, only broadcasts so the rows show the new index.
            if (p != null && p.previous()) {
                skipTo(p.getCurrentIndex());
            }
        } else if (action.equals(getNextAction())) {
            Playlist p = playlist;
            if (p != null && p.advance(Playlist.AdvanceReason.MANUAL)) {
                skipTo(p.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY plays TRACK_INDEX of the held playlist. With a PLAYLIST_ID other than the held
     * playlist's (a download-and-play request), it first sends PLAYLIST_LOAD_INTENT and waits for
     * onPlaylistLoaded.
     */
    private void handlePlay(Intent intent) {
        // A missing index gives -1, which play turns into the current or first item.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        Playlist p = playlist;
        // Without an id, or with the held playlist's own id, the request plays at once.
        if (playlistId != null && (p == null || !playlistId.equals(p.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            awaitPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"),
                    intent.getStringExtra(EXTRA_PREFIX + "TITLE"), load);
        } else {
            play(index);
        }
    }

    /**
     * Plays item index, or the current (else the first) item when index is not valid. The track
     * already loaded is not restarted: it resumes when paused and otherwise goes on. A shuffled
     * playlist is reshuffled to start with index, so every track plays once.
     */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null || p.size() == 0) {
            return;
        }
        if (!p.isValidIndex(index)) {
            // Example: index -1 with current index 3 plays item 3; when the current index is not
            // valid either, item 0 plays.
            index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
        }
        // areSame compares content, so the same track found at another index also counts; only the
        // index moves and the loaded track is not restarted.
        if (state != PlaybackState.Stopped && AudioItem.areSame(p.getItem(index), currentItem)) {
            p.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // The index is set before shuffle so the new order starts from that item; a reshuffle
        // happens only when a different track starts.
        if (p.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            p.setCurrentIndex(index);
            p.shuffle();
        }
        playItem(index);
    }

    /** Plays item index after PREV or NEXT; stopped, it only broadcasts Stopped so the screens redraw their rows. */
    private void skipTo(int index) {
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else {
            playItem(index);
        }
    }

    /** Loads item index of the held playlist from the start (or from startPosition) and plays it. */
    private void playItem(int index) {
        Playlist p = playlist;
        AudioItem item = (p != null) ? p.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        p.setCurrentIndex(index);
        // releasePlayer also resets prepared, pendingSeek and startOnSeek, so the new seek below
        // must be set after it.
        releasePlayer();
        currentItem = item;
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        // Example: startPosition 15000 on a FILE item gives pendingSeek 15000, on a STREAM 0, and
        // a negative value gives 0; startPosition is cleared in every case.
        pendingSeek = item.type.isStream() ? 0 : Math.max(startPosition, 0);
        startPosition = 0;

        MediaPlayer mp = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback when the screen is off.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(preparedListener);
        mp.setOnSeekCompleteListener(seekListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        // Assigned before openSource so that fail, through stop and releasePlayer, releases this
        // new player as well.
        player = mp;
        try {
            openSource(mp, item, p.folder);
        } catch (IOException | RuntimeException e) {
            fail(item);
            return;
        }
        // The state and track broadcasts go out before prepareAsync, with currentItem and
        // nowPlayingText already set for the receivers.
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        broadcastNowPlayingText();
        mp.prepareAsync();
    }

    /**
     * Sets the data source: a bundled asset from folder + "/" + uri (uri alone without a folder),
     * a downloaded copy from the shared cache when its file exists, or else the remote URL.
     */
    private void openSource(MediaPlayer mp, AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
            // opens "a.mp3".
            String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // setDataSource has taken what it needs from the descriptor, so it can be closed
                // as soon as that call returns.
                fd.close();
            }
            streaming = false;
            return;
        }
        // A FILE item plays from the shared cache only when cachedFile returns a file; every other
        // case plays uri directly and counts as streaming.
        File cached = item.isCacheable() ? AudioCacheService.cachedFile(item.uri) : null;
        if (cached != null) {
            mp.setDataSource(cached.getPath());
            streaming = false;
        } else {
            mp.setDataSource(item.uri);
            streaming = true;
        }
    }

    /**
     * The player must exist and be prepared; callers check prepared or run from the prepared or
     * seek-complete callbacks.
     */
    private void startPlayer() {
        player.start();
        setState(PlaybackState.Playing);
    }

    /** Continues a paused track, or lets a track paused while preparing start once prepared. */
    private void resume() {
        if (prepared) {
            startPlayer();
        } else {
            // Not prepared yet: Preparing makes onPrepared start it once it is ready.
            setState(PlaybackState.Preparing);
        }
    }

    /** Pauses playback; a track still preparing stays paused once prepared. */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared then finds the state is not Preparing and leaves the player unstarted.
            setState(PlaybackState.Paused);
        }
    }

    /** Releases the player and forgets the current item; broadcasts Stopped even when already stopped. */
    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = null;
        streaming = false;
        setState(PlaybackState.Stopped);
    }

    /** Stops, then reports that item could not be played. */
    private void fail(AudioItem item) {
        // The title is used when not empty, else the uri, and an empty name for a null item.
        String name = (item == null) ? "" : (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        stop();
        broadcastError(getString(R.string.error_playing_track, name));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset on every release, so a new player never inherits a seek or a start request from
        // the previous one.
        prepared = false;
        pendingSeek = 0;
        startOnSeek = false;
    }

    private void seekPlayer(int ms) {
        player.seekTo(ms);
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Records the new state, copies it into the held playlist, moves in or out of the foreground
     * and broadcasts STATE_CHANGED. The foreground is kept while the next track prepares.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            p.playbackState = newState;
        }
        // Each Playing state calls startForeground again, which refreshes the notification title;
        // Preparing keeps the foreground as it is between tracks, while Paused and Stopped remove
        // the notification.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // Always the ordinal of PlayerType.STREAM, whatever the item's type.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The ongoing notification: the track title, and a tap opens the screen whose class name is
     * the playlist id, when there is such an activity.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        Playlist p = playlist;
        if (p != null && p.id != null) {
            // The playlist id is used as an activity class name; when no such activity resolves,
            // the notification gets no tap action.
            Intent open = new Intent().setClassName(this, p.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (getPackageManager().resolveActivity(open, 0) != null) {
                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
                // PendingIntent, with its extras replaced.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return builder.build();
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every broadcast carries CATEGORY_DEFAULT, so only receivers whose filters include that
        // category match, like the filter built in awaitPlaylist.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastNowPlayingText() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Waits for playlist id to be loaded, then plays its item index. Sends the load request and
     * listens for the manager's failure broadcasts (prefix + "broadcast.PLAYLIST_NOT_LOADED" or
     * "broadcast.ERROR"). title is shown meanwhile when nothing else is loaded.
     */
    private void awaitPlaylist(String id, int index, String managerPrefix, String title, PendingIntent load) {
        // Without a load intent the playlist cannot be requested, so the error is reported at
        // once.
        if (load == null) {
            giveUpPending();
            return;
        }
        pendingPlaylistId = id;
        pendingIndex = index;
        // Without a manager prefix no failure is heard; the request then waits until the playlist
        // loads, the next start command arrives or the service is destroyed.
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // onStartCommand always clears the previous request first, so this receiver is never
            // registered twice.
            broadcaster.registerReceiver(managerReceiver, filter);
            managerReceiverRegistered = true;
        }
        // The waiting title is shown only when stopped, so it never replaces the title of a loaded
        // track.
        if (title != null && state == PlaybackState.Stopped) {
            nowPlayingText = title;
            broadcastNowPlayingText();
        }
        try {
            // send throws CanceledException when the PendingIntent has been cancelled, and the
            // request is then given up.
            load.send();
        } catch (PendingIntent.CanceledException e) {
            giveUpPending();
        }
    }

    private void playlistLoaded(Playlist loaded) {
        // A load of any other playlist, or one that arrives after the request was cleared, is
        // ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingIndex;
            clearPending();
            setPlaylist(loaded);
            play(index);
        }
    }

    private void giveUpPending() {
        clearPending();
        if (state == PlaybackState.Stopped) {
            // Only the waiting title is cleared; while a track is loaded, nowPlayingText belongs
            // to that track and stays.
            nowPlayingText = null;
        }
        broadcastError(getString(R.string.error_no_playlist));
    }

    private void clearPending() {
        pendingPlaylistId = null;
        if (managerReceiverRegistered) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiverRegistered = false;
        }
    }
}
