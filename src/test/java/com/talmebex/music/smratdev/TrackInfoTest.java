/*
 * Robolectric tests of the track-info dialog. Each test selects the info item through the
 * context-menu handler, sees a progress dialog first, lets the host idle, and reads the info
 * dialog that follows. A loopback HTTP server answers every request with one fixed status body and
 * a status code a test can change. launch writes a playlist of remote tracks pointing at that
 * server before starting the activity.
 */
package com.talmebex.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private HttpServer server;
    private final String body = "<html><body>12,1,40,100,9,128,Some Artist - Some Song</body></html>";
    /**
     * The server's handler thread reads this while a test writes it, hence volatile.
     */
    private volatile int status = 200;
    private String url;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back after start; the "/"
        // context answers any path, including /track.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * tracks holds (uri, type) pairs, and n = length / 2 drops an odd trailing element. Every
     * track gets the title "Remote" and the description "From here", which the assertions expect.
     */
    static ActivityController<Audio585463> launch(AppHost host, String... tracks) throws Exception {
        int n = tracks.length / 2;
        String[] uris = new String[n], types = new String[n], titles = new String[n], descriptions = new String[n];
        for (int i = 0; i < n; i++) {
            uris[i] = tracks[2 * i];
            types[i] = tracks[2 * i + 1];
            titles[i] = "Remote";
            descriptions[i] = "From here";
        }
        Playlist.Builder b = new Playlist.Builder(host.app);
        b.path = "Audio585463/playlist_1024269_872899_585463";
        b.source = Playlist.Builder.Source.FILE;
        b.setTracks(uris, titles, descriptions, types);
        // The playlist is written before host.launch(), so it exists when the activity starts;
        // mode 0 replaces any earlier file.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio585463_playlist.json", 0))) {
            new Playlist.PlaylistLoader(b.build()).write(out);
        }
        return host.launch();
    }

    /**
     * The item id is the row position; in these tests, group 6 with position 0 or 1 gives the
     * first or second track's info.
     */
    static void select(Audio585463 activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * A hidden view gives null, so assertNull means that section is absent.
     */
    private static String section(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void assertInfo(String title, String description) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(dialog instanceof ProgressDialog);
        assertEquals(title, section(R.id.title_text));
        assertEquals(description, section(R.id.description_text));
        assertNull(section(R.id.artist_text));
    }

    @Test // An asset track's info, then another's in the same dialog, the progress gone each time
    public void assetTrackShowsTitleAndDescription() {
        Audio585463 activity = host.launch().get();
        select(activity, 6, 0);
        // Right after selecting, before the host idles, the latest dialog is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        host.idle();
        assertInfo("Tone A", activity.getString(R.string.track_a_description));
        assertNull(section(R.id.shoutcast_text));
        assertFalse(progress.isShowing());
        // Cancelling first means the next latest dialog is a new progress dialog.
        ShadowDialog.getLatestDialog().cancel();
        select(activity, 6, 1);
        progress = ShadowDialog.getLatestDialog();
        host.idle();
        assertInfo("Tone B", activity.getString(R.string.track_b_description));
        assertFalse(progress.isShowing());
    }

    @Test // A remote file's info
    public void remoteFileShowsTitleAndDescription() throws Exception {
        Audio585463 activity = launch(host, url, "FILE").get();
        select(activity, 6, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.idle();
        assertInfo("Remote", "From here");
    }

    @Test // A live stream with a Shoutcast v1 status line
    public void liveStreamShowsSongAndShoutcast() throws Exception {
        Audio585463 activity = launch(host, url, "LIVE_STREAM").get();
        select(activity, 6, 0);
        host.idle();
        String nl = System.getProperty("line.separator");
        assertInfo("Remote" + nl + nl + "Some Artist - Some Song", "From here");
        // The body's numbers map to these lines: 12 listeners, 9 unique, 40 peak, 100 maximum and
        // 128 kbps; its trailing text is the song appended to the title.
        assertEquals("The stream is online." + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", section(R.id.shoutcast_text));
    }

    @Test // A stream server that answers 404, then none at all, gives the title alone
    public void silentStreamServerShowsTitleAlone() throws Exception {
        Audio585463 activity = launch(host, url, "LIVE_STREAM").get();
        // Set after launch, so only the info request gets the 404.
        status = 404;
        select(activity, 6, 0);
        host.idle();
        assertInfo("Remote", "From here");
        assertNull(section(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().cancel();
        // With the server stopped, the second request finds nothing listening.
        server.stop(0);
        select(activity, 6, 0);
        host.idle();
        assertInfo("Remote", "From here");
        assertNull(section(R.id.shoutcast_text));
    }

    @Test // Cancelling the progress cancels the fetch
    public void cancellingProgressCancelsTask() throws Exception {
        Audio585463 activity = launch(host, url, "LIVE_STREAM").get();
        select(activity, 6, 0);
        // The task is taken before cancelling so that the same object can be checked afterwards.
        MetadataTask task = activity.pendingTask;
        ShadowDialog.getLatestDialog().cancel();
        host.idle();
        assertTrue(task.isCancelled());
        // The latest dialog is still the now-hidden progress dialog, so no info dialog appeared.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test // No pending item, or a file whose metadata can't be read, shows the failure toast
    public void failuresShowToast() throws Exception {
        Audio585463 activity = launch(host, url, "FILE").get();
        activity.showDialog(3);
        host.idle();
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // Both failures show the same text, so clearing the toasts makes the second assertion
        // depend on a new toast.
        ShadowToast.reset();
        // Reading metadata from url now throws, so the file track's info cannot be built.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        select(activity, 6, 0);
        host.idle();
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test // The info dialog and a pending info request survive recreation
    public void infoSurvivesRecreation() {
        ActivityController<Audio585463> controller = host.launch();
        select(controller.get(), 6, 0);
        host.idle();
        controller.recreate();
        host.idle();
        assertInfo("Tone A", controller.get().getString(R.string.track_a_description));
        ShadowDialog.getLatestDialog().cancel();
        select(controller.get(), 6, 1);
        // Recreated before the host idles, so the request is still pending across recreation and
        // its result must reach the new activity.
        controller.recreate();
        host.idle();
        assertInfo("Tone B", controller.get().getString(R.string.track_b_description));
    }
}
