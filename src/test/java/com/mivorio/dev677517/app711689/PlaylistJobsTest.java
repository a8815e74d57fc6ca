/*
 * Drives the playlist jobs of both screens and records every status the Audio229605 playlist
 * manager writes to its preferences. The recorder listener appends each stored value, marked when
 * the refresh spinner shows, so a test can assert the whole load, expand and save sequence at
 * once. Screens opened through open are kept and closed in tearDown, and screen always points to
 * the latest one, which is what the recorder and the helpers read. Saved files are read and
 * rewritten by hand to set up stale, broken or grown playlists before a screen opens. The h1000dp
 * qualifier keeps every row on screen, which rows relies on.
 */
package com.mivorio.dev677517.app711689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist jobs of both screens, driven as a user would: open, tap rows, menus and actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaylistJobsTest {
    /**
     * Name of the file in the app's files directory where the expanded playlist is saved as JSON.
     */
    private static final String FILE = "Audio229605_playlist.json";
    /**
     * Tone A is marked because a freshly expanded playlist has its cursor at the first track.
     */
    private static final List<String> EXPANDED_ROWS = Arrays.asList("*Tone A|A one second sine tone at 440 Hz.",
            "Tone B|A one second sine tone at 494 Hz.", "chime 1|Short chimes from the bundled chimes folder.",
            "chime 2|Short chimes from the bundled chimes folder.");

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Values seen by recorder since the last open or clear, in order.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Every controller built by open, so tearDown can close the ones a test left open.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Host host;
    private Activity screen;
    /** Every status the manager stores, "+spinner" while the refresh spinner shows. */
    private final SharedPreferences.OnSharedPreferenceChangeListener recorder = (prefs, key) -> {
        // No screen is open yet during the first writes after setUp, so the spinner check is
        // skipped then.
        Menu menu = screen != null ? menu(screen) : null;
        // The spinner is the refresh item's action view, shown while that item is expanded; the
        // fixed screen has no refresh item at all.
        boolean spinning = menu != null && menu.findItem(R.id.refresh) != null && menu.findItem(R.id.refresh).isActionViewExpanded();
        // Records the value under the changed key, so statuses holds the status names in the order
        // they were stored.
        statuses.add(prefs.getString(key, null) + (spinning ? "+spinner" : ""));
    };

    /** A fresh LocalBroadcastManager, as screens left open by other tests would answer our broadcasts. */
    @Before
    public void setUp() throws Exception {
        // Nulls the private static singleton field so the next getInstance builds a new manager
        // with no receivers registered.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Every data source plays as 1000 ms with no preparation delay, so a track ends after a
        // short idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The listener is registered before any screen opens so the first LOADING is caught; the
        // field holds it because SharedPreferences keeps listeners only weakly.
        app.getSharedPreferences("com.mivorio.dev677517.app711689.Audio229605.PlaylistManager", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(recorder);
        host = Host.bound();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            close(controller);
        }
    }

    private void close(ActivityController<?> controller) {
        // Tests close some screens themselves; destroying one twice would fail.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
            host.run();
        }
    }

    private <A extends Activity> ActivityController<A> open(Class<A> type) {
        // Clearing here makes statuses start with the new screen's own load.
        statuses.clear();
        ActivityController<A> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        // The recorder and the helpers all read this field, so it must follow the newest screen.
        screen = controller.get();
        return controller;
    }

    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** "title|description" per row, "*" before the marked (current) row. */
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Reads the laid-out children, and the assertion below fails if any row was not laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add((row.isActivated() ? "*" : "") + ((TextView) row.findViewById(R.id.row_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        assertEquals(list.getAdapter().getItemCount(), rows.size());
        return rows;
    }

    private static View row(Activity screen, String title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Fails the test with the title, so a missing row is named rather than reported as a null.
        throw new AssertionError("no row " + title);
    }

    private String sharedText() {
        // Takes the next started activity from the screen, so each call consumes one share.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private JSONObject savedFile() throws Exception {
        // Parses the saved playlist straight from the files directory, without going through the
        // app.
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
    }

    private void writeFile(String text) throws Exception {
        // openFileOutput in private mode replaces the file's whole content.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void fixedScreenListsItsTracksAtOnce() {
        open(Audio229614.class);
        assertEquals(Arrays.asList("*Tone C|A one second sine tone at 262 Hz.", "Tone E|A one second sine tone at 330 Hz.",
                "Tone G|A one second sine tone at 392 Hz.",
                "Remote tone|A tone downloaded from the local test server; it can be cached.",
                "Live stream|A live stream from the local test server."), rows(screen));
        assertEquals("Tones and Streams", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertNotNull(screen.findViewById(R.id.play));
        // The fixed screen has nothing to expand, so it offers no refresh item.
        assertNull(menu(screen).findItem(R.id.refresh));
    }

    @Test
    public void expandableScreenExpandsOnFirstStartAndLoadsTheSavedFileOnTheNext() throws Exception {
        ActivityController<Audio229605> first = open(Audio229605.class);
        assertEquals("Tones and Chimes", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        host.run();
        // No saved file on first start: the load finds nothing, then the folder is expanded and
        // saved with the spinner showing throughout.
        assertEquals(Arrays.asList("LOADING", "NOT_FOUND", "EXPANDING+spinner", "EXPANDED+spinner", "SAVING+spinner", "SAVED+spinner"), statuses);
        assertFalse(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(EXPANDED_ROWS, rows(screen));
        JSONObject saved = savedFile();
        assertEquals(4, saved.getJSONArray("items").length());
        assertEquals("Audio229605/playlist_0", saved.getString("folder"));
        // A finished save leaves no FILE.tmp behind.
        assertFalse(new File(app.getFilesDir(), FILE + ".tmp").exists());
        close(first);

        open(Audio229605.class);
        host.run();
        // A saved file that is still fresh is used as is, with no expansion and no spinner, and is
        // then saved again.
        assertEquals(Arrays.asList("LOADING", "FRESH", "SAVING", "SAVED"), statuses);
        assertEquals(EXPANDED_ROWS, rows(screen));
        // The loaded playlist plays its expanded tracks from the saved folder.
        row(screen, "chime 2").performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertEquals("chime 2", host.audio.getTrackTitle());
        assertEquals("*chime 2|Short chimes from the bundled chimes folder.", rows(screen).get(3));
    }

    @Test
    public void staleOrUnreadableSavedFileLeadsToAFreshExpansion() throws Exception {
        ActivityController<Audio229605> first = open(Audio229605.class);
        host.run();
        String good = savedFile().toString();
        long saved = new JSONObject(good).getLong("saved");
        close(first);
        // One day in milliseconds; a file saved a day and a minute ago counts as stale.
        long day = 86400000L;
        // One stale file, one with cut-off JSON and one without items; each must lead back to a
        // full expansion and save.
        String[][] cases = {
                {new JSONObject(good).put("saved", saved - day - 60000).toString(), "STALE"},
                {"{\"version\": 1, \"items\": [", "ERROR_LOADING"},
                {"{\"saved\": " + saved + "}", "ERROR_LOADING"}};
        for (String[] c : cases) {
            writeFile(c[0]);
            ActivityController<Audio229605> next = open(Audio229605.class);
            host.run();
            assertEquals(c[1], Arrays.asList("LOADING", c[1], "EXPANDING+spinner", "EXPANDED+spinner", "SAVING+spinner", "SAVED+spinner"), statuses);
            assertEquals(EXPANDED_ROWS, rows(screen));
            JSONObject rewritten = savedFile();
            assertEquals(4, rewritten.getJSONArray("items").length());
            // The rewrite stamps a new time no earlier than the first save and less than a minute
            // past it.
            assertTrue(rewritten.getLong("saved") >= saved && rewritten.getLong("saved") < saved + 60000);
            close(next);
        }
    }

    @Test
    public void returningToTheScreenReloadsTheSavedPlaylistAtThePlayingTrack() throws Exception {
        ActivityController<Audio229605> controller = open(Audio229605.class);
        host.run();
        row(screen, "chime 1").performClick();
        host.run();
        controller.pause().stop();
        host.run();
        // Away from the screen, chime 1 ends and the service goes on to chime 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.run();
        assertEquals("chime 2", host.audio.getTrackTitle());
        // Meanwhile the saved list gains a track before the playing one.
        JSONObject saved = savedFile();
        JSONArray items = saved.getJSONArray("items");
        // Repeats item 0 at the front, so chime 2 moves from index 3 to index 4.
        JSONArray grown = new JSONArray().put(items.get(0));
        for (int i = 0; i < items.length(); i++) {
            grown.put(items.get(i));
        }
        writeFile(saved.put("items", grown).toString());
        statuses.clear();
        // Restart and resume reload the file, and the marked row must follow the playing track to
        // its new index.
        controller.restart().resume();
        host.run();
        assertEquals(Arrays.asList("LOADING", "FRESH", "SAVING", "SAVED"), statuses);
        assertEquals("*chime 2|Short chimes from the bundled chimes folder.", rows(screen).get(4));
        assertEquals(4, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void refreshReExpandsWithTheSpinnerAndKeepsThePlayingRow() {
        open(Audio229605.class);
        host.run();
        row(screen, "chime 1").performClick();
        host.run();
        Playlist before = host.audio.getPlaylist();
        statuses.clear();
        Menu menu = menu(screen);
        // Refresh expands the item's action view, the spinner, before the expansion runs.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.run();
        assertEquals(Arrays.asList("EXPANDING+spinner", "EXPANDED+spinner", "SAVING+spinner", "SAVED+spinner"), statuses);
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        // The new list still marks the track that plays on, and the service follows it.
        assertEquals("*chime 1|Short chimes from the bundled chimes folder.", rows(screen).get(2));
        // Refresh builds a new Playlist object, and the service moves onto it at the index of the
        // track still playing.
        assertTrue(before != host.audio.getPlaylist());
        assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
        assertEquals("chime 1", host.audio.getTrackTitle());
    }

    @Test
    public void rowMenuShareSendsTheTrackLabel() {
        open(Audio229614.class);
        host.run();
        // The remote track's label also carries its URL.
        for (String[] c : new String[][] {{"Tone G", "Listening to Tone G"},
                {"Remote tone", "Listening to Remote tone http://127.0.0.1:8080/audio/remote_tone.wav"}}) {
            // A long press opens the row menu as an AlertDialog.
            assertTrue(row(screen, c[0]).performLongClick());
            ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Finds "Share" by its label, so the entry's position in the menu does not matter.
            int share = 0;
            while (!"Share".equals(entries.getAdapter().getItem(share).toString())) {
                share++;
            }
            shadowOf(entries).performItemClick(share);
            assertEquals(c[1], sharedText());
        }
    }

    @Test
    public void toolbarShareSendsNowPlayingTextOrTheAppName() {
        open(Audio229605.class);
        // Before the playlist has arrived there is no track to name.
        menu(screen).performIdentifierAction(R.id.share, 0);
        // With no track yet, the share text falls back to the app name.
        assertEquals("Listening to Mivorio Audio", sharedText());

        // A second screen opens on top; screen now points to Audio229614, and sharedText reads
        // from it.
        open(Audio229614.class);
        host.run();
        menu(screen).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Tone C", sharedText());
        row(screen, "Tone E").performClick();
        host.run();
        menu(screen).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Tone E", sharedText());
    }

    @Test
    public void optionsStopAndGoToCurrentTrack() {
        open(Audio229614.class);
        host.run();
        row(screen, "Tone G").performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        // The toolbar's stop acts on the service, as the stop button does.
        menu(screen).performIdentifierAction(R.id.stop, 0);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
        // With nothing playing, going to the current track only shows a toast.
        menu(screen).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }
}
