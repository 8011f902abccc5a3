/*
 * Drives the download cache end to end. A local HttpServer serves one fixed 4096-byte pattern for
 * three URLs, and the app is launched through AppHost with a saved playlist of those URLs. Tests
 * pick context-menu entries by group and position, idle the host, then check the cache service's
 * item states, the files in its folder, and what audio_cache.dat holds after a save. The request
 * path sets the server's behaviour: a.mp3 answers at once, slow.mp3 sends 1024 bytes and waits on
 * the hold latch for the rest, and page.mp3 is labelled text/html. Every MediaPlayer data source
 * is recorded in played, so tests can see which file was actually played.
 */
package com.talmebex.music.smratdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache, driven through the screen's context menu groups 11, 12, 13, 18, 19. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * This is the body served for every path. The static block fills it with i cast to byte (0, 1,
     * …, 255, 0, …), so a truncated or shifted copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[4096];
    /**
     * slow.mp3's handler waits on this latch until a test or tearDown counts it down. After 5
     * seconds the handler stops waiting and the response ends after the first 1024 bytes.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    private final List<DataSource> played = new ArrayList<>();
    private HttpServer server;
    private AppHost host;
    private String a, slow, page;

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // building the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
            // The full length of 4096 is announced even for slow.mp3, so the client knows the
            // total while only part has arrived. progressShownThenCancelStopsDownload checks that
            // this is the notification's progress maximum.
            ex.sendResponseHeaders(200, AUDIO.length);
            int first = path.endsWith("slow.mp3") ? 1024 : AUDIO.length;
            try (OutputStream out = ex.getResponseBody()) {
                out.write(AUDIO, 0, first);
                out.flush();
                if (first < AUDIO.length && hold.await(5, TimeUnit.SECONDS)) {
                    out.write(AUDIO, first, AUDIO.length - first);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        a = base + "a.mp3";
        slow = base + "slow.mp3";
        page = base + "page.mp3";
        // AppHost is created first because its constructor installs its own media-info provider,
        // which the one below replaces. Both report MEDIA_DURATION.
        host = new AppHost();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION, 0);
        });
        // The playlist file is written before any test launches the app. Positions 0, 1 and 2
        // passed to menu() name a, slow and page, in that order.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio585463/playlist_1024269_872899_585463";
        builder.setTracks(new String[] {a, slow, page}, new String[] {"Song A", "Song Slow", "Song Page"},
                new String[] {"", "", ""}, new String[] {"FILE", "FILE", "FILE"});
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio585463_playlist.json", 0))) {
            new Playlist.PlaylistLoader(builder.build()).write(out);
        }
    }

    @After
    public void tearDown() {
        // Releases a slow.mp3 handler that is still waiting, before stop(0) closes the server.
        hold.countDown();
        server.stop(0);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private static String text(Audio585463 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Calls the activity's handler directly with a fake item: the group id selects the action and
     * the item id carries the row position.
     */
    private static void menu(Audio585463 activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Writes a cache map holding one entry, marked merged, that maps the URL key to a file name in
     * the app's private files.
     */
    private void writeCache(String name, String key, String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(key, fileName);
        map.setMerged(key, true);
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /** Group 12 then 19: the file lands in the cache folder, audio_cache.dat is saved, a restart keeps it; delete removes it. */
    @Test
    public void downloadCachesAndSavesThenDeleteRemovesFile() throws Exception {
        ActivityController<Audio585463> controller = host.launch();
        Audio585463 activity = controller.get();
        menu(activity, 12, 0);
        host.idle();
        // getItemPath gives the local file for a URL, and its folder must be the same one
        // getFilePath uses for any name.
        File file = new File(cache().getItemPath(a));
        assertEquals(new File(cache().getFilePath("x")).getParent(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache().getItem(a).cached);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache().getItem(a).state);
        assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").isCached(a));
        // The cached flag must survive a pause, stop, restart and resume of the activity.
        controller.pause().stop().restart().resume();
        host.idle();
        assertTrue(cache().getItem(a).cached);

        menu(activity, 19, 0);
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache().getItem(a).cached);
    }

    /** Group 19: a delete that ends after the cache service is gone still uncaches the track. */
    @Test
    public void deleteEndingAfterServiceIsGoneUncachesTrack() throws Exception {
        Audio585463 activity = host.launch().get();
        menu(activity, 12, 0);
        host.idle();
        File file = new File(cache().getItemPath(a));
        // The delete is requested, and the service is destroyed before the host idles, so the
        // delete work finishes with no live service. The result is then read from the static
        // registry by file name.
        assertTrue(cache().deleteItem(a));
        cache().onDestroy();
        host.idle();
        assertFalse(file.exists());
        assertFalse(AudioCacheService.getCache("audio_cache.dat").isCached(a));
    }

    /** Save: a status change made while a save runs is written by the next save. */
    @Test
    public void changeWhileSavingIsSavedLater() throws Exception {
        host.launch();
        cache().saveCache("audio_cache.dat");
        // The recorded save intent is handed to the saver by hand, so this save completes now,
        // before the status change below.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        Thread.sleep(5); // the service keeps the wall-clock time
        // This change is made after that save has finished, so only the save triggered by
        // onDestroy can write ERROR to the file.
        cache().setItemStatus(a, CacheItem.CacheItemState.ERROR);
        host.idle();
        cache().onDestroy();
        host.idle();
        assertEquals(CacheItem.CacheItemState.ERROR, AudioCacheLoader.read(host.app, "audio_cache.dat").getState(a));
    }

    /** A download made for another cache file that the current one also lists autoplays and is reported once. */
    @Test
    public void downloadForAnotherCacheFileAutoplaysOnce() throws Exception {
        host.launch();
        List<String> events = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        };
        // The filter lists CATEGORY_DEFAULT, since a broadcast matches only if the filter contains
        // every category the intent carries.
        IntentFilter downloaded = new IntentFilter("com.example.music.player.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, downloaded);
        host.app.registerReceiver(receiver, new IntentFilter("autoplay"));
        // The download starts while other.dat is the current cache. The service then switches back
        // and marks the same URL QUEUED in audio_cache.dat, and after idling the autoplay
        // PendingIntent and the DOWNLOADED broadcast must each fire exactly once.
        AudioCacheService.registerCache("other.dat", new AudioCacheMap(null));
        cache().switchCache("other.dat", false);
        cache().download(a, false, true, PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
        cache().switchCache("audio_cache.dat", false);
        cache().setItemStatus(a, CacheItem.CacheItemState.QUEUED);
        host.idle();
        assertEquals(1, Collections.frequency(events, "autoplay"));
        assertEquals(1, Collections.frequency(events, downloaded.getAction(0)));
        assertTrue(AudioCacheLoader.read(host.app, "other.dat").isCached(a));
    }

    /** Group 11 then 18: the cached file is played, the title shows, rewind seeks to 0. */
    @Test
    public void cacheAndPlayPlaysCachedFileThenRewind() throws Exception {
        Audio585463 activity = host.launch().get();
        menu(activity, 11, 0);
        host.idle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertTrue(played.contains(DataSource.toDataSource(cache().getItemPath(a))));
        assertEquals("Song A", text(activity, R.id.track_title));

        // Advancing the main looper's clock by 1500 ms shows 0:01, since TimeFormatter turns 1500
        // / 1000 into 1 second, within the 3000 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        host.idle();
        assertEquals("0:01", text(activity, R.id.time_current));
        menu(activity, 18, 0);
        host.idle();
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    /** Group 11 when the player holds no playlist: the play intent loads the saved one first. */
    @Test
    public void cacheAndPlayLoadsPlaylistTheServiceLacks() throws Exception {
        Audio585463 activity = host.launch().get();
        AudioService player = host.service(AudioService.class);
        // Clearing the service's playlist makes the play intent load the saved one.
        player.setPlaylist(null);
        menu(activity, 11, 0);
        host.idle();
        assertTrue(player.isPlaying());
        assertEquals("Song A", player.getNowPlayingText());
        assertEquals("Audio585463/playlist_1024269_872899_585463", player.getPlaylist().id);
    }

    /** Group 11 on a cached track: it plays at once and no download notification stays. */
    @Test
    public void cacheAndPlayOnCachedTrackPlays() throws Exception {
        Audio585463 activity = host.launch().get();
        menu(activity, 12, 0);
        host.idle();
        menu(activity, 11, 0);
        host.idle();
        assertTrue(host.service(AudioService.class).isPlaying());
        // The cache service must leave no foreground notification when the track needed no
        // download.
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    /** Groups 12 and 13: a running download shows its progress, cancel stops it and leaves no file. */
    @Test
    public void progressShownThenCancelStopsDownload() throws Exception {
        Audio585463 activity = host.launch().get();
        // Position 1 is slow.mp3, so the transfer stalls after 1024 bytes until hold is released.
        menu(activity, 12, 1);
        FileDownloader downloader = host.service(FileDownloader.class);
        // The download intent is delivered by hand rather than through idle, so the test can poll
        // while the transfer is held.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = null;
        // Polls up to 200 times, 25 ms apart (about 5 s), idling only the main looper, until the
        // download notification shows nonzero progress.
        for (int i = 0; i < 200 && (n == null || n.extras.getInt(Notification.EXTRA_PROGRESS) == 0); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            n = shadowOf(nm).getNotification(R.id.audio_download_notification);
        }
        assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(AUDIO.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, cache().getItem(slow).state);

        // Cancel is delivered to the downloader before hold releases the rest of the body, so the
        // transfer is cancelled while still incomplete.
        menu(activity, 13, 1);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        hold.countDown();
        host.idle();
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache().getItem(slow).state);
        assertFalse(cache().getItem(slow).cached);
        assertFalse(new File(cache().getItemPath(slow)).exists());
    }

    /** Error path: a text/html answer is refused. */
    @Test
    public void htmlAnswerIsError() throws Exception {
        Audio585463 activity = host.launch().get();
        // Position 2 is page.mp3: audio bytes served with a text/html Content-Type.
        menu(activity, 12, 2);
        host.idle();
        assertEquals(CacheItem.CacheItemState.ERROR, cache().getItem(page).state);
        assertFalse(cache().getItem(page).cached);
        assertFalse(new File(cache().getItemPath(page)).exists());
    }

    /** Start: the leftover cache is merged and deleted; the next start's CacheSyncTask uncaches a missing file. */
    @Test
    public void leftoverMergedAndMissingFileUncachedOnNextStart() throws Exception {
        // Only kept.mp3 is written to disk. gone.mp3 is named in Audio585463_cache.dat but never
        // created.
        File kept = new File(cache().getFilePath("kept.mp3"));
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), AUDIO);
        writeCache("audio_cache.dat", slow, "kept.mp3");
        writeCache("Audio585463_cache.dat", a, "gone.mp3");
        // At launch Audio585463_cache.dat is merged and deleted, so both entries count as cached
        // until the next check of the files.
        ActivityController<Audio585463> controller = host.launch();
        assertFalse(host.app.getFileStreamPath("Audio585463_cache.dat").exists());
        assertTrue(cache().getItem(slow).cached && cache().getItem(a).cached);

        // The next start runs CacheSyncTask, which finds gone.mp3 missing and uncaches a.
        controller.pause().stop().restart().resume();
        host.idle();
        assertFalse(cache().getItem(a).cached);
        assertTrue(cache().getItem(slow).cached);

        // Destroying the activity and the cache service leads to a save. The idle lets it run
        // before audio_cache.dat is read back.
        controller.pause().stop().destroy();
        cache().onDestroy();
        host.idle();
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(slow));
        assertFalse(saved.isCached(a));
    }
}
