/*
 * Playback through AudioService driven from both screens, Audio229614 and Audio229605, with
 * ShadowMediaPlayer standing in for the player. Every bundled wav asset is registered as one
 * minute of media, keyed by its offset in the apk, so the service's MediaPlayer can open it. Time
 * passes only through elapse, which runs the main looper's clock forward, so track progress,
 * blinking, end of track and scheduled errors happen at exact moments. Each user action goes
 * through click, tapRow or play, which let Host run before the test asserts on the service state
 * and the screen's views.
 */
package com.mivorio.dev677517.app711689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Playing tracks through the real AudioService and the player controls of both screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Track length in milliseconds; 60000 shows as "1:00" and is the seek bar's maximum.
     */
    private static final int LENGTH = 60000;
    private static final String TRACKS_14 = "Audio229614/playlist_1/";
    private static final String TRACKS_05 = "Audio229605/playlist_0/";
    private Host host;

    @Before
    public void setUp() throws IOException {
        // An asset's descriptor differs on every openFd; its offset in the apk does not.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each asset is registered as LENGTH ms long with no preparation delay, so a started track
        // is playing by the next host.run or idle.
        for (String path : new String[] {TRACKS_14 + "tone_c.wav", TRACKS_14 + "tone_e.wav", TRACKS_14 + "tone_g.wav",
                TRACKS_05 + "tone_a.wav", TRACKS_05 + "tone_b.wav", TRACKS_05 + "chimes/chime_1.wav",
                TRACKS_05 + "chimes/chime_2.wav"}) {
            // The key must be built exactly as the descriptor transform above builds it, or
            // ShadowMediaPlayer will not find the media for that asset.
            ShadowMediaPlayer.addMediaInfo(source(path), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        // A freshly bound Host per test; its audio field is the service every test drives.
        host = Host.bound();
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform and the registered media, so they do not carry into
        // other test classes.
        DataSource.reset();
    }

    @Test
    public void playButtonMenuPlayEntryAndRowTapPlayTheTrack() {
        Audio229614 screen = open(Audio229614.class);
        click(screen, R.id.play);
        assertPlaying(screen, "Tone C");

        // Row 2 of the fixed screen is Tone G; the context menu's Play entry takes the same path
        // as a row tap.
        screen.onContextItemSelected(Host.menuEntry(screen, 2, R.string.audio_context_menu_play));
        host.run();
        assertPlaying(screen, "Tone G");

        tapRow(screen, 1);
        assertPlaying(screen, "Tone E");
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(LENGTH, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:00", text(screen, R.id.time_current));
        // Two seconds of looper time move the shown position from "0:00" to "0:02".
        elapse(2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsActOnTheServiceWhenItPlaysThisPlaylist() {
        Audio229614 screen = open(Audio229614.class);
        tapRow(screen, 0);
        click(screen, R.id.next);
        assertPlaying(screen, "Tone E");
        click(screen, R.id.prev);
        assertPlaying(screen, "Tone C");

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats this as a drag and seeks the service to 30000 ms,
        // shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.idle();
        assertEquals(30000, host.audio.getPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.stop);
        assertTrue(host.audio.isStopped());
        assertNull(host.audio.getCurrentItem());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));

        // Stopped, next only moves the highlighted row.
        click(screen, R.id.next);
        assertTrue(host.audio.isStopped());
        // The highlight is the row's activated state; before stop the cursor was back on row 0, so
        // next moves it to row 1.
        assertTrue(isHighlighted(screen, 1));
    }

    @Test
    public void prevAndNextOnlyMoveTheCursorWhileTheServicePlaysAnotherPlaylist() {
        Playlist other = otherPlaylist();
        host.audio.setPlaylist(other);
        // Starts the other playlist directly through the service's play action, with no screen in
        // between.
        host.audio.onStartCommand(new Intent(host.audio.getPlayAction()), 0, 1);
        Host.idle();
        Audio229614 screen = open(Audio229614.class);
        // host.started must not grow while only prev and next are pressed, since those buttons
        // must not start playback here.
        int started = host.started.size();

        // Next, next, prev moves the screen's cursor 0 → 1 → 2 → 1.
        click(screen, R.id.next);
        click(screen, R.id.next);
        click(screen, R.id.prev);
        assertEquals(started, host.started.size());
        assertSame(other, host.audio.getPlaylist());
        assertEquals("Tone A", host.audio.getCurrentItem().title);

        // Play starts this screen's playlist at its cursor, which the buttons moved to row 1.
        click(screen, R.id.play);
        assertPlaying(screen, "Tone E");
    }

    @Test
    public void shuffleAndRepeatReachBothPlaylistsAndSurviveARestart() {
        Playlist other = otherPlaylist();
        host.audio.setPlaylist(other);
        ActivityController<Audio229614> controller = Robolectric.buildActivity(Audio229614.class).setup();
        Audio229614 screen = controller.get();
        host.run();

        // The indicators change the modes of the playlist the service holds, which is still the
        // other playlist here.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS, one toast per press.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, other.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, other.repeatMode);
        // Playing hands the service this screen's playlist, which has the modes too.
        tapRow(screen, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        // The options submenus set the same modes without a toast.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        // Shuffle is turned back on so the restart check below expects SHUFFLE together with
        // ONE_TRACK.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // A new screen on a new service starts with the saved modes.
        controller.pause().stop().destroy();
        host = Host.bound();
        open(Audio229614.class);
        Playlist restored = host.audio.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restored.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, restored.repeatMode);
    }

    @Test
    public void fixedScreenBlinksTheTimeWhilePaused() {
        Audio229614 screen = open(Audio229614.class);
        tapRow(screen, 0);
        View time = screen.findViewById(R.id.time_current);
        // While playing, this screen keeps the time shown throughout.
        elapse(1500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.pause);
        // Paused, the time flips every 500 ms: hidden at 500, shown at 1000, hidden at 1500.
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        // Resuming must show the time at once, even if it was caught hidden mid-blink.
        click(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        elapse(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void expandableScreenBlinksTheTimeWhilePlaying() {
        Audio229605 screen = open(Audio229605.class);
        tapRow(screen, 0);
        assertPlaying(screen, "Tone A");
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, time.getVisibility());
        // This screen blinks the other way round: every 500 ms while playing, steady while paused.
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        elapse(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void endOfTrackMovesOnByRepeatAndShuffle() {
        // The other playlist's four tracks are Tone A, Tone B, chime 1 and chime 2, at indexes 0
        // to 3.
        Playlist p = otherPlaylist();
        host.audio.setPlaylist(p);

        // From index 2, one track length moves to index 3, and one more runs past the end, where
        // repeat OFF stops.
        play(2);
        elapse(LENGTH);
        assertEquals(3, p.getCurrentIndex());
        assertTrue(host.audio.isPlaying());
        elapse(LENGTH);
        assertTrue("OFF stops at the end", host.audio.isStopped());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(1);
        // 61000 ms passes the 60000 ms end by 1000 ms, so a replayed track sits below 2000 ms
        // while a continuing one would not.
        elapse(LENGTH + 1000);
        assertEquals(1, p.getCurrentIndex());
        assertTrue(host.audio.isPlaying());
        assertTrue("replayed from the start", host.audio.getPosition() < 2000);

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last index, ALL_TRACKS wraps to index 0, Tone A.
        play(3);
        elapse(LENGTH);
        assertEquals("Tone A", host.audio.getCurrentItem().title);

        // Shuffled, every track plays once, then OFF stops.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle order is drawn with the cursor at 0, then playback starts from that cursor.
        p.setCurrentIndex(0);
        p.shuffle();
        play(0);
        Set<String> played = new HashSet<>();
        // One track length per track; a repeated uri would leave the set smaller than p.size().
        for (int i = 0; i < p.size(); i++) {
            assertTrue(host.audio.isPlaying());
            played.add(host.audio.getCurrentItem().uri);
            elapse(LENGTH);
        }
        assertEquals(p.size(), played.size());
        assertTrue(host.audio.isStopped());

        // A row tapped on a shuffled screen plays first, then every other track once, then OFF stops.
        Audio229605 screen = open(Audio229605.class);
        // Turns shuffle on for the playlist the service holds, the one set above, with the mode
        // still OFF for repeat.
        click(screen, R.id.indicator_shuffle);
        tapRow(screen, 2);
        assertEquals("chime 1", host.audio.getCurrentItem().title);
        played.clear();
        // Four tracks: the tapped chime 1 and the three others, each once, before the stop.
        for (int i = 0; i < 4; i++) {
            assertTrue(host.audio.isPlaying());
            played.add(host.audio.getCurrentItem().uri);
            elapse(LENGTH);
        }
        assertEquals(4, played.size());
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void aSourceThatFailsToPlayIsReported() throws IOException {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // This track plays normally and then fails 1000 ms in with MEDIA_ERROR_UNKNOWN.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(source(TRACKS_14 + "tone_g.wav"), failing);
        // Setting this asset as the data source throws, so Tone E fails before it ever plays.
        ShadowMediaPlayer.addException(source(TRACKS_14 + "tone_e.wav"), new IOException("unreadable"));
        Audio229614 screen = open(Audio229614.class);

        tapRow(screen, 2);
        assertTrue(host.audio.isPlaying());
        elapse(1000);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Tone G", text(screen, R.id.track_title));

        // Tone E fails at once, so the service stays stopped and the title shows the failure.
        tapRow(screen, 1);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Tone E", text(screen, R.id.track_title));
    }

    /**
     * Builds the same "asset@offset" key the transform produces for a descriptor from openFd; the
     * descriptor is closed once its offset is read.
     */
    private static DataSource source(String path) throws IOException {
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    /** Audio229605's four bundled tracks under another id than the fixed screen's. */
    private static Playlist otherPlaylist() {
        // The owner "other.Screen" makes this playlist belong to no shown screen, though its
        // tracks are Audio229605's.
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Audio229605/playlist_0";
        builder.ownerClassName = "other.Screen";
        return builder.withTracks(RuntimeEnvironment.getApplication(), R.array.Audio229605_track_files,
                R.array.Audio229605_track_titles, R.array.Audio229605_track_descriptions,
                R.array.Audio229605_track_types).build();
    }

    /**
     * host.run after setup lets the screen finish loading and binding before the test looks at it.
     */
    private <T extends Activity> T open(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        host.run();
        return screen;
    }

    /**
     * Calls the service's start command with the track index extra, as a play request would, then
     * lets the looper run.
     */
    private void play(int index) {
        host.audio.onStartCommand(new Intent(host.audio.getPlayAction())
                .putExtra("com.mivorio.dev677517.app711689.extra.TRACK_INDEX", index), 0, 1);
        Host.idle();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row not laid out, so only rows on
        // screen can be tapped.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private static boolean isHighlighted(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView.isActivated();
    }

    private void assertPlaying(Activity screen, String title) {
        assertTrue(host.audio.isPlaying());
        assertEquals(title, host.audio.getCurrentItem().title);
        assertEquals(title, text(screen, R.id.track_title));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by ms and runs every callback due by then, including player
     * progress and completion.
     */
    private static void elapse(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
