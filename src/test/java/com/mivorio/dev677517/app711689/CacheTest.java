/*
 * Drives the download cache end to end under Robolectric. A local HttpServer serves a tone, an
 * HTML page, a 404 and a tone that pauses mid-body. Host binds the real AudioService and
 * AudioCacheService, and the tests pick entries from Audio229614's row context menu. Every
 * FileDownloader and AudioCache local broadcast is recorded in heard, so tests check the order of
 * actions, the cache directory's files and item states. newProcess resets LocalBroadcastManager
 * and the cache registration to mimic a restart, and host.run must follow each step for started
 * intents to reach their services.
 */
package com.mivorio.dev677517.app711689;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import com.mivorio.dev677517.app711689.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache, driven through Audio229614's row menu and the real cache services. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Package prefix of the app's actions; heardActions strips it, so assertions compare short
     * names such as "FileDownloader.broadcast.DOWNLOADED".
     */
    static final String P = "com.mivorio.dev677517.app711689.";
    static final String X = P + "extra.";
    /**
     * Context-menu group ids, used as keys into menu(row).
     */
    static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, DELETE = 19;
    /**
     * Row positions in the playlist openScreen builds, in the order of its uri array.
     */
    static final int ASSET = 0, REMOTE = 1, STREAM = 2, HELD = 3;
    /**
     * Body served by /tone.wav and /held.wav. It is filled with a repeating byte pattern, so a
     * truncated or reordered copy fails assertArrayEquals.
     */
    static final byte[] TONE = new byte[40000];

    static {
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) (i * 7);
        }
    }

    /**
     * Counted down by the /held.wav handler once its first 1000 bytes are flushed, telling the
     * test that the download is under way.
     */
    final CountDownLatch heldArrived = new CountDownLatch(1);
    /**
     * The /held.wav handler waits on this for up to 10 s before sending the rest. tearDown
     * releases it so no handler is left blocked.
     */
    final CountDownLatch heldRelease = new CountDownLatch(1);
    /**
     * Every broadcast the receiver from newProcess hears, in arrival order; tests clear it before
     * the steps they check.
     */
    final List<Intent> heard = new ArrayList<>();
    HttpServer server;
    String base;
    Host host;
    Audio229614 screen;

    @Before
    public void setUp() throws Exception {
        // The screens' cache sweeps run on this thread as they start, so a test sees their result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", x -> reply(x, 200, "audio/wav", TONE));
        server.createContext("/page", x -> reply(x, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/missing", x -> reply(x, 404, "text/plain", "gone".getBytes()));
        // Declares the full length but sends only the first 1000 bytes until heldRelease is
        // counted down, so a download of it stays mid-transfer for as long as a test needs.
        server.createContext("/held.wav", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/wav");
            x.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(TONE, 0, 1000);
                out.flush();
                heldArrived.countDown();
                heldRelease.await(10, TimeUnit.SECONDS);
                out.write(TONE, 1000, TONE.length - 1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the body is then left short of its declared length.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        newProcess();
    }

    /** A fresh process: no broadcast receivers or cache maps left, new services. */
    void newProcess() throws Exception {
        // Clearing the singleton through reflection drops every receiver registered by an earlier
        // process, so old receivers cannot add to heard after a restart.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = Host.bound();
        IntentFilter filter = new IntentFilter();
        // Listens for the five FileDownloader broadcasts and the two AudioCache ones; these are
        // the only actions heardActions can ever report.
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        // Intents sent with the DEFAULT category match only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Lets a held response that is still open finish, so its handler thread is not left
        // waiting when the server stops.
        heldRelease.countDown();
        server.stop(0);
    }

    static void reply(com.sun.net.httpserver.HttpExchange x, int status, String type, byte[] body) throws java.io.IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // The exact length is declared, so the client sees a fixed Content-Length; for /tone.wav
        // that is 40000.
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The uri the audio service's playlist holds for the row, which the tests use as the cache
     * key.
     */
    String url(int row) {
        return host.audio.getPlaylist().getUri(row);
    }

    /** Opens the screen on a playlist whose remote rows point at the test server. */
    void openScreen() {
        // The four rows are an asset, a file, a stream and a file. Only the file rows point at
        // paths the server answers; /stream has no handler.
        Playlist playlist = new Playlist.PlaylistExpander(Audio229614.class.getName(), "Audio229614").expand(
                new String[] {"tone_c.wav", base + "/tone.wav", base + "/stream", base + "/held.wav"},
                new String[] {"Tone C", "Remote tone", "Live stream", "Held tone"},
                new String[] {"", "", "", ""}, new String[] {"asset", "file", "stream", "file"}).getPlaylist();
        host.audio.setPlaylist(playlist);
        screen = Robolectric.buildActivity(Audio229614.class).setup().get();
        // Runs whatever the screen's start-up started, so the bound services are up to date before
        // the check.
        host.run();
        assertTrue(host.audio.getPlaylist().sameAs(playlist));
        // Start-up broadcasts are dropped, so each test sees only what its own steps cause.
        heard.clear();
    }

    /** The row's context menu entries by group, as a long press makes them. */
    Map<Integer, MenuItem> menu(int row) {
        // Builds the menu the way a long press on the row would. Items are keyed by group id, so
        // one entry per group is kept.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackMenu(menu, row);
        Map<Integer, MenuItem> items = new HashMap<>();
        for (int i = 0; i < menu.size(); i++) {
            items.put(menu.getItem(i).getGroupId(), menu.getItem(i));
        }
        return items;
    }

    void pick(int group, int row) {
        // The screen must report the item as handled. The main looper is then drained, so posted
        // work runs before the next step.
        assertTrue(screen.onContextItemSelected(menu(row).get(group)));
        Host.idle();
    }

    List<String> heardActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            actions.add(intent.getAction().substring(P.length()));
        }
        return actions;
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 s in all, draining the main looper each
     * time so work posted from other threads is delivered. The final assert fails the test if the
     * condition never held.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The cache state the row shows, after the list is laid out as the next frame would. */
    String rowLabel(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out the list makes the view holders of visible rows exist;
        // otherwise findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_cache_state)).getText().toString();
    }

    Intent nextStarted() {
        // Pops the next intent the app started, in start order, from the shadow application's
        // queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    CacheItem.CacheState state(int row) {
        return host.cache.getItem(url(row)).state;
    }

    File cacheDir() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio");
    }

    @Test
    public void rowMenuOffersCacheEntriesOnlyForCacheableNonStreamTracks() {
        // Group 14 (play) is offered for every row; the others of 11..19 only for cacheable files.
        openScreen();
        // A remote file row gets every cache group as well as play: 11, 12, 13 and 16 to 19.
        assertTrue(menu(REMOTE).keySet().containsAll(List.of(11, 12, 13, 16, 17, 18, 19)));
        for (int row : new int[] {ASSET, STREAM}) {
            for (int group : menu(row).keySet()) {
                // Asset and stream rows may carry other groups, but none in 11 to 19 except 14.
                assertFalse("row " + row + " group " + group, group >= 11 && group <= 19 && group != 14);
            }
        }
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheWithProgress() throws Exception {
        openScreen();
        pick(DOWNLOAD, REMOTE);
        // The cache service goes to the foreground as soon as the download is requested, before
        // any intent has run.
        assertNotNull(shadowOf(host.cache).getLastForegroundNotification());
        assertFalse(shadowOf(host.cache).isForegroundStopped());
        host.run();
        // Exactly one PROGRESS broadcast for the whole 40000-byte body, whose byte count and total
        // both equal TONE.length.
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED"), heardActions());
        Intent progress = heard.get(1);
        assertEquals(TONE.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(TONE.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        String uri = url(REMOTE);
        File file = new File(host.cache.getPath(uri));
        // The cached file sits directly in the app cache's audio directory and holds exactly the
        // bytes served.
        assertEquals(cacheDir(), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertTrue(host.cache.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, host.cache.getItem(uri).state);
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertEquals("downloaded", rowLabel(REMOTE));
    }

    /** How many intents with this action, or for this service class, the host ran. */
    int started(String name) {
        int count = 0;
        for (Intent intent : host.started) {
            count += (name.equals(intent.getAction()) || name.equals(intent.getComponent().getClassName())) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileOnceCachedAndAtOnceWhenAlreadyCached() {
        List<DataSource> played = new ArrayList<>();
        // Records the data source of every MediaPlayer preparation and reports a 1000 ms track, so
        // the test can tell which file was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        openScreen();
        pick(DOWNLOAD_AND_PLAY, REMOTE);
        host.run();
        assertEquals(1, started(P + "audio.action.PLAY"));
        String uri = url(REMOTE);
        DataSource cached = DataSource.toDataSource(host.cache.getPath(uri));
        // Playback from the cached path, not the remote URL, shows that the play waited for the
        // download.
        assertEquals(List.of(cached), played);
        assertEquals(uri, host.audio.getCurrentItem().uri);
        assertTrue(host.audio.isPlaying());
        assertFalse(host.audio.isStreaming());

        // Stopping before the second pick makes the later PLAY a fresh start.
        screen.findViewById(R.id.stop).performClick();
        host.run();
        pick(DOWNLOAD_AND_PLAY, REMOTE);
        // The row already shows downloaded before the host runs, so the second pick needs no new
        // download.
        assertEquals("downloaded", rowLabel(REMOTE));
        host.run();
        assertEquals(2, started(P + "audio.action.PLAY"));
        // Still one FileDownloader start in total: the second pick played the cached file without
        // fetching it again.
        assertEquals(1, started(FileDownloader.class.getName()));
        assertEquals(List.of(cached, cached), played);
        assertTrue(host.audio.isPlaying());
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayTakesThisScreensPlaylistBackFromTheOtherScreen() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        openScreen();
        String uri = url(REMOTE);
        // Hands the audio service another screen's playlist first, so the pick has to switch back
        // to Audio229614's list.
        host.audio.setPlaylist(new Playlist.PlaylistExpander(Audio229605.class.getName(), "Audio229605").expand(
                new String[] {"tone_a.wav"}, new String[] {"Tone A"}, new String[] {""}, new String[] {"asset"}).getPlaylist());
        pick(DOWNLOAD_AND_PLAY, REMOTE);
        host.run();
        assertEquals(Audio229614.class.getName(), host.audio.getPlaylist().id);
        assertEquals(uri, host.audio.getCurrentItem().uri);
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        openScreen();
        pick(DOWNLOAD, REMOTE);
        host.run();
        String uri = url(REMOTE);
        File file = new File(host.cache.getPath(uri));
        pick(DELETE, REMOTE);
        // Waits up to about 10 s for the DELETED broadcast before checking the file.
        await(() -> heardActions().contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(host.cache.isDownloaded(uri));
        // A deleted entry returns to READY, so the row can be downloaded again.
        assertEquals(CacheState.READY, host.cache.getItem(uri).state);
    }

    @Test
    public void cancelStopsTheHeldDownloadAndTheQueuedOneStillFinishes() throws Exception {
        openScreen();
        pick(DOWNLOAD, HELD);
        pick(DOWNLOAD, REMOTE);
        // Both picks only queued start intents; they come out here in pick order, held first.
        Intent held = nextStarted();
        Intent queued = nextStarted();
        assertEquals(url(HELD), held.getStringExtra(X + "FROM_URI"));
        // Android's part: one FileDownloader whose worker takes the requests in turn.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, held).create().get();
        downloader.onStartCommand(held, 0, 1);
        downloader.onStartCommand(queued, 0, 2);
        // Waits until the server has sent the first 1000 bytes, so the cancel arrives
        // mid-download.
        assertTrue(heldArrived.await(10, TimeUnit.SECONDS));
        Host.idle();
        assertEquals(CacheState.DOWNLOADING, state(HELD));

        pick(CANCEL, HELD);
        Intent cancel = nextStarted();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 3);
        if (shadowOf(downloader).isStoppedBySelf()) {
            downloader.onDestroy(); // as Android ends a service that stops itself, with its queue
        }
        // Releases the held body so the blocked worker can go on. The cancel has already been
        // handled, and the checks below expect the held item to end CANCELLED while the queued
        // REMOTE request completes.
        heldRelease.countDown();
        await(() -> heardActions().contains("FileDownloader.broadcast.DOWNLOADED"));
        // The IntentService's private looper is drained through reflection, so messages still
        // queued for the worker are handled before host.run collects the cache's follow-up
        // intents.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(downloader)).idle();
        host.run();

        List<String> actions = heardActions();
        // Exactly one CANCELLED and no ERROR: a cancelled transfer must not also be reported as a
        // failure.
        assertEquals(actions.toString(), 1, Collections.frequency(actions, "FileDownloader.broadcast.CANCELLED"));
        assertFalse(actions.toString(), actions.contains("FileDownloader.broadcast.ERROR"));
        assertEquals(CacheState.CANCELLED, state(HELD));
        assertFalse(host.cache.isDownloaded(url(HELD)));
        assertTrue(host.cache.isDownloaded(url(REMOTE)));
        // Only the REMOTE file is left in the cache directory, so nothing partial remains from the
        // held download.
        assertEquals(List.of(new File(host.cache.getPath(url(REMOTE))).getName()), List.of(cacheDir().list()));
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void unacceptableMimeTypeAndHttpErrorEndInErrorWithoutAFile() {
        // With no screen open, the cache file is chosen directly, and host.run delivers whatever
        // that started.
        host.cache.useCacheFile("audio_cache.dat");
        host.run();
        // Each case pairs a URL with text its error message must contain: the HTML page fails on
        // its MIME type, /missing on its 404 status.
        String[][] cases = {{base + "/page", "text/html"}, {base + "/missing", "404"}};
        for (String[] c : cases) {
            heard.clear();
            assertTrue(host.cache.startDownload(c[0]));
            host.run();
            // The cache repeats the downloader's ERROR as its own ERROR with the same message and
            // names the URL in FILE.
            assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.ERROR",
                    "AudioCache.broadcast.ERROR"), heardActions());
            assertTrue(heard.get(1).getStringExtra(X + "ERROR_MESSAGE").contains(c[1]));
            assertEquals(heard.get(1).getStringExtra(X + "ERROR_MESSAGE"), heard.get(2).getStringExtra(X + "ERROR_MESSAGE"));
            assertEquals(c[0], heard.get(2).getStringExtra(X + "FILE"));
            assertEquals(CacheState.ERROR, host.cache.getItem(c[0]).state);
            assertFalse(host.cache.isDownloaded(c[0]));
            assertEquals(0, cacheDir().list().length);
            assertTrue(shadowOf(host.cache).isForegroundStopped());
        }
    }

    @Test
    public void afterARestartTheRowsShowTheLoadedCacheWithoutAFileRemovedMeanwhile() throws Exception {
        // Released before any request, so /held.wav is served in one go and acts as a second
        // ordinary download.
        heldRelease.countDown();
        openScreen();
        pick(DOWNLOAD, REMOTE);
        pick(DOWNLOAD, HELD);
        host.run();
        String remote = url(REMOTE), held = url(HELD);
        assertTrue(host.cache.isDownloaded(held));
        // The file is removed behind the cache's back, so after the restart the cache must no
        // longer count it as downloaded.
        assertTrue(new File(host.cache.getPath(held)).delete());

        // Ends the old cache service before newProcess, as the system would before a new process
        // starts.
        host.cache.onDestroy();
        newProcess();
        openScreen();
        assertTrue(host.cache.isDownloaded(remote));
        assertFalse(host.cache.isDownloaded(held));
        assertEquals("downloaded", rowLabel(REMOTE));
        // An empty label means the row shows no cache state.
        assertEquals("", rowLabel(HELD));
    }

    @Test
    public void entriesFromBeforeTheFileIsChosenAndChangesMadeDuringASaveSurviveARestart() throws Exception {
        String early = base + "/early.wav", late = base + "/late.wav";
        // Set before useCacheFile, so this entry exists before any cache file is chosen and must
        // still be written out.
        host.cache.setStatus(early, CacheState.QUEUED);
        host.cache.useCacheFile("audio_cache.dat");
        host.run();
        assertTrue(host.cache.startDownload(base + "/tone.wav"));
        // Delivers intents one at a time instead of using host.run, so the test can act between
        // the end of the download and the end of the save.
        host.deliver(nextStarted());
        Host.idle();
        // The download's end starts the save; a change comes after the write, before SAVED.
        host.deliver(nextStarted());
        SystemClock.sleep(10);
        // late is added while that save is unfinished and is expected after the restart, so a
        // later save must still include it.
        host.cache.setStatus(late, CacheState.QUEUED);
        Host.idle();
        // host.run after onDestroy delivers any intents the shutdown started, before the simulated
        // restart.
        host.cache.onDestroy();
        host.run();

        newProcess();
        host.cache.useCacheFile("audio_cache.dat");
        host.run();
        assertTrue(host.cache.hasItem(early));
        assertTrue(host.cache.hasItem(late));
        assertTrue(host.cache.isDownloaded(base + "/tone.wav"));
    }

    @Test
    public void theSweepFetchesAQueuedTrackOnWifiButNotOnAMeteredNetwork() {
        openScreen();
        String uri = url(REMOTE);
        host.cache.setStatus(uri, CacheState.QUEUED);
        // Robolectric's default network is a connected mobile one, which is metered.
        Robolectric.buildActivity(Audio229614.class).setup();
        host.run();
        assertEquals(0, started(FileDownloader.class.getName()));
        assertEquals(CacheState.QUEUED, host.cache.getItem(uri).state);

        // Switches the active network to a connected Wi-Fi one before the next screen starts its
        // sweep.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        Robolectric.buildActivity(Audio229614.class).setup();
        host.run();
        assertEquals(1, started(FileDownloader.class.getName()));
        assertTrue(host.cache.isDownloaded(uri));
    }
}
