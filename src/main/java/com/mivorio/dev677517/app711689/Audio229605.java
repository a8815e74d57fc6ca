/*
 * Runs a music screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks.
 * onStart binds both services and registers four local broadcast receivers. The playback receiver
 * reacts to state, position, now-playing text and error broadcasts, but only while the service is
 * playing this screen's playlist. The playlist is either built from resource arrays in onCreate or
 * loaded or expanded by Audio229605_PlaylistManager, whose results arrive through
 * PlaylistManagerReceiver and reach the service through syncPlaylist. Shuffle and repeat modes
 * live in shared preferences and are copied into the screen's playlist and the service. onStop
 * saves an expandable playlist, cancels the cache sweep, unbinds both services and unregisters the
 * receivers.
 */
package com.mivorio.dev677517.app711689;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio229605 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one resolver; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();
    /**
     * Background colour taken from the toolbar swatch and painted on the music controls bar. It
     * stays 0 until onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet. onCreate replaces it with the resource id of the app's label.
     */
    int appLabelRes = -1;

    /**
     * Stores the request in pendingType and pendingIndex first, because the rationale dialog and
     * the permission result arrive later and need them. If storage writing is already granted, the
     * sound is set at once and the pending pair is cleared. Otherwise the system is asked, with a
     * rationale dialog first when the platform says one is due. The ringtone request code doubles
     * as the permission request code, so onRequestPermissionsResult can map it back to a
     * RingtoneManager type.
     */
    private void requestStoragePermission(final int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType still holds the type stored above, so it
                                        // serves as the request code here.
                                        ActivityCompat.requestPermissions(Audio229605.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending pair, so a later
                                        // write-settings result in onActivityResult finds nothing
                                        // to replay.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Maps request codes 1 to 3 to RingtoneManager types. Any other code sets no sound,
            // but the pending pair is still cleared below.
            switch (type) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever tag fields are non-empty, appends the
     * URI when the item has a shareable link, and falls back to the bare URI when there is no
     * title. Example: title "Song", empty artist, album "LP" and year "1999" give "Song (LP,
     * 1999)". The label is then passed through the listening_to format string, so a null item, or
     * an item with neither title nor URI, still yields that string with an empty label.
     */
    private String buildShareText(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is present, so a bare title stays unchanged.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // A shareable link is appended after the tags, separated by a space.
                if (item.hasShareableLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                label = title;
            }
            else {
                // Without a title the URI alone becomes the label. With neither a title nor a URI,
                // the label stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229605_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes this activity and the key "material" to the shared resolver; its answer decides
     * whether the parent screen counts as reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 marks a missing background colour, and then the controls bar keeps its current
     * background. The foreground colour goes to applyColors in both cases, and there -1 makes it
     * fall back to the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted
     * and a ringtone request is still pending, the chain continues with the storage permission
     * step. If it is not granted, the pending pair is cleared. Every request code, this one
     * included, is still passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMilliSecs
     * as the MAX_AGE_MILLISECS extra. onCreate passes 0 when a track-info lookup or dialog is
     * being restored, and one day otherwise. The outcome comes back to PlaylistManagerReceiver as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.action.LOAD",
                null,
                this,
                Audio229605_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        // startService only queues the request with the manager service; nothing is returned to
        // this method.
        startService(loadIntent);
    }

    /**
     * Records the text in statusText even when the view is missing, because the playback receiver
     * and updateUi compare statusText with the no_track string and onSaveInstanceState stores it.
     * The title view is looked up lazily and cached; playTrack and onStop drop the cached view so
     * it is found again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop go to the service as start intents.
     * Prev and next go to the service only while it is playing this screen's playlist; otherwise
     * they move the local playlist cursor and redraw the rows, or show a toast when there is no
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            // Play hands the whole playlist to the service and starts at the playlist's current
            // index, or at 0 without a playlist. Before the service is bound, the button does
            // nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev677517.app711689.extra.TRACK_INDEX", startIndex);
                playIntent.putExtra("com.mivorio.dev677517.app711689.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // isCurrentPlaylist is true only with a bound service, so audioService is non-null
            // inside this branch.
            if (isCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                // Only the local cursor moves here; nothing plays until play is pressed.
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions are dropped here, before playTrack would hand them to the playlist and
     * the adapter.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * the title of a stopped track should be blanked, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Local broadcast manager through which the four receivers are registered in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated content of the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Metadata or stream statistics lookup in flight. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    MetadataTask metadataTask;

    /**
     * Dialog id for the indeterminate progress shown while metadata is fetched; preparing this
     * dialog is what starts the fetch.
     */
    static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

    /**
     * Views cached on first lookup. onStop clears seekBar, so progressUpdater stops touching it,
     * and the next updateUi looks it up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * True only when the cache service is bound, the path is non-empty, and a file exists at the
     * path the cache service maps it to.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Background sweep that brings the cache service's entries for this playlist in line with the
     * network policy and the player state. It reaches the activity through the activity field,
     * which updateCache sets before execute. It returns whether any entry changed, so
     * onPostExecute knows whether to redraw the rows. Each loop checks isCancelled before every
     * item, so a newer sweep or onStop can cut it short.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set by updateCache before execute. doInBackground reads the playlist and both services
         * through it.
         */
        Audio229605 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Example of one pass with the service playing this playlist: a pinned entry whose file
         * has gone is unpinned, a DOWNLOADED entry is pinned or reset, a QUEUED entry may start
         * downloading, and the service's current item is marked STREAMING, PLAYING or PAUSED.
         * needUpdate is false when there is no playlist or no cache service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both policy flags are read once per sweep: whether downloaded files may be kept,
                // and whether queued items may start downloading.
                boolean keepCache = NetworkPolicy.shouldKeepCache();
                boolean autoDownload = NetworkPolicy.shouldDownload();
                if (activity.audioService != null) {
                    // When the service is playing another playlist, the current item is the empty
                    // item, so no row of this playlist counts as current.
                    boolean samePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                                // A pinned entry is unpinned unless files may be kept and its file
                                // still exists.
                                if (cacheItem.pinned) {
                                    if (!(keepCache && activity.isCachedFile(cacheItem.filePath))) {
                                        activity.audioCacheService.setCached(from, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes pinned when its file can be kept
                                    // and is reset to NONE otherwise; in both cases the rows need
                                    // a redraw.
                                    if (keepCache && activity.isCachedFile(cacheItem.filePath)) {
                                        activity.audioCacheService.setCached(from, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when the policy allows it
                                // and the item is a cacheable file that is not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current item is set to STOPPED.
                                    activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The service's current item gets a state that matches the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        // A player that is neither playing nor paused leaves the
                                        // current item's state untouched.
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(from, cacheState);
                                needUpdate = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only pinned and downloaded entries are
                    // reconciled; play states are left as they are.
                    int itemCount = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            if (activity.audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                                if (cacheItem.pinned) {
                                    if (! (keepCache && activity.isCachedFile(cacheItem.filePath))) {
                                        activity.audioCacheService.setCached(from, false);
                                        needUpdate = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCache && activity.isCachedFile(cacheItem.filePath)) {
                                            activity.audioCacheService.setCached(from, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the sweep finished uncancelled and changed at least
            // one entry.
            Boolean needUpdate = (Boolean)result;
            if (!isCancelled() && needUpdate && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts a fresh cache sweep once the cache service and a playlist exist. A sweep still
     * running is cancelled, so the new one sees the latest player state.
     */
    private void updateCache() {
        if (audioCacheService != null && playlist != null) {
            if (cacheTask != null) {
                // cancel(false) does not interrupt the running thread; the old sweep stops at its
                // next isCancelled check.
                cacheTask.cancel(false);
            }
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Tint for the play, pause, prev and next buttons and for the title and time labels.
     * applyColors overwrites it once a colour is known; onCreate calls it.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons while their mode is off. applyColors derives it from
     * activeColor.
     */
    private int inactiveColor = -536870913;

    /**
     * Chooses the control tints and applies them. A colour of -1 means none was supplied, so the
     * primary text colour of the toolbar theme is used; if that theme attribute does not resolve,
     * activeColor keeps its previous value. The inactive tint is the theme's secondary text colour
     * derived from activeColor.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttrId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int primary = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                color = primary;
                activeColor = primary;
            }
        }
        else {
            activeColor = color;
        }
        // Starts out equal to activeColor, so the shuffle and repeat icons still get a tint when
        // no toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveAttrId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId), activeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to activeColor when their mode is on.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(activeColor);
        }
    }

    /**
     * Returns the user-facing name of a RingtoneManager type for the error toasts. Any other type
     * throws IllegalArgumentException, so callers pass only the three types handled here.
     */
    private String getRingtoneLabel(int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(label);
    }

    /**
     * Request codes used both for the ringtone request and for the storage permission request;
     * requestStoragePermission and onRequestPermissionsResult map each one to a RingtoneManager
     * type.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, handled in onActivityResult and kept
     * apart from the three permission codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * File that the playlist manager loads, saves and expands into.
     */
    private static final String PLAYLIST_FILENAME = "Audio229605_playlist.json";
    /**
     * Dialog id of the finished track info dialog; the progress dialog uses 3.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Ringtone request waiting on a permission step: the request code (1 to 3) and the playlist
     * index, with -1 for none. Both are set and cleared together.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Bound playback service, set in onServiceConnected and cleared in onDestroy. Most actions
     * check it and do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Bound cache service, set by its own connection callback and kept after unbinding.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's result in onStart and by the connection callbacks; it guards
     * unbindService in onStop.
     */
    private boolean cacheServiceBound;
    private CacheSession cacheSession;
    /**
     * Playlist shown by this screen. After onServiceConnected finds the same playlist in the
     * service, it is the service's own object, so cursor and state are shared.
     */
    private Playlist playlist;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast reused for every message, so quick mode changes replace its text instead of
     * stacking toasts.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Latest cache sweep; updateCache cancels it before starting the next one, and onStop cancels
     * it too.
     */
    private CacheUpdateTask cacheTask;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding stays true from bindService
     * until onStop, so onStart does not bind a second time while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Result of Playlist.isExpandable for the track resource arrays. When true, the playlist comes
     * from the playlist manager, is saved in onStop and is refreshed in onRestart.
     */
    private boolean expandable;
    /**
     * Asks refreshList or onServiceConnected to play track 0 once both the playlist and the
     * service are present; it is cleared after that attempt.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and restored
     * across recreation.
     */
    private boolean needRefresh;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareAction = true;

    /**
     * True while the track info dialog is up. The trackInfo fields below hold its content so the
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved and restored, so a lookup that was running
     * restarts after the screen is recreated.
     */
    AudioItem pendingItem;
    /**
     * isNewHtml compares stream URIs against this value; a stream whose URI equals it gets empty
     * statistics without a new fetch. volatile makes a write from another thread visible to the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * Set when showRefresh ran before the menu existed, so onCreateOptionsMenu starts the refresh
     * progress once the item has been created.
     */
    private boolean startProgressWhenActionReady;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A missing TelephonyManager counts as phone-capable. The result is false only when the device
     * reports PHONE_TYPE_NONE, and that blocks setting a ringtone and hides the ringtone menu
     * entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty text is ignored. The toast is created once and then only its text changes.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so this returns true;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Scrolls to the row that saveScroll stored in the activity's private preferences, or to row 0
     * when nothing was stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A named preferences file, separate from the getPreferences file used for the scroll
     * position, that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        final String PREFS_FILENAME = "com.mivorio.dev677517.app711689.AudioActivity";
        return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. valueOf throws if the stored text is not an
     * enum constant name. null comes back only when no preferences file is available.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Order of precedence: the stored preference, then the playlist's mode, then the service's,
     * then SEQUENTIAL. Because savedShuffleMode returns a default when nothing is stored, the
     * fallbacks apply only when no preferences file is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode :
                    (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode :
                    (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * SHUFFLE tints the icon with the active colour. SEQUENTIAL and any other mode reset the
     * drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, stores it and shows
     * msg when given. Turning shuffle on reshuffles the screen's playlist, and reshuffles the
     * service's playlist only when it does not already share its shuffle with this one, so the two
     * do not end up in different orders.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isDifferent = (this.playlist == null || !servicePlaylist.sharesShuffleWith(this.playlist));
                if (isDifferent) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, the other modes the plain repeat drawable.
     * ALL_TRACKS and ONE_TRACK take the active tint; OFF and any other value take the inactive
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes straight to the service and to the screen's playlist, then to the icon
     * and the preferences. msg is shown only when non-empty, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current index, in the activity's private preferences;
     * restoreScroll reads the row back.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True when the service is playing from this screen's playlist.
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * The time view is looked up once and cached; a missing view is ignored.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Toggles the current time view on every tick.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // blinkVisible is applied and then flipped, so successive ticks alternate between
            // visible and invisible. Nothing happens before currentTimeView has been cached.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; showTrackInfo and the metadata error path post their dialog changes through it.
     */
    final Handler handler = new Handler();

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Does nothing until setCurrentTime has cached the time view. Starting also forces the view
     * visible.
     */
    private void startBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Puts the seek bar at 0 and the current time at 0:00; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends a play intent for the
     * index. The cached title view is dropped so the next title update looks it up again. If the
     * service is not bound, the play intent is also used to bind; otherwise the UI is refreshed at
     * once. The cursor moves even when nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Before refreshList has run the adapter may be null; the item then stays null and nothing
        // is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev677517.app711689.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateUi();
            }
        }
    }

    private boolean blinkVisible = false;

    /**
     * Hands a freshly loaded playlist to the service while keeping the track the service is on.
     * When the service's playlist is not equal to the screen's and not the same playlist as the
     * update, the method returns and the service keeps its playlist. Otherwise the update takes
     * the service's playback state and, if needed, a corrected current index, and then replaces
     * the service's playlist with a start position of 0.
     */
    private void syncPlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearMatchCache();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.sameAs(updatedPlaylist)) {
                        return;
                    }
                    // Starts from the service's own index and keeps it while the new playlist has
                    // the item the service is playing there. Otherwise it searches the new playlist for
                    // that item, first as an item and then by URI. Example: the playing track was
                    // index 4 and the reload inserted a track before it, so the search finds it at
                    // index 5.
                    int defaultIndex = servicePlaylist.getCurrentIndex();
                    if (defaultIndex == -1 || !AudioItem.areSame(updatedPlaylist.getItem(defaultIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            defaultIndex = updatedPlaylist.indexOf(playingItem);
                            if (defaultIndex == -1) {
                                // fall back to matching by URI
                                defaultIndex = updatedPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else {
                            defaultIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and fails isValidIndex, so the updated
                    // playlist keeps its own cursor.
                    if (updatedPlaylist.isValidIndex(defaultIndex)) {
                        updatedPlaylist.setCurrentIndex(defaultIndex);
                    }
                }
                // The service's playback state is copied even when the playlists were equal, so
                // the new object reports the same state.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist yet, which gives it the update
            // directly.
            audioService.setPlaylist(updatedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid item, that the item is
     * not a live stream, and a phone radio when a ringtone is requested; each failure shows its
     * own toast. When all pass, SetRingtoneService receives the item, the playlist's folder and
     * the type.
     */
    private void setRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev677517.app711689.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev677517.app711689.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev677517.app711689.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount reports a different state and fails.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Connection to the playback service. The binder is cast to LocalBinder, and the service is
     * taken from the reference it holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService = (AudioService) ((LocalBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist is reconciled below, so the controls reflect
            // the service as soon as it is bound.
            updateUi();
            if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, adopts the screen's
                // playlist. When both hold the same playlist, the screen adopts the service's
                // object so the cursor and state stay shared.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.sameAs(p)) {
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // A track requested by the launching intent's AutoPlayTrack extra takes priority
                // over playFirstPending; both flags are cleared after this one attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Icons and the cache sweep are refreshed even when the playlist has not arrived yet.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            updateCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it hands the service the shared cache file name,
     * asks it to merge this screen's own cache file, and starts a sweep.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.useCacheFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio229605_cache.dat");
            updateCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache session goes with the binding.
            cacheSession = null;
        }
    };

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE and LOADED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache entry changed its state, which the rows show: redraw them. A loaded cache
            // map is swept again, as the sweep at binding may have run before it was loaded.
            if (recycler != null && recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
            if ("com.mivorio.dev677517.app711689.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                updateCache();
            }
        }
    }

    /**
     * Reacts to playback broadcasts from the audio service. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so playback started elsewhere does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev677517.app711689.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.STATE");
                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a blinking 0:00 before
                    // any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayControls(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateUi();
                        updatePlayControls(true);
                        startBlink();
                        break;
                    // Paused shows the play button and stops the blinking.
                    case Paused:
                        updatePlayControls(false);
                        stopBlink();
                        break;
                    // Stopped resets the progress and starts blinking again. A real title is
                    // blanked, while the no_track text is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After every state change the rows are redrawn and the cache sweep rerun, because
                // each row's cache state follows the player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCache();
                return;
            }
            // The position goes straight into the seek bar and the time label, in the same unit as
            // the duration that updateUi uses for the bar's maximum.
            if ("com.mivorio.dev677517.app711689.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev677517.app711689.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev677517.app711689.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title already shows something other than no_track, matching the
                // Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }
            // Track changes pass the intent filter but change nothing here.
            if ("com.mivorio.dev677517.app711689.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the track title; a broadcast without a message leaves the
            // title as it was.
            if ("com.mivorio.dev677517.app711689.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev677517.app711689.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev677517.app711689.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist manager's results. A loaded or expanded playlist replaces the screen's
     * playlist, keeps the current shuffle and repeat modes, is reconciled with the service and
     * redisplayed. A missing saved playlist starts an expansion from resources, and an expansion
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist p = null;
                // Decided before the playlist is replaced: the service follows when it has no
                // playlist or holds the old one, and in that case it receives the new object
                // below.
                boolean serviceFollowsPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                // The modes are read before the loaded playlist replaces the field and are then
                // written into it, so they survive the reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                p = Audio229605_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved straight back; savePlaylist also places it in the
                    // manager's loaded-playlist slot.
                    savePlaylist();
                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateUi();

                    // A service paused on this playlist should show a still time label, so any
                    // blinking is stopped.
                    if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }
            } else if ("com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist(); // if no saved playlist was found, expand the playlist file
            } else if ("com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist p = null;
                boolean serviceFollowsPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                p = Audio229605_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is hidden whether or not a playlist was obtained.
                hideRefresh();
            } else if (!"com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs nothing. For ERROR only the ERROR_EXPANDING status hides
                // the refresh progress, and valueOf throws on an unknown status name.
                String statusString = intent.getStringExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh action view to show progress. Before the menu exists refreshItem is
     * null, so the request is kept in startProgressWhenActionReady for onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenActionReady = refreshItem == null;
    }

    /**
     * Collapses the progress and drops any deferred request.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * The playlist travels through the manager's static loaded-playlist slot, not through the
     * intent, so the slot is filled before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.action.SAVE",
                null,
                this,
                Audio229605_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio229605_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds an empty default playlist with the current modes and this class as owner, puts it in
     * the manager's static slot, and asks the manager to expand it from the four track resource
     * arrays and save the result. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
     * and the refresh progress shows until then. The asset folder matches the one onCreate uses
     * for a non-expandable playlist.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio229605_PlaylistManager.class);
        Playlist.Builder defaultPlaylistBuilder = new Playlist.Builder(this);
        final String DEFAULT_FOLDER = "Audio229605/playlist_0";
        defaultPlaylistBuilder.path = DEFAULT_FOLDER;
        defaultPlaylistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        defaultPlaylistBuilder.shuffleMode = getShuffleMode();
        defaultPlaylistBuilder.repeatMode = getRepeatMode();
        defaultPlaylistBuilder.ownerClassName = getClass().getName();
        Playlist defaultPlaylist = defaultPlaylistBuilder.build();
        Audio229605_PlaylistManager.setLoadedPlaylist(defaultPlaylist);
        expandIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229605_track_files);
        expandIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229605_track_titles);
        expandIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229605_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229605_track_types);
        expandIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev677517.app711689.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefresh();
    }

    /**
     * Creates the adapter on the first call or gives the existing one the new playlist, restores
     * the scroll and starts a cache sweep. It then handles a pending autoplay: the launch intent's
     * track, or track 0 when playFirstPending is set, plays only while the service is loading or
     * is paused on another playlist, so a service that is playing is left alone.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio229605));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        updateCache();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                boolean loading = audioService.isLoading();
                boolean paused = audioService.isPaused();
                if (loading || (paused && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when the conditions blocked playback, so it is
                // tried at most once.
                autoPlayTrack = -1;
            }
            else {
                // Without a pending first-track request the method returns here, before the flag
                // reset below.
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                boolean loading = audioService.isLoading();
                boolean paused = audioService.isPaused();
                if (loading || (paused && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * The group id selects the action and the item id carries the playlist index set by
     * onCreateTrackMenu. An id of -1 or an unknown group goes to the base class. Every handled
     * group returns true, even when a check such as a missing playlist stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_SHARE:
                // Share sends the selected item's formatted text, falling back to the app name
                // when that text is empty.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String shareText = buildShareText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppResources.getAppName(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // Ringtone, notification and alarm use one chain: write-settings permission
                    // first, then storage permission, then setRingtone.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_RINGTONE, index); // includes setRingtone call
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, index); // includes setRingtone call
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, index);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_ALARM, index); // includes setRingtone call
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, index);
                    }
                }
                break;
            case CONTEXT_MENU_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Showing the progress dialog starts the lookup for pendingItem in
                        // onPrepareDialog.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isStream()) {
                        // Fresh request codes from RequestCodes.next give the play and load
                        // PendingIntents their own identities, because the system shares
                        // PendingIntents whose intents and request codes match.
                        int requestCode = RequestCodes.next();
                        String title = selectedItem.title;
                        // The cache service receives this play intent as its autoplay
                        // PendingIntent. It carries the index, the playlist id, the manager's
                        // action prefix, an optional title and a PendingIntent that reloads the
                        // playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev677517.app711689.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev677517.app711689.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev677517.app711689.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev677517.app711689.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev677517.app711689.extra.PLAYLIST_MANAGER_PREFIX", Audio229605_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev677517.app711689.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio229605_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev677517.app711689.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent starts the service with the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev677517.app711689.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isStream()) {
                        // A plain download without autoplay, through the bound service when there
                        // is one and through a DOWNLOAD intent otherwise.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev677517.app711689.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.startDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_NOW:
                playTrack(index);
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the service is playing this playlist and the
                // playlist can play the selected index.
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.canPlayItem(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.canPlayItem(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Seek to start moves the live player to 0 when this playlist is playing, and resets
            // the stored position for the item's URI in the cache, then redraws the rows. Without
            // a cache service and with another playlist playing, nothing happens.
            case CONTEXT_MENU_SEEK_TO_START:
                if (audioService != null && playlist != null) {
                    boolean shouldRefresh = false;
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.canPlayItem(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }
                        shouldRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // The cached copy is deleted through the bound service, or through a
                        // DELETE intent when the service is not bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev677517.app711689.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev677517.app711689.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Shows pause instead of play only while playback is active on this screen's playlist; in
     * every other case play is visible. Both buttons are looked up and cached when first needed.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean show = isPlaying && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. When the service is
     * absent or playing another playlist, everything shows an idle state with a blinking 0:00.
     * Otherwise the bar is enabled, sized to the duration and set to the position, and progress
     * ticks start while playing.
     */
    private void updateUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayControls(false);

                // reset displays
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int dur = audioService.getDuration();
                    seekBar.setMax(dur);
                    // The service's title is shown only when no title is shown yet or it is the
                    // no_track text, so a newer now-playing text is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int pos = audioService.getPosition();
                    String text = "0:00";
                    // -1 from the service means no position, shown as 0:00; the duration is
                    // treated the same way below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(text);
                    text = "0:00";
                    dur = audioService.getDuration();
                    if (dur != -1) {
                        text = TimeFormatter.format(dur);
                    }
                    setTotalTime(text);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress ticks; progressUpdater reposts itself
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the player only when this playlist is playing, while the time
                // label follows the thumb either way. Calls to setProgress from code report
                // fromUser as false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Ticks once a second: copies the service position into the bar and the label, showing 0:00
     * for -1, and reposts itself only while the service is playing, so the chain ends on pause or
     * stop. Once onStop has cleared seekBar it does nothing and is not reposted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshList first has both the playlist and the service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds a row's context menu with the action as each entry's group and the playlist index as
     * its item id, which onContextItemSelected reads back. An invalid index leaves the menu empty,
     * and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
            menu.add(CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_play);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
        // Cacheable tracks that are not live streams also get the cache and playback entries.
        if (item != null && item.isCacheable() && !item.type.isStream()) {
            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
            menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(CONTEXT_MENU_SEEK_TO_START, index, 0, R.string.audio_context_menu_seek_to_start);
            menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
            menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(CONTEXT_MENU_DELETE, index, 0, R.string.audio_context_menu_delete_cached_file);
        }
    }

    /**
     * Sets up the controls and the list, restores dialog and title state, then obtains the
     * playlist. While the manager is already loading or expanding, only the refresh state is
     * restored. An expandable playlist is loaded from the saved file. Otherwise the playlist is
     * built directly from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio229605_activity_title);

        // The controls layout is inflated from a stub. With NO_ID as the inflated id, the inflated
        // view keeps the id from its own layout instead of taking one from the stub.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        findViewById(R.id.stop).setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Rows have a fixed size, so changes to the adapter's content do not resize the list.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppResources.getAppLabelRes(this);
        }

        // Set when a track info lookup is restored from saved state. In that case, or while the
        // info dialog is showing, the load below is passed a maximum age of 0 instead of one day.
        boolean recreating = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                recreating = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstPending = false;
        // A load or expansion already in progress is not restarted. On a fresh start the
        // expandable flag is computed here; after recreation it comes from the saved state.
        if (Audio229605_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Audio229605_track_types, R.array.Audio229605_track_files);
                needRefresh = expandable;
            }
            if (Audio229605_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }
        else {
            expandable = Playlist.isExpandable(this, R.array.Audio229605_track_types, R.array.Audio229605_track_files);
            if (expandable) {
                needRefresh = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !recreating) {
                    maxAgeMillis = 86400000; // one day in milliseconds
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.Builder defaultPlaylistBuilder = new Playlist.Builder(this);
                final String DEFAULT_FOLDER = "Audio229605/playlist_0";
                defaultPlaylistBuilder.path = DEFAULT_FOLDER;
                Playlist.Builder tracksBuilder = defaultPlaylistBuilder.withTracks(this,
                        R.array.Audio229605_track_files,
                        R.array.Audio229605_track_titles,
                        R.array.Audio229605_track_descriptions,
                        R.array.Audio229605_track_types);
                tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors use the toolbar theme's text colours until the swatch arrives.
        applyColors(-1);
    }

    /**
     * Refresh action from the options menu; null before the menu is built and when needRefresh is
     * false.
     */
    private MenuItem refreshItem;

    /**
     * Share appears as a toolbar action when enabled and is removed otherwise. The refresh item is
     * kept only when needRefresh is set, and a deferred progress request is replayed now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, it checks the submenu entries that match the current modes. Any
     * repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem menuItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatSubmenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here fall through to the base class. The shuffle entries leave handled
     * false even after changing the mode, so the base class sees them too; the repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String shareText = "";
                // Sharing prefers the service's current track: its title when it is not the
                // no_track text, then its link. Without a track it uses the current item of the
                // screen's playlist, and the app name as a last resort.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppResources.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, because refreshList restores it once
                // the expanded playlist arrives.
                saveScroll();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the two dialogs by id. Their content is filled in onPrepareDialog, which also starts
     * the metadata fetch for the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // rebuilt after recreation.
                                showingTrackInfo = false;
                            }
                         })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling aborts the fetch, forgets the pending item and removes the dialog, so
                // the next request creates and prepares it anew; when no fetch is recorded,
                // cancelling changes nothing here.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; otherwise onPrepareDialog skips the
     * statistics fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields for a stream. Without statistics, or with the none() instance
     * (compared by reference), only the title and description are set. With statistics, the
     * station name follows the title after a blank line, and the info block lists online status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are cleared in both cases.
     */
    private void setTrackInfo(AudioItem item, ShoutcastStats stats) {
        String info;
        if (stats == null || stats == ShoutcastStats.none()) {
            trackInfoTitle = item.title;
            info = "";
        }
        else {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getName().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getName() : item.title;
            StringBuilder sb = new StringBuilder();
            sb.append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, stats.bitrate));
            info = sb.toString();
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. It clears the lookup state and posts the dialog swap to
     * handler, so the dialog calls run on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    setTrackInfo(item, stats);
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelListener
     * covers dismissal with back.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Explains the need and, on OK, opens the system write-settings page for this package with
     * REQUEST_CODE_WRITE_SETTINGS; onActivityResult then continues with the storage step using the
     * pending pair stored here.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev677517.app711689"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Group ids for the track context menu, read back by onContextItemSelected; the item id holds
     * the row index instead.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_SEEK_TO_START = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Switches for the context menu entries and their handlers; all of them start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * For the info dialog it fills in the title, then shows artist, album, year, stream statistics
     * and description, each with its heading and divider, only when its text is non-empty. For the
     * progress dialog it starts the lookup for pendingItem: a statistics fetch for streams, tag
     * reading for assets or URLs, or removal of the dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView view;
        View heading, line;
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty title shows the track_has_no_title text.
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied through post, so it runs after the
                        // view has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // A stream whose URI matches lastBadHtml skips the fetch and shows its info
                    // with empty statistics.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(new Audio229605_StreamStatsListener(this, item));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastStats.none());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener metadataListener = new Audio229605_TrackTagsListener(Audio229605.this, item);
                    // Asset tracks are read through an AssetFileDescriptor; all other tracks are
                    // read from their URL.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        metadataTask = assetTask;
                        try {
                            String assetToUse = item.uri;
                            // A lookup restored with the screen starts before the playlist
                            // arrives; the screen's asset folder is used then.
                            String folder = (playlist != null) ? playlist.folder : "Audio229605/playlist_0";
                            // Example: folder "Audio229605/playlist_0" and uri "a.mp3" give
                            // "Audio229605/playlist_0/a.mp3". An empty folder leaves the uri as
                            // the asset path.
                            if (folder != null && !"".equals(folder)) {
                                assetToUse = folder + "/" + assetToUse;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetToUse)});
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened still gets an info dialog without
                            // tags, posted to the main thread after the lookup state is cleared.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio229605_ShowUntaggedTrackInfo(this, item));
                            }
                        }
                    }
                    else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                        metadataTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the progress dialog is removed,
                // posted so that it runs after this preparation has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Saves the scroll position on every pause so restoreScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the playback service with a START intent and binds the cache service, registers any of
     * the four receivers not yet registered, and refreshes the UI. No new bind starts while a
     * previous one is pending or connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev677517.app711689.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev677517.app711689.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The result of bindService marks the binding, so onStop unbinds only what was
            // actually bound.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app711689.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev677517.app711689.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev677517.app711689.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev677517.app711689.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev677517.app711689.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app711689.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app711689.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev677517.app711689.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev677517.app711689.Audio229605.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // When the service has not yet connected, this shows the idle state; onServiceConnected
        // refreshes the UI again.
        updateUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sweep, unbinds both services and unregisters every receiver. Cached views are
     * forgotten and the refresh progress is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (expandable && !Audio229605_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // cancel(true) may interrupt the sweep's thread, unlike the cancel(false) used in
            // updateCache.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service field is kept, because a cancelled sweep may still be reading it.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the views makes the next lookups fetch them again and stops progressUpdater
        // from updating a view that has been forgotten.
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * After a stop, an expandable playlist is refreshed according to the manager's status:
     * EXPANDED runs a new expansion, SAVED reloads the file within the one-day age limit, and
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            AdManager.resume();
            PlaylistStatus status = Audio229605_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000; // one day in milliseconds
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the info dialog content, the lookup state, the refresh flags and the title text so
     * onCreate can rebuild them. The scroll offset is read from the live dialog only while it is
     * showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any metadata lookup and drops the service reference before the base class tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 are the ringtone types stored by requestStoragePermission, and a grant
     * sets the sound for pendingIndex. The pending pair is cleared afterwards for every code,
     * including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }
}
