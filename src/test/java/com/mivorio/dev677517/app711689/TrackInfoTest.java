/*
 * Exercises the row menu's track info entry on Audio229605 and Audio229614. Each lookup is an
 * AsyncTask that the overridden executor holds in tasks until runLookups runs it on the test
 * thread, after the progress dialog has shown. Tags come from ShadowMediaMetadataRetriever
 * entries, registered per asset or per URL. A live stream's statistics come from a local
 * HttpServer that counts its hits. shownInfo flattens the resulting dialog into one pipe-separated
 * string, which the tests compare, also across activity recreation and cancellation.
 */
package com.mivorio.dev677517.app711689;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The row menu's track info entry: tags of bundled and URL tracks, stats of live streams. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Robolectric's ShadowActivity keeps its own dialog table: its removeDialog does not dismiss
     * and recreation does not restore the dialogs. Here Activity's own managed dialogs run, as on
     * a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow stands for, passed to the reflector so calls reach its own
         * methods.
         */
        @RealObject Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct runs Activity's real method rather than the shadow's, so managed dialogs are
            // shown, dismissed and restored by Activity itself.
            return reflector(DialogCalls.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(DialogCalls.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(DialogCalls.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DialogCalls {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void dismissDialog(int id);

        @Direct void removeDialog(int id);
    }

    /**
     * Index i of SECTIONS, HEADINGS and LINES names the text, heading and rule of one section, in
     * the order shownInfo prints them after the title.
     */
    private static final int[] SECTIONS = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
    private static final int[] HEADINGS = {R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading, R.id.description_heading};
    private static final int[] LINES = {R.id.artist_line, R.id.album_line, R.id.year_line, R.id.shoutcast_line, R.id.description_line};

    /**
     * Expected texts join lines with the platform separator, so they compare equal on any host.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * STREAM_INFO shows how this page must appear: 3 listeners, 5 unique, peak 7, maximum 32, 128
     * kbit/s, with the genre's &amp; turned into &.
     */
    private static final String STATS_PAGE = "<html><body>3,1,7,32,5,128,Jazz &amp; Blues</body></html>";
    private static final String STREAM_INFO = "Radio" + NL + NL + "Jazz & Blues|-|-|-|The stream is online." + NL
            + "Listeners: 3 (5 unique)" + NL + "Peak listeners: 7" + NL + "Maximum listeners: 32" + NL
            + "Bitrate: 128 kbit/s|Music all night.";
    /**
     * The stats section is hidden for a bundled track, so it prints as "-".
     */
    private static final String TONE_A_INFO = "Tone A|Mivorio Test Ensemble|Test Tones|2019|-|A one second sine tone at 440 Hz.";

    /** Lookups wait here until the test runs them, on the test thread. */
    private final List<Runnable> tasks = new ArrayList<>();
    private HttpServer server;
    /**
     * Counts requests for the statistics page; the cancel test expects 0 and the recreation test
     * expects 1.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void holdLookups() {
        // The executor only queues each task, so nothing runs before runLookups.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The task opens its own descriptor; assets are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void stopServer() {
        // Only tests that called serve have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTags() throws IOException {
        tagAsset("Audio229605/playlist_0/tone_a.wav", "2019");
        tagAsset("Audio229614/playlist_1/tone_c.wav", "2021");
        // The expandable screen needs the host run before its rows exist; row 0 is tone A.
        Host host = Host.bound();
        Audio229605 expandable = Robolectric.buildActivity(Audio229605.class).setup().get();
        host.run();
        openTrackInfo(expandable, 0);
        assertEquals(TONE_A_INFO, shownInfo(expandable));

        Audio229614 fixed = Robolectric.buildActivity(Audio229614.class).setup().get();
        openTrackInfo(fixed, 0);
        // The fixed screen's row 0 is tone C, whose year 2021 was registered above.
        assertEquals("Tone C|Mivorio Test Ensemble|Test Tones|2021|-|A one second sine tone at 262 Hz.", shownInfo(fixed));
    }

    @Test
    public void urlTrackShowsTagsReadFromItsUrl() {
        // Only the artist is registered for this URL, so album and year show as "-".
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8080/audio/remote_tone.wav", METADATA_KEY_ARTIST, "Remote Band");
        Host.bound();
        Audio229614 screen = Robolectric.buildActivity(Audio229614.class).setup().get();
        openTrackInfo(screen, 3);
        assertEquals("Remote tone|Remote Band|-|-|-|A tone downloaded from the local test server; it can be cached.", shownInfo(screen));
    }

    @Test
    public void liveStreamShowsServerStatistics() throws IOException {
        Audio229614 screen = streamScreen(Host.bound(), serve(200, STATS_PAGE)).get();
        openTrackInfo(screen, 0);
        assertEquals(STREAM_INFO, shownInfo(screen));
        // One lookup makes exactly one request for the page.
        assertEquals(1, hits.get());
    }

    @Test
    public void failingStatisticsServerSaysTheInfoIsUnavailable() throws IOException {
        Audio229614 screen = streamScreen(Host.bound(), serve(500, "busy")).get();
        openTrackInfo(screen, 0);
        // A 500 reply closes the progress dialog and shows a toast, and both lookup fields are
        // reset.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(screen.pendingTrackInfoItem);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws IOException {
        Audio229614 screen = streamScreen(Host.bound(), serve(200, STATS_PAGE)).get();
        screen.onContextItemSelected(Host.menuEntry(screen, 0, R.string.audio_context_menu_track_info));
        Host.idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Cancelling comes before the held task runs; zero hits then proves the task never fetched
        // the page.
        progress.cancel();
        runLookups();
        assertEquals(0, hits.get());
        // No new dialog and no toast may follow a cancelled lookup.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(screen.pendingTrackInfoItem);
    }

    @Test
    public void lookupAndDialogSurviveRecreation() throws IOException {
        tagAsset("Audio229605/playlist_0/tone_a.wav", "2019");
        Host host = Host.bound();
        ActivityController<Audio229605> expandable = Robolectric.buildActivity(Audio229605.class).setup();
        host.run();
        assertSurvivesRecreation(expandable, host, TONE_A_INFO);
        assertSurvivesRecreation(streamScreen(host, serve(200, STATS_PAGE)), host, STREAM_INFO);
        // Both recreations together make one request, so a recreated screen never repeats the
        // fetch.
        assertEquals(1, hits.get());
    }

    /** Recreates the screen while the first row's lookup runs, then while its dialog shows scrolled. */
    private void assertSurvivesRecreation(ActivityController<? extends Activity> controller, Host host, String info) {
        controller.get().onContextItemSelected(Host.menuEntry(controller.get(), 0, R.string.audio_context_menu_track_info));
        Host.idle();
        // The screen is recreated while the lookup is still queued, so its result must reach the
        // new instance, which shownInfo checks as the dialog's owner.
        controller.recreate();
        host.run();
        runLookups();
        assertEquals(info, shownInfo(controller.get()));
        ((ScrollView)ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).scrollTo(0, 40);
        // The second recreation restores the dialog with its scroll offset, 40 here.
        controller.recreate();
        host.run();
        assertEquals(info, shownInfo(controller.get()));
        assertEquals(40, ((ScrollView)ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).getScrollY());
    }

    /** Registers the bundled files' LIST/INFO tags for the descriptor the task opens. */
    private static void tagAsset(String path, String year) throws IOException {
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            // The key passes through the transform set in holdLookups, so it depends only on the
            // offset and matches the descriptor the task opens itself.
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Mivorio Test Ensemble");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Test Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
        }
    }

    /** Serves the statistics page 7.html; returns a stream URL on the same server. */
    private String serve(int status, String page) throws IOException {
        // Port 0 lets the system pick a free port, which the returned URL reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Sends the given status with the body's length, so a 500 reply still carries its
            // body.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream URL shares host and port with the /7.html page, and that page is where the
        // counted requests arrive.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** The fixed screen with a one-stream playlist, handed to the service before the screen connects. */
    private static ActivityController<Audio229614> streamScreen(Host host, String url) {
        // The playlist is handed to the service before the screen is built, so row 0 is this
        // stream titled Radio.
        host.audio.setPlaylist(new Playlist.PlaylistExpander(Audio229614.class.getName(), "Audio229614")
                .expand(new String[] {url}, new String[] {"Radio"}, new String[] {"Music all night."}, new String[] {"stream"})
                .getPlaylist());
        ActivityController<Audio229614> controller = Robolectric.buildActivity(Audio229614.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertEquals(url, ((PlaylistAdapter)list.getAdapter()).getItem(0).uri);
        return controller;
    }

    private void openTrackInfo(Activity screen, int row) {
        screen.onContextItemSelected(Host.menuEntry(screen, row, R.string.audio_context_menu_track_info));
        Host.idle();
        // The progress dialog must already show before the queued lookup runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runLookups();
    }

    private void runLookups() {
        Host.idle();
        while (!tasks.isEmpty()) {
            // Runs the tasks in order and idles after each one, so results posted to the main
            // looper, and any task they queue, are handled before the loop checks again.
            tasks.remove(0).run();
            Host.idle();
        }
    }

    /** The shown info dialog as "title|artist|album|year|stats|description", "-" for a hidden section. */
    private static String shownInfo(Activity screen) {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // No progress dialog may still be showing once the info is shown.
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(screen, dialog.getOwnerActivity());
        StringBuilder shown = new StringBuilder(((TextView)dialog.findViewById(R.id.title_text)).getText());
        for (int i = 0; i < SECTIONS.length; i++) {
            TextView text = dialog.findViewById(SECTIONS[i]);
            int visibility = text.getVisibility();
            // A section's heading and rule must share its text's visibility; a hidden section
            // prints as "-", so the URL track gives "|Remote Band|-|-|-|".
            assertEquals(visibility, dialog.findViewById(HEADINGS[i]).getVisibility());
            assertEquals(visibility, dialog.findViewById(LINES[i]).getVisibility());
            shown.append('|').append(visibility == View.VISIBLE ? text.getText() : "-");
        }
        return shown.toString();
    }
}
