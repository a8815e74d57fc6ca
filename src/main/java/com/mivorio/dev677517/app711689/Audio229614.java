/*
 * Drives an audio playlist screen: it builds or loads a Playlist, lists it through
 * PlaylistAdapter, and sends playback requests to AudioService by starting it with action intents.
 * Audio229614_PlaylistManager loads, expands and saves the playlist file in the background. The
 * manager, AudioService and AudioCacheService all report back through local broadcasts, so most
 * screen updates arrive in the inner receivers. Services are bound and receivers registered in
 * onStart, and onStop releases them all. The playlist field is shared state: it is replaced when
 * the bound service holds one with the same id or the manager delivers one, and PlaylistCacheTask
 * then reconciles its items with cache records.
 */
package com.mivorio.dev677517.app711689;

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

/**
 * The activity is its own click listener and its own track listener. onCreate registers it on the
 * control buttons, and setupPlaylistAdapter passes it to PlaylistAdapter, which is how
 * onTrackClick and onCreateTrackMenu below are reached.
 */
public class Audio229614 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener
{
    /**
     * -1 means the label id has not been looked up yet. onCreate fills it once from
     * AppResources.getAppLabelRes, and both share paths use it when they fall back to the app name.
     */
    int appLabelRes = -1;

    /**
     * Static, so every instance of this screen sees the same value; isToolbarEnabled reports it to
     * the superclass.
     */
    private static boolean toolbarEnabled = true;

    /**
     * SharedPreferences file that holds the "PLAYLIST_MODE" and "REPEAT_MODE" keys. The list
     * position and current track go to getPreferences(MODE_PRIVATE) instead, which is a separate
     * file.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev677517.app711689.AudioActivity";

    /**
     * One file name ties the manager requests together. The LOAD in startPlaylistLoad, the SAVE in
     * savePlaylistFile, the EXPAND in expandPlaylist and the load PendingIntent built for
     * download-and-play all name this file, so changing it in one place alone would make them
     * refer to different files.
     */
    private static final String PLAYLIST_FILE = "Audio229614_playlist.json";
    /**
     * Set as the builder path both for the fixed playlist built in onCreate and for the empty
     * playlist expandPlaylist hands to the manager, so both kinds of playlist share one directory
     * setting.
     */
    private static final String PLAYLIST_CACHE_DIR = "Audio229614/playlist_1";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GET_TRACK_INFO
     * is the progress dialog whose preparation starts the metadata fetch; showTrackInfo later
     * removes it and opens DIALOG_TRACK_INFO with the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen that requestWriteSettings opens;
     * onActivityResult matches it to resume the sound change that was waiting.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Each value does two jobs: it is the sound kind kept in pendingPermissionType and also the
     * request code of the storage permission request. onRequestPermissionsResult can therefore
     * tell from the code alone which sound type to set.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    // Context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * The group id tells onContextItemSelected which action was chosen, while the item id carries
     * the track position. Every group needs its own value, because two equal constants would be
     * duplicate case labels in that switch and would not compile.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    /**
     * onCreateTrackMenu adds the cache, pause, stop, rewind and delete entries for cacheable tracks
     * that are not live streams, and the play entry (PLAY_GROUP) for every track. The
     * PLAY_NOW_GROUP is handled in onContextItemSelected like it, but no menu offers it.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CACHE_CANCEL_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_NOW_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REWIND_GROUP = 18;
    private static final int CACHED_TRACK_DELETE_GROUP = 19;

    /**
     * Last swatch background color; onToolbarSwatchReady paints the controls bar with it.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It survives recreation through the saved state, and
     * several checks compare it with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * Both pending fields hold -1 when no ringtone, notification or alarm change is waiting.
     * setSoundWithPermission and requestWriteSettings fill them before the user is sent to a
     * permission dialog or the settings screen, and the result handlers reset them to -1 once the
     * request is settled.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast: it is created once with empty text and then retargeted with
     * setText, so rapid mode changes update one toast instead of creating a new one per tap.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls. applyThemeColors recomputes both from the toolbar theme or the
     * swatch; the active one goes to play, pause, previous, next, the title and time texts and to
     * enabled mode indicators, the inactive one to indicators that are off.
     */
    private int activeTintColor = 0xdfffffff;
    private int inactiveTintColor = 0xdfffffff;
    /**
     * serviceBindRequested turns true as soon as bindService is called, serviceBound once
     * onServiceConnected runs. onStart binds only when both are false, so a bind still in progress
     * is not repeated, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Static, so one resolver serves all instances; isParentReachable asks it about this activity
     * under the key "material".
     */
    private static MivorioActivity.ParentResolver parentResolver =
            new MivorioActivity.ParentResolver();

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return toolbarEnabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A background of -1 means the swatch has no color, so the controls keep their current color.
     * The text color is passed on in every case, and a textColor of -1 makes applyThemeColors take
     * it from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                                     int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            // The controls bar inflated in onCreate; when it is not found only the tint colors are
            // updated.
            LinearLayout controlsWrapper = (LinearLayout)this
                    .findViewById(R.id.music_controls);

            if (controlsWrapper != null)
            {
                controlsWrapper.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        super.setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other position
     * goes to playTrack, which starts nothing unless the adapter returns an item for it.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
    }

    /**
     * Every entry uses the track position as its item id and a *_GROUP constant as its group,
     * which is how onContextItemSelected learns both the row and the action. A position outside
     * the playlist produces an empty menu.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                // The track title becomes the header, and the info and play entries are offered
                // only for an item that exists.
                menu.setHeaderTitle(item.title);

                menu.add(
                        TRACK_INFO_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
                menu.add(PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
            }
            else
            {
                // With no item at this valid position the menu keeps only the optional sound and
                // share entries, under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature flag and hasPhoneRadio, which also answers
            // true when no TelephonyManager is available. Notification and alarm sounds are
            // offered on every device.
            if (ringtoneMenuEnabled && hasPhoneRadio())
            {
                menu.add(
                        RINGTONE_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(
                        NOTIFICATION_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(
                        ALARM_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(
                        SHARE_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }

            // Cacheable tracks that are not live streams also get the cache and playback entries.
            if ((item != null) && item.isCacheable() && !(item.type.isStream()))
            {
                menu.add(DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
                menu.add(CACHE_CANCEL_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_seek_to_start);
                menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                menu.add(CACHED_TRACK_DELETE_GROUP, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio229614_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Runs when the write-settings screen opened by requestWriteSettings returns. The result code
     * is not used; canWriteSettings is asked again, and if the permission is now held and a change
     * is pending, setSoundWithPermission resumes it, possibly asking for storage permission next.
     * Without the permission the pending change is dropped. Every request code is also passed to
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((pendingPermissionType != -1) &&
                            (pendingTrackIndex != -1))
                    {
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop need a bound service and do nothing without
     * one; previous and next move only the local selection when isCurrentPlaylist is false, and
     * show an error toast when there is no playlist at all.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    // Hands the whole list to the service and asks it to play the current index,
                    // or index 0 when there is no playlist. The method returns as soon as the
                    // intent is sent, so the break below is reached only when no service is bound.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        int position = 0;

                        if (playlist != null)
                        {
                            position = playlist.getCurrentIndex();
                        }

                        Intent intent =
                                new Intent(
                                        audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                        intent.putExtra(Extras.TRACK_INDEX, position);
                        intent.putExtra(
                                Extras.PLAYER_TYPE,
                                0);

                        startService(intent);

                        return;
                    }

                    break;

                // Pause and stop are sent to the service whichever playlist it holds, while the
                // row menu entries for pause and stop act only on this playlist's current track.
                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    }

                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    }

                    break;

                case R.id.prev:

                    // When the service holds this playlist, the service moves to the previous
                    // track; isCurrentPlaylist being true guarantees audioService is not
                    // null. Otherwise only the selection moves and no playback starts.
                    if (isCurrentPlaylist())
                    {
                        startService(
                                new Intent(
                                        audioService.getPrevAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // Allow moving to another track when not playing
                        playlist.previous();

                        // Rebinds every row after the current index moved, so rows drawn from the
                        // playlist's selection are redrawn.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        // Without a playlist neither the service nor the selection can move, so
                        // only the error toast is shown.
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    break;

                case R.id.next:
                    // Same split as prev: the service advances when it holds this playlist,
                    // otherwise only the local selection moves, using the MANUAL advance reason.
                    if (isCurrentPlaylist())
                    {
                        startService(
                                new Intent(
                                        audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // Allow moving to another track when not playing
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    break;

                // Toggles between the two shuffle modes; any mode other than SEQUENTIAL, as read
                // by getShuffleMode, switches back to SEQUENTIAL. setShuffleMode shows the toast
                // and saves the choice under PLAYLIST_MODE.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a press while
                // ONE_TRACK is set moves to ALL_TRACKS and toasts repeating_all_songs.
                // getRepeatMode reads the saved preference first, so the cycle continues from the
                // stored mode even before a playlist exists.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();

                    switch (mode)
                    {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));

                            break;

                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));

                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));

                            break;
                    }

                    break;
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackMenu. Each known group returns true even when
     * its guard skipped the action, so the menu event ends here; unknown groups and an item id of
     * -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id holds the position of the track
        int position = menuItem.getItemId();

        if (position != -1)
        {
            int groupId = menuItem.getGroupId();

            switch (groupId)
            {
                // pendingTrackInfoItem must be set before showDialog, because onPrepareDialog for
                // DIALOG_GET_TRACK_INFO reads it to choose the fetch; with no item it removes the
                // progress dialog again.
                case TRACK_INFO_GROUP:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            pendingTrackInfoItem = item;

                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                    break;

                // canWriteSettings consults Settings.System.canWrite from API 23 on and answers
                // true below. When the permission is missing, requestWriteSettings records the
                // sound type and position and explains, and onActivityResult resumes the change
                // after the settings screen returns.
                case RINGTONE_GROUP:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(
                                    PERMISSION_REQUEST_RINGTONE,
                                    position);
                        }
                        else
                        {
                            requestWriteSettings(
                                    PERMISSION_REQUEST_RINGTONE,
                                    position);
                        }
                    }

                    break;

                // Same flow as the ringtone entry, with the notification sound type and without
                // the phone radio condition the menu applies to ringtones.
                case NOTIFICATION_GROUP:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(
                                    PERMISSION_REQUEST_NOTIFICATION,
                                    position);
                        }
                        else
                        {
                            requestWriteSettings(
                                    PERMISSION_REQUEST_NOTIFICATION,
                                    position);
                        }
                    }

                    break;

                // Same flow again for the alarm sound.
                case ALARM_GROUP:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(
                                    PERMISSION_REQUEST_ALARM,
                                    position);
                        }
                        else
                        {
                            requestWriteSettings(
                                    PERMISSION_REQUEST_ALARM,
                                    position);
                        }
                    }

                    break;

                // shareIntent stays null after either error toast, so the send activity starts
                // only for an item that was found. The text comes from buildShareText, which adds
                // artist, album, year and a shareable link when the item has them.
                case SHARE_GROUP:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (this.playlist != null)
                        {
                            AudioItem item = this.playlist.getItem(position);

                            if (item != null)
                            {
                                String message =
                                        buildShareText(item);

                                // The app name, resolved through appLabelRes, is used when the
                                // built text is empty.
                                if (message.length() == 0)
                                {
                                    String appName =
                                            AppResources.getAppName(
                                                    this,
                                                    this.appLabelRes);

                                    message = getString(
                                            R.string.listening_to,
                                            appName);
                                }

                                shareIntent =
                                        new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        message);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                // Both play groups start playback of the position the same way, including
                // the service bind that playTrack does when no service is bound yet.
                case PLAY_GROUP:
                case PLAY_NOW_GROUP:
                {
                    playTrack(position);

                    break;
                }

                // Download-and-play builds a play request for this track, wraps it in a
                // PendingIntent and gives it to the cache service as its autoplay intent. Only
                // cacheable items that are not streams qualify, the same test the menu used to
                // offer the entry.
                case DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if ((item != null) &&
                                item.isCacheable() &&
                            !(item.type.isStream()))
                        {
                            // RequestCodes.next supplies a fresh request code. With flags 0,
                            // PendingIntent.getService returns an existing matching PendingIntent
                            // unchanged, and extras are not part of that match, so a reused code
                            // could hand over an earlier intent with an older track index.
                            int requestCode = RequestCodes.next();

                            // Create PendingIntent to cache track then play it
                            Intent intent =
                                    new Intent(
                                            "com.mivorio.dev677517.app711689.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);

                            intent.putExtra(Extras.TRACK_INDEX, position);
                            intent.putExtra(Extras.PLAYER_TYPE, 0);

                            if (playlist != null)
                            {
                                intent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                            }

                            String prefix = Audio229614_PlaylistManager.getActionPrefix();

                            intent.putExtra(Extras.PLAYLIST_MANAGER_PREFIX, prefix);

                            String title = item.title;

                            if ((title != null) &&
                                !(title.isEmpty()))
                            {
                                intent.putExtra(Extras.TITLE, title);
                            }

                            // The play intent carries a PendingIntent that loads PLAYLIST_FILE
                            // through this screen's playlist manager. A fixed playlist is saved
                            // there first (onStop saves only an expandable one), so the manager
                            // runs that SAVE before the LOAD.
                            if (!this.playlistExpandable)
                            {
                                savePlaylistFile();
                            }

                            // The load request gets its own PendingIntent under another fresh code
                            // and travels inside the play intent under PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Audio229614_PlaylistManager
                                    .createLoadIntent(
                                            this,
                                            PLAYLIST_FILE);

                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0);

                            intent.putExtra(
                                    Extras.PLAYLIST_LOAD_INTENT,
                                    loadPendingIntent);

                            PendingIntent audioPendingIntent =
                                    PendingIntent.getService
                                            (this, requestCode, intent, 0);

                            if (audioPendingIntent != null)
                            {
                                // A bound cache service gets the pending play intent through a
                                // direct download call; otherwise a DOWNLOAD start request carries
                                // the URI, AUTOPLAY true and the same PendingIntent as extras.
                                if (this.cacheService != null)
                                {
                                    this.cacheService.download(
                                            item.uri,
                                            false,
                                            true,
                                            audioPendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent =
                                            new Intent(
                                                    "com.mivorio.dev677517.app711689.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    cacheIntent.putExtra(
                                            Extras.FROM_URI,
                                            item.uri);

                                    cacheIntent.putExtra(
                                            Extras.AUTOPLAY,
                                            true);

                                    cacheIntent.putExtra(
                                            Extras.AUTOPLAY_INTENT,
                                            audioPendingIntent);

                                    startService(cacheIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }

                    break;

                // Queues a plain download without playback: through startDownload when the cache
                // service is bound, otherwise by starting the service with AUTOPLAY false.
                case DOWNLOAD_GROUP:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if ((item != null) &&
                                item.isCacheable() &&
                            !(item.type.isStream()))
                        {
                            // Use the bound cache service if there is one,
                            // otherwise start it with a download request
                            if (cacheService == null)
                            {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev677517.app711689.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra(Extras.FROM_URI, item.uri);
                                intent.putExtra(Extras.AUTOPLAY, false);

                                startService(intent);
                            }
                            else
                            {
                                cacheService.startDownload(item.uri);
                            }
                        }
                    }

                    break;

                // Cancelling needs a bound cache service; without one this entry does nothing.
                case CACHE_CANCEL_GROUP:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }

                    break;

                // Deletion works with or without a binding, through deleteCachedFile or through a
                // DELETE start request carrying the URI.
                case CACHED_TRACK_DELETE_GROUP:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            if (this.cacheService == null)
                            {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev677517.app711689.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra(Extras.FROM_URI, item.uri);

                                startService(intent);
                            }
                            else
                            {
                                this.cacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }

                    break;

                // Pause acts only when this row is the current track of the playlist the service
                // holds; for any other row the entry does nothing. Autoplay is switched off and
                // the start position reset before the pause is sent.
                case PAUSE_GROUP:
                    if ((this.audioService != null) &&
                            (this.playlist != null) &&
                            this.playlist.sameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.startPosition = 0;

                        this.audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(
                                        this.audioService.getPauseAction(),
                                        null,
                                        this,
                                        this.audioService.getClass());

                        startService(intent);
                    }

                    break;

                // Stop follows the same rule as pause: it acts only on the service's current track
                // of this playlist.
                case STOP_GROUP:
                    if ((this.audioService != null) &&
                            (this.playlist != null) &&
                            this.playlist.sameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.startPosition = 0;

                        this.audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(
                                        this.audioService.getStopAction(),
                                        null,
                                        this,
                                        this.audioService.getClass());

                        startService(intent);
                    }

                    break;

                // Rewind on the service's current track seeks the player to 0 and, when bound,
                // sets the cached position to 0; on any other row only the cached position is
                // reset, which needs the cache service. The rows are redrawn only when one of
                // these ran.
                case REWIND_GROUP:
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        boolean changed = false;

                        if (this.playlist.sameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.startPosition = 0;

                            this.audioService.setAutoPlay(false);

                            this.audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setPosition(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPosition(this.playlist.getUri(position), 0);

                            changed = true;
                        }

                        if (changed)
                        {
                            // Force recyclerView to be refreshed
                            RecyclerView.Adapter adapter =
                                    this.recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                default:

                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order matters here: the broadcast manager must exist before onStart registers receivers, the
     * controls must be inflated before their buttons are wired, the recycler view and layout
     * manager must exist before setupPlaylistAdapter, and the restored track info flags must be
     * read before maxAge is chosen below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio229614_activity_title);

        // Inflate the music controls using a view stub
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            // The layout must be set before inflate. With View.NO_ID the inflated root keeps
            // the id from its own layout instead of taking the stub's id.
            musicControlsStub.setLayoutResource(R.layout.music_controls);

            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields so updatePlayPauseButtons can swap their
        // visibility; it looks them up itself if they are still null.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous and next need only the listener, so they stay local.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        findViewById(R.id.stop).setOnClickListener(this);

        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
                (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Must be set before setupPlaylistAdapter runs, since that method returns early without
        // it. setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
        // size, so it can skip a relayout.
        this.recyclerView =
                (RecyclerView)findViewById(R.id.recycler);

        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(layoutManager);

        if (this.appLabelRes == -1)
        {
            this.appLabelRes = AppResources.getAppLabelRes(this);
        }

        // True when the activity is recreated while a track info dialog was showing or a fetch was
        // pending; it later makes the playlist load use a max age of 0.
        boolean fetchingTrackInfo = false;

        if (savedInstanceState != null)
        {
            boolean showingTrackInfoLocal =
                    savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);

            fetchingTrackInfo = showingTrackInfoLocal;
            this.showingTrackInfo = showingTrackInfoLocal;
            // Restoring lastBadHtml keeps isNewHtml treating the same stream URI as it did before
            // recreation.
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_7HTML);
            // An item here means a fetch was running when state was saved. The managed progress
            // dialog, restored by the framework, runs onPrepareDialog again and starts a new fetch
            // for this item.
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACKINFO);

            if (pendingTrackInfoItem != null)
            {
                fetchingTrackInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);

            trackInfoAlbum =
                    savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);

            trackInfoArtist =
                    savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);

            trackInfoYear =
                    savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);

            trackInfoShoutcast =
                    savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);

            trackInfoDescription =
                    savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY =
                    savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

            this.statusText =
                    savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);

            // Shows the restored title at once, before any service connects; updatePlayerUi may
            // replace it later.
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            // These flags come from onSaveInstanceState. needRefreshAction keeps the refresh item
            // in the options menu, and startProgressWhenActionReady makes onCreateOptionsMenu
            // restart its spinner.
            this.startProgressWhenActionReady =
                    savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);

            this.needRefreshAction =
                    savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);

            this.playlistExpandable =
                    savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // AUTOPLAY_TRACK names a track to start on launch, -1 when absent. setupPlaylistAdapter or
        // onServiceConnected consumes it, whichever first has both a playlist and a service.
        Intent intent = getIntent();

        if (intent != null)
        {
            this.autoPlayTrackIndex =
                    intent.getIntExtra(Extras.AUTOPLAY_TRACK, -1);
        }

        this.playFirstPending = false;

        // When the manager is idle the playlist source is decided now: an expandable playlist is
        // loaded from PLAYLIST_FILE by the manager, a fixed one is built right here from the
        // resource arrays. When the manager is busy the playlist arrives later through
        // PlaylistManagerReceiver, so only flags are set and the spinner restarted.
        if (!Audio229614_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio229614_track_types,
                            R.array.Audio229614_track_files);

            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;

                // maxAge is 86400000 ms (24 hours) normally and 0 when a track info dialog or
                // fetch is being restored.
                long maxAge = (!(showingTrackInfo ||
                        fetchingTrackInfo)) ? 86400000L : 0L;

                startPlaylistLoad(maxAge);
            }
            else
            {
                // The fixed playlist is built synchronously from the same four resource arrays
                // that the manager's EXPAND request names, with shuffle and repeat taken from the
                // saved preferences.
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.path = PLAYLIST_CACHE_DIR;
                builder = builder.withTracks(
                        this,
                        R.array.Audio229614_track_files,
                        R.array.Audio229614_track_titles,
                        R.array.Audio229614_track_descriptions,
                        R.array.Audio229614_track_types);

                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is the class name. Every sameAs check against the service's playlist
                // relies on it, and expandPlaylist builds its playlist with the same id, so the
                // two must match.
                builder.ownerClassName = this.getClass().getName();

                // audioService and cacheService are still null in onCreate, since only the
                // connection callbacks after the binds in onStart set them. setupPlaylistAdapter
                // therefore runs neither the cache pass nor autoplay from here; both wait for the
                // connections.
                this.playlist = builder.build();

                setupPlaylistAdapter();
            }
        }
        else
        {
            // With saved state the flags restored above are kept; only a fresh start recomputes
            // them.
            if (savedInstanceState == null)
            {
                this.playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio229614_track_types,
                                R.array.Audio229614_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }

            // startRefreshProgress only records the request at this point, because refreshMenuItem
            // is still null before the options menu exists; onCreateOptionsMenu then starts the
            // spinner.
            if (Audio229614_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

    	// Set the hardware buttons to control the music
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        this.applyThemeColors(-1);
    }

    /**
     * Text and scroll offset of the track info dialog. setTrackInfo fills the text fields,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be rebuilt without a new fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched, null when no fetch is pending. It is saved in the
     * instance state and cleared by showTrackInfo, the progress dialog's cancel listener,
     * onDestroy and a failed asset open.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a track URI in isNewHtml; when they match, the Shoutcast stats fetch is
     * skipped.
     */
    volatile String lastBadHtml;
    /**
     * True while DIALOG_TRACK_INFO is open: showTrackInfo sets it before showing the dialog, and
     * the OK button and cancel listener clear it. onPrepareDialog fills the views only while it is
     * true, and onSaveInstanceState reads the scroll offset only then.
     */
    boolean showingTrackInfo;

    /**
     * Each id is created once and reused until removeDialog; the changing content is filled in
     * onPrepareDialog, which runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's text and scroll views.
                this.trackInfoView =
                        LayoutInflater
                                .from(this)
                                .inflate(
                                        R.layout.audio_track_info,
                                        null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    // OK and cancel both clear showingTrackInfo, so a later
                                    // recreation does not treat the dialog as still open.
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();

                break;

            case DIALOG_GET_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(
                        getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch with interruption, forgets the
                // item and removes the dialog, so the next request creates it afresh. With no task
                // recorded the dialog just closes.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is on. When
     * the old list differs and has another id, the method returns without handing it over.
     * Example: the service is on index 3, but index 3 of the new list holds another item and the
     * playing item sits at 5; indexOf, or indexOfUri if that fails, finds 5 and the new list's
     * current index becomes 5.
     */
    private void applyPlaylistToService(Playlist playlist)
    {
        if ((audioService != null) && (playlist != null))
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.clearMatchCache();

                // When isEqualTo accepts the old list, the index matching is skipped and only the
                // playback state is copied.
                if (!oldPlaylist.isEqualTo(this.playlist))
                {
                    if (!oldPlaylist.sameAs(playlist))
                    {
                        return;
                    }

                    // Apply current track to new playlist
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();

                    // The old index is kept only if the new playlist's item there is the one the
                    // service is playing; otherwise the new playlist is searched.
                    if ((currentTrackIndex != -1) &&
                        (AudioItem.areSame(
                            playlist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())))
                    {
                        // currentTrackIndex is already set properly
                    }
                    else
                    {
                        AudioItem item = audioService.getCurrentItem();

                        // With no current item on the service the index becomes -1, and it is
                        // applied only if isValidIndex accepts it.
                        if (item != null)
                        {
                            currentTrackIndex = playlist.indexOf(item);

                            if (currentTrackIndex == -1)
                            {
                                // Try to match it by URI
                                currentTrackIndex = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentTrackIndex))
                    {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Always make new playlist's state the same as old one
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist yet, in which case the new list is
            // handed over without any index matching or state copy.
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
        }
    }

    private void showToast(String message)
    {
        if ((message != null) &&
                (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With color -1 the active tint is the primary text color of the toolbar theme, or its
     * previous value when the theme attribute is missing. The inactive tint is the theme's
     * secondary text color derived from the active one, and equals the active one without a theme.
     * Play, pause, previous, next and the title and time texts then get the active tint, shuffle
     * and repeat the inactive one until their icon updates run.
     */
    private void applyThemeColors(int color)
    {
        // Get the swatch colors
        if (color == -1)
        {
            int themeResId =
                    ThemeUtils.resolveAttrId(
                            this,
                            R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.resolveTheme(this, themeResId));

                this.activeTintColor = color;
            }
        }
        else
        {
            this.activeTintColor = color;
        }

        this.inactiveTintColor = this.activeTintColor;
        int themeResId = ThemeUtils.resolveAttrId(
                this,
                R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            this.inactiveTintColor =
                    ThemeUtils.getSecondaryTextColor(
                            ThemeUtils.resolveTheme(this, themeResId),
                            this.activeTintColor);
        }

        // Set the play and pause button colors
        ImageView button = (ImageView)findViewById(R.id.play);

        if (button != null)
        {
            button.setColorFilter(
                    this.activeTintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);

        if (button != null)
        {
            button.setColorFilter(
                    this.activeTintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Set the title text color
        TextView textView =
                (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(this.activeTintColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(this.activeTintColor);
        }

        button = (ImageView)findViewById(R.id.prev);

        if (button != null)
        {
            button.setColorFilter(
                    this.activeTintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);

        if (button != null)
        {
            button.setColorFilter(
                    this.activeTintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setColorFilter(
                    this.inactiveTintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setColorFilter(
                    this.inactiveTintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(this.activeTintColor);
        }
    }

    /**
     * Share and refresh items are removed from the inflated menu when their flags are off.
     * refreshMenuItem is the item startRefreshProgress expands, and a progress request made before
     * the menu existed is honoured here through startProgressWhenActionReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();

        // Create the menu from audio_list_options_menu.xml
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                // Always display the share action icon
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenActionReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so it does not outlive the activity; audioService is dropped here,
     * while unbinding is left to onStop.
     */
    @Override
    public void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * handled stays false for unlisted items and for both shuffle items, so those also reach the
     * superclass; repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Shows a no-current-track toast in every case; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(
                        Audio229614.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();

                handled = true;

                break;

            // The list position is saved before the expansion replaces the playlist, since
            // setupPlaylistAdapter restores it from the preferences afterwards.
            case R.id.refresh:
            {
                this.saveListPosition();

                this.expandPlaylist();

                handled = true;

                break;
            }

            case R.id.stop:
                if (this.audioService != null)
                {
                    startService(
                            new Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass()));
                }

                handled = true;

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);

                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);

                    handled = true;
                }

                break;

            // Share text is chosen in order: the service's track title (unless it is the no_track
            // placeholder) followed by the item's URI when hasShareableLink allows, then
            // buildShareText of this playlist's current item, then the app name. Example: title
            // "Song" with a shareable link gives listening_to with "Song", a space and the URI.
            case R.id.share:
            {
                String message = "";

                if ((this.audioService != null) &&
                        this.audioService.hasTrack())
                {
                    String trackTitle = this.audioService.getTrackTitle();

                    if ((trackTitle != null) &&
                            (trackTitle.length() > 0) &&
                            !(trackTitle.equals(
                                    getString(R.string.no_track))))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasShareableLink())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                }
                else if ((this.playlist != null) &&
                         (this.playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = this.playlist.getCurrentItem();

                    message = buildShareText(currentItem);
                }

                if (message.length() == 0)
                {
                    String appName =
                            AppResources.getAppName(this, this.appLabelRes);

                    message = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);

                handled = true;

                break;
            }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The list position, play state and current index are written on each pause, so
     * setupPlaylistAdapter can scroll back to the position later.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        this.saveListPosition();

        this.retainingInstance = false;
    }

    /**
     * For DIALOG_GET_TRACK_INFO the fetch is chosen by source: a stream gets a stats fetch unless
     * isNewHtml rejects its URI, an asset gets AssetMetadataTask on its file descriptor, and
     * anything else UrlMetadataTask on its URI. The listeners receive the results; with no pending
     * item the progress dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_GET_TRACK_INFO:
            {
                final AudioItem item = pendingTrackInfoItem;

                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        // A stream whose URI equals lastBadHtml skips the network fetch and shows
                        // title and description at once, with no stream stats.
                        if (isNewHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;

                            ShoutcastFetchTask task = new ShoutcastFetchTask(
                                    new Audio229614_StreamStatsListener(this, item));

                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});

                            return;
                        }

                        showTrackInfo(item, ShoutcastStats.none());

                        return;
                    }

                    pendingTrackInfoItem = item;

                    TrackInfoListener tagListener =
                            new Audio229614_TrackTagsListener(Audio229614.this, item);

                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                        trackInfoTask = assetTask;

                        try
                        {
                            // The asset path joins the playlist folder and the item URI: folder
                            // "music" and URI "a.mp3" give "music/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            String path = ((folder != null) && !"".equals(folder))
                                    ? folder + "/" + fileName : fileName;

                            // openFd throws IOException when the asset is missing or stored
                            // compressed, which lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Posted rather than run inline, so the untagged info is shown after
                            // onPrepareDialog has returned.
                            if (handler != null)
                            {
                                handler.post(new Audio229614_ShowUntaggedTrackInfo(this, item));
                            }

                            return;
                        }
                    }

                    UrlMetadataTask fileTask = new UrlMetadataTask(tagListener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});

                    return;
                }

                // Nothing to fetch: the removal is posted so it runs after onPrepareDialog
                // returns, not during the dialog's own preparation.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }

                break;
            }

            case DIALOG_TRACK_INFO:
                // Views are filled only while showingTrackInfo is true. Each optional section
                // (artist, album, year, stream stats, description) shows its heading, divider line
                // and text only when its string is non-empty and hides all three otherwise; an
                // empty title shows track_has_no_title.
                if (this.showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView;
                    View heading;

                    textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(R.string.track_has_no_title);
                        }
                    }

                    // Artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The saved offset is applied in a posted runnable, after the
                                // description text set above has been laid out; ScrollView clamps
                                // scrollTo to its content, so scrolling before layout could lose
                                // the offset.
                                scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(
                                                0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                break;
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is prepared; any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem =
                menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {
            SubMenu submenu = shuffleModeItem.getSubMenu();

            if (submenu != null)
            {
                int id =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;

                MenuItem submenuItem = submenu.findItem(id);

                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem =
                menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu submenu = repeatModeItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;

                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;

                        break;

                    case OFF:
                        break;
                }

                MenuItem submenuItem = submenu.findItem(id);

                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type passed by setSoundWithPermission, so a grant for
     * PERMISSION_REQUEST_ALARM sets the pending track as alarm sound. A refusal does nothing more,
     * and the pending fields are cleared after every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED))
                {
                    this.startSetRingtoneService(
                            this.pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }

                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED))
                {
                    this.startSetRingtoneService(
                            this.pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED))
                {
                    this.startSetRingtoneService(
                            this.pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Runs when the stopped screen comes back. For an expandable playlist the manager status
     * decides: EXPANDED starts a new expansion and SAVED a load accepting a file up to 86400000 ms
     * old; other statuses change nothing. AdManager.resume is called only on that expandable path.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status =
                    Audio229614_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.startPlaylistLoad(
                        86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every dialog text field is written each time. The scroll offset is read live from the dialog
     * view only while it is showing; otherwise its key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable(SAVED_STATE_GETTING_TRACKINFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(SAVED_STATE_LAST_BAD_7HTML, lastBadHtml);

        savedInstanceState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            // Save the scroll position
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(
                SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY,
                this.startProgressWhenActionReady);

        savedInstanceState.putBoolean(
                SAVED_STATE_NEED_REFRESH_ACTION,
                this.needRefreshAction);

        savedInstanceState.putBoolean(
                SAVED_STATE_PLAYLIST_IS_EXPANDABLE,
                this.playlistExpandable);

        savedInstanceState.putString(
                SAVED_STATE_STATUS_TEXT,
                this.statusText);
    }

    /**
     * Each bind and registration is guarded, so repeated onStart calls do not bind or register
     * twice. updatePlayerUi runs now with whatever service reference exists and again from
     * onServiceConnected.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound
                && !serviceBindRequested) {
            serviceBindRequested = true;

            // The START action with player type 0 is used only for binding with BIND_AUTO_CREATE;
            // this intent is not sent through startService.
            Intent intent =
                    new Intent(
                            "com.mivorio.dev677517.app711689.audio.action.START",
                            null,
                            this,
                            AudioService.class);

            intent.putExtra(
                    Extras.PLAYER_TYPE,
                    0);

            bindService(
                    intent,
                    playerServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            // cacheServiceBound takes the bindService result, so it is true as soon as binding has
            // started; onServiceConnected sets it again.
            cacheServiceBound = bindService(
                    new Intent(this, AudioCacheService.class),
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev677517.app711689.AudioCache.broadcast.STATUS_CHANGE");

            filter.addAction("com.mivorio.dev677517.app711689.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();

            // All four receivers go through the local broadcast manager, so only broadcasts sent
            // inside this app process reach them.
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Create broadcast receivers
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev677517.app711689.broadcast.STATE_CHANGED");

            filter.addAction(
                    "com.mivorio.dev677517.app711689.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction(
                    "com.mivorio.dev677517.app711689.broadcast.POSITION_CHANGED");

            filter.addAction(
                    "com.mivorio.dev677517.app711689.broadcast.TRACK_CHANGED");

            filter.addAction(
                    "com.mivorio.dev677517.app711689.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager
                        .registerReceiver(
                                audioServiceReceiver,
                                filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev677517.app711689.SetRingtoneService.RINGTONE_SET");

            filter.addAction(
                    "com.mivorio.dev677517.app711689.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager
                        .registerReceiver(
                                setRingtoneReceiver,
                                filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction(
                "com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction(
                "com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction(
                "com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction(
                "com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager
                        .registerReceiver(
                                playlistManagerReceiver,
                                filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Expandable playlists are saved unless the manager is already saving or expanding. The cache
     * pass is cancelled with interruption, both services unbound and all four receivers
     * unregistered, with each reference nulled so onStart registers them again. The cached title
     * and seek bar views are dropped and the spinner stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable &&
            !Audio229614_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still pending is unbound too, so its connection does not outlive the screen.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // cacheService is kept, because a cancelled pass may still be reading it.
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager
                    .unregisterReceiver(
                            audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (cacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);

            cacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager
                    .unregisterReceiver(
                            setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager
                    .unregisterReceiver(
                            playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Clear obsolete views
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Receives the audio service's local broadcasts while the screen is started, and ignores them
     * unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylist())
            {
                // Ignore any changes being reported by
                // services not associated with this playlist
                return;
            }

            // For STATE_CHANGED each state ends with a full row redraw and a fresh cache pass, so
            // the rows' play and cache states follow the service.
            if ("com.mivorio.dev677517.app711689.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra(Extras.STATE);

                // Enum.valueOf throws for a null or unknown name, so the STATE extra must always
                // be an AudioService.PlaybackState constant name.
                AudioService.PlaybackState audioServiceState =
                        AudioService.PlaybackState.valueOf(state);

                switch (audioServiceState)
                {
                    // Preparing: the new title is shown, the pause button replaces play, the time
                    // stops blinking and progress restarts at 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // Stopped: the seek bar is looked up again because onStop may have dropped it,
                    // reset to 0, and the title cleared unless the placeholder is showing.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) &&
                            !(statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }

                        break;

                    // Playing: updatePlayerUi reads duration and position and schedules
                    // progressUpdater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Paused: the current time blinks until stopBlinking runs on the next
                    // Preparing, Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                }

                // Force recyclerView to be refreshed
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                startCacheSync();
            }
            else if ("com.mivorio.dev677517.app711689.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while no seek bar is known.
                if (seekBar != null)
                {
                    int position =
                            intent.getIntExtra(
                                    Extras.SEEK_POSITION, 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(
                            TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev677517.app711689.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows the no_track placeholder instead.
                String nowPlayingText =
                        intent.getStringExtra(Extras.NOW_PLAYING_TEXT);

                if ((nowPlayingText == null) ||
                        (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped) && (statusText != null) &&
                        !(statusText.equals(getString(R.string.no_track))))
                {
                    // Keep the title cleared while stopped
                    nowPlayingText = "";
                }

                Audio229614.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev677517.app711689.broadcast.TRACK_CHANGED".equals(action))
            {
                // The track is already initialized by the Preparing state
            }
            else if ("com.mivorio.dev677517.app711689.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title as it is.
                String message = 
                    intent.getStringExtra(Extras.ERROR_MESSAGE);

                if (message != null)
                {
                    Audio229614.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A cache entry changed its state, which the rows show: redraw them. A loaded cache
            // map is swept again, as the sweep at binding may have run before it was loaded.
            RecyclerView.Adapter adapter = (recyclerView != null) ? recyclerView.getAdapter() : null;

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            if ("com.mivorio.dev677517.app711689.AudioCache.broadcast.LOADED".equals(intent.getAction()))
            {
                startCacheSync();
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog run there and may touch dialogs.
     */
    final Handler handler = new Handler();

    /**
     * Views cached on first lookup. trackTitleView and seekBar are dropped in onStop and looked up
     * again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onServiceConnected; null before that and again after onDestroy.
     */
    private AudioService audioService;
    /**
     * Set in onServiceConnected of the cache connection; unbinding in onStop does not clear it.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    /**
     * Current playlist: built in onCreate, replaced by manager broadcasts, or replaced by the
     * service's own instance in onServiceConnected when both have the same id.
     */
    private Playlist playlist;
    /**
     * Null until onCreateOptionsMenu runs and whenever the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists; decides whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Selects between the manager's LOAD and EXPAND path and the fixed build in onCreate, and
     * decides whether onStop saves and onRestart reloads the file.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both a playlist and a service exist, unless
     * autoPlayTrackIndex asks for another track.
     */
    private boolean playFirstPending;
    /**
     * Track named by the launch intent, -1 when none is waiting.
     */
    private int autoPlayTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * Set when a spinner was requested before the refresh item existed.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean retainingInstance;

    private View trackInfoView;

    /**
     * True from the start of cache binding until onStop or a disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Feature switches for the row menu and the share action; each is checked when the menu is
     * built and again when its item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Extras constants
    static final class Extras
    {
        /**
         * Intent extra keys shared with the services and the manager, so a sender and its receiver
         * must use the same constant; AUTOPLAY_TRACK is the short key read from the intent that
         * starts this screen.
         */
        public static final String AUTOPLAY =
                "com.mivorio.dev677517.app711689.extra.AUTOPLAY";
        public static final String AUTOPLAY_INTENT =
                "com.mivorio.dev677517.app711689.extra.AUTOPLAY_INTENT";
        public static final String AUTOPLAY_TRACK =
                "AutoPlayTrack";

        static final String FILENAME =
                "com.mivorio.dev677517.app711689.PlaylistManager.extra.FILENAME";

        static final String FROM_NOTIFICATION =
                "fromNotification";

        public static final String FROM_URI =
                "com.mivorio.dev677517.app711689.extra.FROM_URI";

        static final String PLAYLIST_LOAD_INTENT =
                "com.mivorio.dev677517.app711689.extra.PLAYLIST_LOAD_INTENT";

        static final String MAX_AGE_MILLISECS =
                "com.mivorio.dev677517.app711689.PlaylistManager.extra.MAX_AGE_MILLISECS";

        static final String FILES_RES_ID =
                "com.mivorio.dev677517.app711689.PlaylistManager.extra.FILES_RES_ID";

        static final String TITLES_RES_ID =
                "com.mivorio.dev677517.app711689.PlaylistManager.extra.TITLES_RES_ID";

        static final String DESCRIPTIONS_RES_ID =
                "com.mivorio.dev677517.app711689.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

        static final String TRACK_TYPES_RES_ID =
                "com.mivorio.dev677517.app711689.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        static final String SAVE_AFTER_EXPANDING =
                "com.mivorio.dev677517.app711689.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * Carries a PlaylistStatus constant name in ERROR broadcasts; PlaylistManagerReceiver
         * passes it to valueOf, which throws for any other text.
         */
        static final String STATUS =
                "com.mivorio.dev677517.app711689.PlaylistManager.extra.STATUS";

        public static final String PLAYER_TYPE =
                "com.mivorio.dev677517.app711689.extra.PLAYER_TYPE";

        static final String PLAYLIST_ID =
                "com.mivorio.dev677517.app711689.extra.PLAYLIST_ID";

        static final String PLAYLIST_MANAGER_PREFIX =
                "com.mivorio.dev677517.app711689.extra.PLAYLIST_MANAGER_PREFIX";

        /**
         * Carries an AudioService.PlaybackState constant name; see AudioServiceReceiver.
         */
        static final String STATE =
                "com.mivorio.dev677517.app711689.extra.STATE";

        public static final String TITLE =
                "com.mivorio.dev677517.app711689.extra.TITLE";

        public static final String TRACK_INDEX =
                "com.mivorio.dev677517.app711689.extra.TRACK_INDEX";
        public static final String SEEK_POSITION =
                "com.mivorio.dev677517.app711689.extra.SEEK_POSITION";
        public static final String ERROR_MESSAGE =
                "com.mivorio.dev677517.app711689.extra.ERROR_MESSAGE";
        public static final String NOW_PLAYING_TEXT =
                "com.mivorio.dev677517.app711689.extra.NOW_PLAYING_TEXT";
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each pair must use the
     * same key.
     */
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION =
            "NeedRefreshAction";
    private static final String SAVED_STATE_STATUS_TEXT =
            "StatusText";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";

    // Blinks the current time while paused
    private Blinker blinker = new Blinker(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Each tick shows currentTimeView when blinkVisible is true and hides it
                    // otherwise, then flips the flag; starting from false, the first tick hides
                    // the time and the second shows it. stopBlinking makes it visible again.
                    if (currentTimeView != null)
                    {
                        if (Audio229614.this.blinkVisible)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        Audio229614.this.blinkVisible =
                                !Audio229614.this.blinkVisible;
                    }
                }
            });
    /**
     * Visibility flag the blinker flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * On connection the service is taken from the LocalBinder, the controls are refreshed, the
     * playlists are reconciled, a waiting autoplay runs, and the indicators and cache rows catch
     * up.
     */
    private ServiceConnection playerServiceConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(
                        ComponentName className, IBinder service)
                {
                    // Get associated service
                    audioService =
                            (AudioService) ((LocalBinder) service).serviceRef.get();

                    serviceBound = true;

                    updatePlayerUi();

                    // A paused service on this playlist makes the time blink at once, so the
                    // paused look appears without waiting for a state broadcast.
                    if ((audioService != null) &&
                            isCurrentPlaylist() &&
                            (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }

                    // Ensure that service's playlist is the
                    // same as activity's
                    if ((playlist != null) && (audioService != null))
                    {
                        // An empty service gets this screen's list; a service list with the same
                        // id replaces this screen's list and the adapter's, so both sides then
                        // share one object and its current index; otherwise the service keeps
                        // playing its own list.
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if ((servicePlaylist == null) ||
                                (servicePlaylist.size() == 0))
                        {
                            // Set service playlist
                            audioService.setPlaylist(playlist);

                            audioService.startPosition = 0;

                            audioService.setAutoPlay(false);
                        }
                        else if (playlist.sameAs(servicePlaylist))
                        {
                            // Use the service's playlist with the same id
                            playlist = servicePlaylist;

                            audioService.startPosition = 0;

                            audioService.setAutoPlay(false);

                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                            }
                        }
                        // else the service keeps its own playlist

                        if (autoPlayTrackIndex >= 0)
                        {
                            // Here the launch track is played without checking the service state;
                            // both waiting requests are cleared after use.
                            playTrack(autoPlayTrackIndex);

                            autoPlayTrackIndex = -1;
                            playFirstPending = false;
                        }
                        else if (playFirstPending)
                        {
                            playTrack(0);

                            playFirstPending = false;
                        }
                    }

                    // Indicators are refreshed now that getShuffleMode and getRepeatMode could
                    // fall back to the service.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    startCacheSync();
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    serviceBound = false;
                }
            };
    /**
     * Selects audio_cache.dat and then requests a merge of this screen's cache file, in that
     * order, and starts a cache pass, since none could run before the cache service existed.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(
                    ComponentName className, IBinder service)
                {
                    // Get associated service
                    cacheService =
                            (AudioCacheService) ((LocalBinder) service).serviceRef.get();

                    cacheServiceBound = true;

                    cacheService.useCacheFile(
                        "audio_cache.dat");

                    cacheService.requestMerge(
                        "Audio229614_cache.dat");

                    startCacheSync();
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    // A disconnect clears the binding flag and cacheSession but keeps
                    // cacheService.
                    cacheServiceBound = false;
                    cacheSession = null;
                }
            };

    /**
     * Re-posts itself on the seek bar every 1000 ms while isPlaying is true, so it stops by itself
     * after a pause or stop, or when no seek bar is known. A position of -1 goes to setProgress,
     * which SeekBar clamps to 0, while the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * One background pass over the playlist comparing each cache record with its file and with the
     * service's play state. It returns whether any record changed, and onPostExecute redraws the
     * rows only then.
     */
    final class PlaylistCacheTask
            extends AsyncTask<Void, Void, Boolean>
    {
        Audio229614 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean cacheUpdated = false;

            if ((activity.playlist != null) &&
                    (activity.cacheService != null))
            {
                // Both NetworkPolicy answers are read once, so one pass applies the same policy to
                // every item.
                boolean keepCache =
                        NetworkPolicy.shouldKeepCache();

                boolean autoDownload =
                        NetworkPolicy.shouldDownload();

                if (activity.audioService != null)
                {
                    boolean samePlaylist =
                            activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, current is AudioItem.empty(), and
                    // isCurrent is only ever used together with samePlaylist.
                    AudioItem current = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // isCancelled is checked before each item, so a pass replaced by
                    // startCacheSync or cancelled in onStop stops between items.
                    for (int i = 0;
                            (i < itemCount) &&
                            !(isCancelled());
                            i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(current);

                            // Items without a cache record skip the file checks but still get the
                            // play-state update below.
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);

                                // A record marked downloaded whose file is missing is marked not
                                // downloaded. When NetworkPolicy.shouldKeepCache() is false, file
                                // stays null, so every downloaded record is marked not downloaded.
                                if (cacheItem.pinned)
                                {
                                    File file = null;

                                    if ((keepCache) &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0))
                                    {
                                        file =
                                                new File(
                                                        activity.cacheService.getCachedFilePath(
                                                                cacheItem.filePath));
                                    }

                                    if (!((file != null) &&
                                            (file.exists())))
                                    {
                                        activity.cacheService.setCached(
                                                uri,
                                                false);

                                        cacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded record is confirmed with setCached(true) when
                                    // its file exists and reset to NONE otherwise; either way the
                                    // pass counts as changed.
                                    File file = null;

                                    if ((keepCache) &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0))
                                    {
                                        file =
                                                new File(
                                                        activity.cacheService.getCachedFilePath(
                                                                cacheItem.filePath));
                                    }

                                    if ((file != null) && file.exists())
                                    {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(
                                                uri,
                                                CacheItem
                                                        .CacheState
                                                        .NONE);
                                    }

                                    cacheUpdated = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState oldItemState =
                                        cacheItem.state;

                                // A queued record starts downloading only when
                                // NetworkPolicy.shouldDownload() allows it and the item is cacheable
                                // and not a live stream. A record still marked PLAYING or
                                // STREAMING that is no longer the current track is set to STOPPED.
                                if (autoDownload &&
                                        (oldItemState ==
                                        CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() &&
                                        !(item.type.isStream()))
                                    {
                                        activity
                                                .cacheService
                                                .startDownload(item.uri);
                                    }
                                }
                                else if (((oldItemState ==
                                        CacheItem.CacheState.PLAYING) ||
                                        (oldItemState ==
                                        CacheItem.CacheState.STREAMING)) &&
                                        !(samePlaylist && isCurrent))
                                {
                                    activity
                                            .cacheService
                                            .setStatus(
                                                    uri,
                                                    CacheItem.CacheState.STOPPED);

                                    cacheUpdated = true;
                                }
                            }

                            // For this playlist's current track the record follows the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // player leaves the record as it is.
                            if (samePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState status =
                                            (activity.audioService.isStreaming()) ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;

                                    activity.cacheService
                                            .setStatus(
                                                    uri,
                                                    status);

                                    cacheUpdated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity
                                            .cacheService
                                            .setStatus(
                                                    uri,
                                                    CacheItem.CacheState.PAUSED);

                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, so only check the cached tracks
                    int itemCount = activity.playlist.size();

                    for (int i = 0;
                         (i < itemCount) &&
                            !(isCancelled());
                         i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    File file = null;

                                    if ((keepCache) &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0))
                                    {
                                        file =
                                                new File(
                                                        activity.cacheService.getCachedFilePath(
                                                                cacheItem.filePath));
                                    }

                                    if (!(file != null) ||
                                            !(file.exists()))
                                    {
                                        activity.cacheService.setCached(
                                                uri,
                                                false);

                                        cacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    File file = null;

                                    if ((keepCache) &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0))
                                    {
                                        file =
                                                new File(
                                                        activity.cacheService.getCachedFilePath(
                                                                cacheItem.filePath));
                                    }

                                    if ((file != null) && file.exists())
                                    {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return cacheUpdated;
        }

        /**
         * A cancelled pass redraws nothing; the pass that replaced it does.
         */
        @Override
        protected final void onCancelled()
        {

        }

        /**
         * Runs on the main thread, where touching the adapter is allowed; a cancelled pass does
         * not get here.
         */
        @Override
        protected final void onPostExecute(Boolean cacheUpdated)
        {
            if (!isCancelled())
            {
                // Refresh recycler view
                if (cacheUpdated && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh cache pass once the cache service and a playlist exist. A pass still running
     * is cancelled, so the new one sees the latest play state.
     */
    private void startCacheSync()
    {
        if ((this.cacheService != null) && (this.playlist != null))
        {
            if (this.cacheSyncTask != null)
            {
                // cancel(false) does not interrupt the old pass; it stops at its next isCancelled
                // check, and AsyncTask then calls onCancelled instead of onPostExecute.
                this.cacheSyncTask.cancel(false);
            }

            this.cacheSyncTask = new PlaylistCacheTask();
            // The activity must be set before execute, since doInBackground reads it.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) &&
                !(html.equals(lastBadHtml));
    }

    /**
     * A titled item gives its title plus any of artist, album and year in parentheses, then a
     * space and the URI when hasShareableLink allows. Example: title "Song", artist "A", album
     * "B", no year gives "Song (A, B)". An untitled item gives its URI, and a null item an empty
     * string; the result is formatted into listening_to.
     */
    private String buildShareText(AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
            trackTitle = item.title;

            if ((trackTitle != null) &&
                    (trackTitle.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) &&
                        (artist.length() > 0);
                boolean hasAlbum = (album != null) &&
                        (album.length() > 0);
                boolean hasYear = (year != null) &&
                        (year.length() > 0);
                boolean needsComma = false;

                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";
                }

                if (hasArtist)
                {
                    trackTitle += artist;
                    needsComma = true;
                }

                if (hasAlbum)
                {
                    if (needsComma)
                    {
                        trackTitle += ", ";
                    }

                    trackTitle += album;
                    needsComma = true;
                }

                if (hasYear)
                {
                    if (needsComma)
                    {
                        trackTitle += ", ";
                    }

                    trackTitle += year;
                }

                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += ")";
                }

                if (item.hasShareableLink())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            }
            else
            {
                trackTitle = item.uri;

                if ((trackTitle == null) ||
                        (trackTitle.length() == 0))
                {
                    trackTitle = "";
                }
            }
        }

        return getString(
                R.string.listening_to,
                trackTitle);
    }

    /**
     * True when the phone type is anything but PHONE_TYPE_NONE, and also when no TelephonyManager
     * is returned.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager telManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return ((telManager == null) ||
                (telManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier levels are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist rather than in the
     * intent, so it must be set before the SAVE service starts.
     */
    private void savePlaylistFile()
    {
        // Save the playlist using current playlist's state
        Intent saveIntent =
                new Intent(
                        "com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio229614_PlaylistManager.class);

        saveIntent.putExtra(Extras.FILENAME, PLAYLIST_FILE);

        Audio229614_PlaylistManager
                .setCurrentPlaylist(this.playlist);

        startService(saveIntent);
    }

    /**
     * Records the request, then checks storage write permission. When it is missing, either a
     * rationale dialog leads to the request or the request is made directly, with the sound type
     * as request code, and onRequestPermissionsResult finishes the job. With permission held, the
     * sound is set now and the pending fields cleared.
     */
    private void setSoundWithPermission(int type, int position)
    {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(
                        getString(
                            R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio229614.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);

                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                return;
            }

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    type);

            return;
        }

        switch (type)
        {
            case PERMISSION_REQUEST_RINGTONE:
                startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);

                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case PERMISSION_REQUEST_ALARM:
                startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);

                break;

            default:
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains the need first; OK opens the system write-settings screen for this package with
     * REQUEST_CODE_WRITE_SETTINGS, while Cancel or a dismissal clears the pending request.
     */
    private void requestWriteSettings(int type, int position)
    {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = position;

        showConfirmDialog(
                getString(
                    R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                    new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");

                                intent.setData(
                                        Uri.parse(
                                                "package:com.mivorio.dev677517.app711689"));

                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);

                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Collapses the refresh item's action view and cancels any spinner request still waiting for
     * the menu.
     */
    private void stopRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenActionReady = false;
    }

    /**
     * Expanding the action view shows the spinner; without a menu item yet, the request is kept
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(
                this.refreshMenuItem);

            this.startProgressWhenActionReady = false;
        }
        else
        {
            // Start the progress once the menu item exists
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only is treated as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display names for the error toasts; any other
     * type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);

                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);

                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);

                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
        }

        return typeName;
    }

    /**
     * Checks in order: mounted external storage, a playlist, an item at the index, not a stream,
     * and a phone radio for ringtones. Each failure shows its own toast; otherwise
     * SetRingtoneService starts with the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        Toast.makeText(
                                Audio229614.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!(hasPhoneRadio()) &&
                            (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(
                                Audio229614.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        Intent intent =
                                new Intent(
                                        Audio229614.this,
                                        SetRingtoneService.class);

                        intent.putExtra(
                                "com.mivorio.dev677517.app711689.SetRingtoneService.AUDIO_ITEM",
                                item);

                        intent.putExtra(
                                "com.mivorio.dev677517.app711689.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        intent.putExtra(
                                "com.mivorio.dev677517.app711689.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(
                    Audio229614.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Makes the index current, then reads the item through the adapter, so without an adapter or
     * an item at that index nothing plays. The service gets the whole list and a play request for
     * the index, with autoplay off.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter)this.recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        if ((item != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;

            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(
                            this.audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass());

            intent.putExtra(Extras.TRACK_INDEX, trackIndex);

            startService(intent);
            // Dropped so setTrackTitle looks the title view up again.
            trackTitleView = null;

            // Reached with a service reference but no live binding, such as after
            // onServiceDisconnected; the play intent itself is used for the bind.
            if (!this.serviceBound)
            {
                this.serviceBindRequested = true;
                bindService(
                        intent,
                        this.playerServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Scrolls to the stored listIndex, 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            int index = settings.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * When no row is completely visible, position 0 is saved. The play state and current
     * track are stored beside it, and commit writes them synchronously.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int index = this.layoutManager
                            .findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (this.playlist != null)
                    {
                        editor.putString(
                                "playerState",
                                this.playlist.playbackState.name());

                        editor.putInt(
                                "currentTrack",
                                this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service is bound and holds a playlist with this playlist's id, whether
     * it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylist()
    {
        return (audioService != null) &&
            (playlist != null) &&
            (playlist.sameAs(audioService.getPlaylist()));
    }

    /**
     * Clears the fetch state at once and posts the UI work: the progress dialog is removed, the
     * fields filled, the scroll offset reset and the info dialog shown. showingTrackInfo is set
     * before showDialog so onPrepareDialog fills the views.
     */
    void showTrackInfo(
            final AudioItem item,
            final ShoutcastStats stats)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    setTrackInfo(item, stats);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Artist, album and year are always cleared. Stats count as empty only when they are null or
     * the very ShoutcastStats.none() instance, because the check compares references.
     */
    private void setTrackInfo(
            AudioItem item,
            ShoutcastStats stats)
    {
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        String shoutcastText = "";

        // Example: title "T" and stats named "N" give a title of "T", two line separators and "N".
        // The stats text has five lines: online or offline, current and unique listeners, peak,
        // maximum and bitrate, joined by separators with none after the last.
        if ((stats != null) && !(stats == ShoutcastStats.none()))
        {
            String lineSeparator = System.getProperty("line.separator");

            if (stats.getName().length() > 0)
            {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getName();
            }
            else
            {
                this.trackInfoTitle = item.title;
            }

            // Shoutcast info
            String line =
                    getString(
                            (stats.online != 0) ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline);

            shoutcastText += line + lineSeparator;
            line = getString(
                    R.string.metadata_current_listeners,
                    stats.currentListeners,
                    stats.uniqueListeners);

            shoutcastText += line + lineSeparator;

            line =
                    getString(
                            R.string.metadata_peak_listeners, stats.peakListeners);

            shoutcastText += line + lineSeparator;

            line = getString(
                    R.string.metadata_max_listeners, stats.maxListeners);

            shoutcastText += line + lineSeparator;

            line = getString(
                    R.string.metadata_bitrate, stats.bitrate);

            shoutcastText += line;

            // Description
            this.trackInfoDescription = item.description;
        }
        else
        {
            this.trackInfoTitle = item.title;
            this.trackInfoDescription = item.description;
        }

        this.trackInfoShoutcast = shoutcastText;
    }

    /**
     * Finds the seek bar again on each call. When the service holds this playlist the bar is
     * enabled and set from its duration and position, progress updates are scheduled while
     * playing, and a seek listener is installed; otherwise every control is reset to the no-track
     * state and the rows redrawn.
     */
    private void updatePlayerUi()
    {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if ((audioService != null) && isCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    this.seekBar.setMax(audioService.getDuration());

                    // The service's title is taken only when no title view is cached yet or no
                    // real title is showing, so a now-playing text set by a broadcast is kept.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();

                    if (position != -1)
                    {
                        setTotalTimeText(
                                TimeFormatter.format(position));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call, replacing the previous one.
                this.seekBar
                        .setOnSeekBarChangeListener(
                                new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(
                                                SeekBar seekBar,
                                                int position,
                                                boolean fromUser)
                                    {
                                        // Change the player position only
                                        // when user changes it on the slider
                                        if (fromUser &&
                                            (audioService != null))
                                        {
                                            // The player seeks only when it holds this playlist,
                                            // while the time text follows the slider in either
                                            // case.
                                            if (isCurrentPlaylist())
                                            {
                                                audioService.seekTo(position);
                                            }

                                            setCurrentTimeText(
                                                    TimeFormatter.format(position));
                                        }
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) 
                                    {
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar)
                                    {
                                    }
                                });

                // Update the play and pause buttons
                updatePlayPauseButtons(
                        audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Force recyclerView to be refreshed
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Leaves the blinker alone until currentTimeView has been looked up by setCurrentTimeText.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the mode on both lists and shuffles this screen's list for SHUFFLE; the service list is
     * shuffled itself only when sharesShuffleWith says it does not share this screen's shuffle.
     * The mode name is saved under PLAYLIST_MODE, and a toast appears only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = (this.audioService != null) ?
                this.audioService.getPlaylist() : null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sharedShuffle =
                    ((this.playlist != null) &&
                     serviceList.sharesShuffleWith(this.playlist));

                if (!sharedShuffle)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name());

                editor.commit();
            }
        }

        // Only show the message when a message is given
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Because loadSavedShuffleMode substitutes SEQUENTIAL when nothing is stored, the playlist and
     * the service are consulted only when getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Prefer saved mode
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                        PREFS_FILENAME,
                        Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a ShuffleMode constant
     * name, so PLAYLIST_MODE must only ever hold values written by setShuffleMode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Same rule for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                    settings.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * As with shuffle, the fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Prefer saved mode
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The service is told first, then this screen's list; the mode name is saved under REPEAT_MODE
     * and a toast shown for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name());

                editor.commit();
            }
        }

        // Only show the message when a message is given
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL sets the shuffle drawable
     * and tints it inactive; any other mode sets the drawable inactive and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(
                R.id.indicator_shuffle);

        if (indicator != null)
        {
            int color = this.inactiveTintColor;

            switch (shuffleMode)
            {
                case SHUFFLE:
                    color = this.activeTintColor;

                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));

                    color = this.inactiveTintColor;

                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(
                            this.inactiveTintColor,
                            PorterDuff.Mode.SRC_IN);

                    return;
            }

            indicator.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, ALL_TRACKS and OFF the plain repeat drawable. The
     * final tint is the active color for ONE_TRACK and ALL_TRACKS and the inactive color
     * otherwise.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(
                R.id.indicator_repeat);

        if (indicator != null)
        {
            int color = this.inactiveTintColor;

            switch (repeatMode)
            {
                case ALL_TRACKS:
                    indicator
                        .setImageDrawable(
                                    getResources()
                                            .getDrawable(
                                                    R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(
                        ThemeUtils.resolveColor(
                                this,
                                R.attr.colorPrimary));

                    color = this.activeTintColor;

                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));

                    color = this.activeTintColor;

                    break;

                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));

                    color = this.inactiveTintColor;

                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(
                            this.inactiveTintColor,
                            PorterDuff.Mode.SRC_IN);

                    return;
            }
            
            indicator.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument; a
     * dismissal by back press goes to cancelListener instead.
     */
    private void showConfirmDialog(
                    String message,
                    DialogInterface.OnClickListener listener,
                    DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog =
            new AlertDialog
                    .Builder(this)
                    .setMessage(message)
                    .setPositiveButton(
                            android.R.string.ok,
                            listener)
                    .setNegativeButton(
                            android.R.string.cancel,
                            listener)
                    .setOnCancelListener(cancelListener)
                    .create();

        dialog.show();
    }

    /**
     * statusText is recorded even when no view is found, so the title survives recreation and
     * later checks still see it.
     */
    private void setTrackTitle(String trackTitle)
    {
        this.statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looks the view up only on first use; the blinker and stopBlinking rely on this field being
     * set.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Pause shows only while playing and the service holds this playlist; play shows in every
     * other case, so the two buttons never appear together.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingPlaylist =
                isPlaying &&
                isCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlayingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlayingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands the manager an empty playlist configured like onCreate's fixed one, plus the four
     * resource array ids and PLAYLIST_FILE, asking it to save after expanding. The spinner starts,
     * and PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent =
                new Intent(
                        "com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.action.EXPAND",
                        null,
                        this.getApplicationContext(),
                        Audio229614_PlaylistManager.class);

        Playlist.Builder builder =
                new Playlist.Builder(this);

        builder.path = PLAYLIST_CACHE_DIR;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();

        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Playlist emptyPlaylist = builder.build();

        Audio229614_PlaylistManager
                .setCurrentPlaylist(emptyPlaylist);

        expandIntent.putExtra(
                Extras.FILES_RES_ID,
                R.array.Audio229614_track_files);

        expandIntent.putExtra(
                Extras.TITLES_RES_ID,
                R.array.Audio229614_track_titles);

        expandIntent.putExtra(
                Extras.DESCRIPTIONS_RES_ID,
                R.array.Audio229614_track_descriptions);

        expandIntent.putExtra(
                Extras.TRACK_TYPES_RES_ID,
                R.array.Audio229614_track_types);

        expandIntent.putExtra(Extras.FILENAME, PLAYLIST_FILE);
        expandIntent.putExtra(Extras.SAVE_AFTER_EXPANDING, true);

        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent loadIntent =
                new Intent(
                        "com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio229614_PlaylistManager.class);

        loadIntent.putExtra(Extras.FILENAME, PLAYLIST_FILE);
        loadIntent.putExtra(Extras.MAX_AGE_MILLISECS, maxAge);

        startService(loadIntent);
    }

    /**
     * Creates the adapter on first use and later just swaps its playlist. The saved scroll
     * position is restored, a cache pass started, and a waiting autoplay or play-first request
     * handled.
     */
    private void setupPlaylistAdapter()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_audio229614);

            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            RecyclerView.Adapter adapter =
                    this.recyclerView.getAdapter();

            if (adapter != null)
            {
                ((PlaylistAdapter)adapter)
                    .setPlaylist(this.playlist);
            }
        }

        // Always reload the saved list position from shared preferences
        // after the playlist is available
        restoreListPosition();

        startCacheSync();

        if ((this.playlist != null) && (this.audioService != null))
        {
            // Autoplay never interrupts playback: it runs only when the service is stopped, or
            // paused on another playlist. The request is cleared whether or not it ran, and a
            // pending play-first request follows the same rule with track 0.
            if (this.autoPlayTrackIndex >= 0)
            {
                boolean isCurrent =
                        playlist.sameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent))
                {
                    playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
                this.playFirstPending = false;
            }
            else if (this.playFirstPending)
            {
                if (audioService != null)
                {
                    boolean isCurrent =
                            playlist.sameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrent))
                    {
                        playTrack(0);
                    }
                }

                this.playFirstPending = false;
            }
        }
    }

    /**
     * Both ringtone results are recognized and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev677517.app711689.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev677517.app711689.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Created in onCreate. Each receiver field is null while unregistered, which the null checks
     * in onStart and onStop rely on.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The latest cache pass; startCacheSync cancels it before starting another.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Receives the manager's results. Loaded and expanded playlists replace this screen's list,
     * take the saved shuffle and repeat modes, go to the service and the adapter, and refresh the
     * indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, because the sameAs test must
                // compare the service's list with the old playlist.
                boolean serviceFollowsPlaylist =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Audio229614_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // Saved preferences win over the modes stored in the loaded file.
                    Audio229614.this.playlist = loadedPlaylist;
                    Audio229614.this.playlist.repeatMode = repeatMode;
                    Audio229614.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(Audio229614.this.playlist);

                    setupPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back at once.
                    savePlaylistFile();

                    if (serviceFollowsPlaylist)
                    {
                        // Update the service's state
                        audioService.setPlaylist(Audio229614.this.playlist);

                        audioService.startPosition = 0;
                    }

                    // Update the user interface in case
                    // the playlist is already playing
                    updatePlayerUi();

                    if ((audioService != null) &&
                            isCurrentPlaylist() &&
                            (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or outdated file falls back to a fresh expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, minus the save, since the manager was asked to save
                // after expanding.
                boolean serviceFollowsPlaylist =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                        Audio229614_PlaylistManager
                            .getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    Audio229614.this.playlist = loadedPlaylist;
                    Audio229614.this.playlist.repeatMode = repeatMode;
                    Audio229614.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(Audio229614.this.playlist);

                    setupPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceFollowsPlaylist)
                    {
                        // Update the service's state
                        audioService.setPlaylist(Audio229614.this.playlist);

                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist arrived.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev677517.app711689.Audio229614.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING stops the spinner; other statuses leave it running.
                String status = 
                    intent
                        .getStringExtra(
                            Extras.STATUS);

                if (status != null)
                {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus
                                    .valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
