/*
 * Checks the playlist manager's load, expand and save cycle, and the activity's shuffle, repeat,
 * share and restore behaviour, end to end. setUp registers a local receiver that turns each
 * manager broadcast into "ACTION:STATUS" in events, so tests can compare the exact sequence of
 * outcomes. Tests seed the private playlist file with save or write before launching. They hold
 * the manager's work pending by pausing its looper, so a cancel can arrive first, and they read
 * back the persisted status and the mode preferences.
 */
package com.talmebex.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved playlist in the app's files directory; write and the existence checks use
     * it.
     */
    private static final String FILE = "Audio585463_playlist.json";
    /**
     * Common action prefix; the recorder strips it so events read as bare action names.
     */
    private static final String PREFIX = "com.talmebex.music.smratdev.Audio585463.PlaylistManager.broadcast.";
    private static final List<String> SHIPPED = Arrays.asList("Tone A", "Tone B", "Tone C");
    /**
     * The two events a successful expansion produces, in order.
     */
    private static final List<String> EXPANDED = Arrays.asList("PLAYLIST_EXPANDED:SAVED", "PLAYLIST_SAVED:SAVED");

    private AppHost host;
    private ActivityController<Audio585463> controller;
    /**
     * Filled by the recorder in arrival order and cleared between the phases of a test.
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(Audio585463_PlaylistManager.EXTRA_STATUS);
            // When a broadcast has no status extra, the status the manager has persisted at that
            // moment is used instead.
            events.add(intent.getAction().substring(PREFIX.length()) + ":" + (status != null ? status : status().name()));
        }
    };

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Registered before any launch so the first start's broadcasts are caught.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // An intent matches only if each of its categories is in the filter, so this also admits
        // broadcasts tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @Test // A first start finds no file, expands and saves it; the next start loads that file fresh
    public void firstStartExpandsAndSavesThenNextStartLoadsFresh() {
        Audio585463 activity = launch();
        // With no file yet, the sequence is NOT_FOUND, then expansion and save.
        assertEquals(list("PLAYLIST_NOT_LOADED:NOT_FOUND", EXPANDED), events);
        assertEquals(SHIPPED, rows(activity));
        assertTrue(new File(host.app.getFilesDir(), FILE).isFile());
        assertEquals(PlaylistStatus.SAVED, status());

        // Idling after destroy lets the save triggered by stopping finish before the events are
        // cleared.
        controller.pause().stop().destroy();
        host.idle();
        events.clear();
        activity = launch();
        // The file was just written, so it loads as FRESH and is saved again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED:FRESH", "PLAYLIST_SAVED:SAVED"), events);
        assertEquals(SHIPPED, rows(activity));
    }

    @Test // A saved file older than a day (STALE) or unreadable (ERROR_LOADING) is expanded again
    public void staleOrCorruptFileIsExpandedAgain() throws Exception {
        // Backdated by two days (2 × 86,400,000 ms), past the one-day limit, so it loads as STALE.
        save(playlist("tone_a.wav", "Old"), 2 * 86400000L);
        assertEquals(SHIPPED, rows(launch()));
        assertEquals(list("PLAYLIST_NOT_LOADED:STALE", EXPANDED), events);

        controller.pause().stop().destroy();
        host.idle();
        // Not valid JSON, so loading fails with ERROR_LOADING.
        write("{corrupt");
        events.clear();
        assertEquals(SHIPPED, rows(launch()));
        assertEquals(list("PLAYLIST_NOT_LOADED:ERROR_LOADING", EXPANDED), events);
    }

    @Test // Refresh shows progress until EXPANDED or ERROR_EXPANDING; CANCEL while it is pending ends CANCELLED_EXPANDING
    public void refreshShowsProgressUntilExpansionEnds() {
        Audio585463 activity = launch();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        events.clear();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The progress view opens as soon as refresh is chosen, before the manager's work has run.
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED, events);
        assertEquals(SHIPPED, rows(activity));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        // Clearing the current playlist before the queued expansion runs makes that expansion fail
        // with ERROR_EXPANDING.
        Audio585463_PlaylistManager.setCurrentPlaylist(null);
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("ERROR:ERROR_EXPANDING", events.get(events.size() - 1));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        // With the manager's looper paused, the refresh stays queued, so the cancel reaches it
        // first.
        pauseManager();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        cancel();
        assertEquals("ERROR:CANCELLED_EXPANDING", events.get(events.size() - 1));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test // CANCEL while the first LOAD is pending ends CANCELLED_LOADING; the stop then has no playlist to save
    public void cancelDuringPendingLoadLeavesNothingToSave() {
        pauseManager();
        // Built from the package's launch intent while the manager is already paused, so the first
        // load is still queued when the cancel arrives.
        controller = Robolectric.buildActivity(Audio585463.class,
                host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup();
        cancel();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), events);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // The cancelled load left the list empty.
        assertEquals(0, rows(controller.get()).size());

        // Stopping asks for a save with no playlist, which fails as ERROR_SAVING and writes no
        // file.
        controller.pause().stop();
        host.idle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:ERROR_SAVING"), events);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(new File(host.app.getFilesDir(), FILE).exists());
    }

    @Test // The indicator and the menu set shuffle, saved under PLAYLIST_MODE; next walks the new order
    public void shuffleFromIndicatorAndMenuWalksNewOrder() {
        Audio585463 activity = launch();
        // The indicator toggles shuffle, shows a toast and stores the mode under PLAYLIST_MODE.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // The service's playlist object, whose shuffleOrder holds the positions that next must
        // visit.
        Playlist playing = host.service(AudioService.class).getPlaylist();
        List<String> walk = new ArrayList<>();
        List<String> order = new ArrayList<>();
        // Each next selects one row; walk records the titles shown and order records the titles
        // shuffleOrder predicts for positions 0 to 2.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.next).performClick();
            host.idle();
            walk.add(selected(activity));
            order.add(playing.getItem(playing.shuffleOrder.get(i)).title);
        }
        assertEquals(order, walk);
        // Compared as sets, the walk covers each shipped track exactly once in three steps.
        assertEquals(new HashSet<>(SHIPPED), new HashSet<>(walk));

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        // Menu items set a mode outright rather than toggling it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // The playlist object captured earlier sees the change.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    }

    @Test // The repeat indicator cycles with toasts, the menu sets it, and it comes back after a recreation
    public void repeatCyclesSavesAndComesBackAfterRecreation() {
        Audio585463 activity = launch();
        // Starting from OFF, each click moves to ONE_TRACK, then ALL_TRACKS, then OFF, with a
        // matching toast and stored REPEAT_MODE.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], modes().getString("REPEAT_MODE", null));
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));

        // After recreation, the menu's checked items come from the stored modes, and the service
        // keeps ALL_TRACKS.
        controller.recreate();
        host.idle();
        activity = controller.get();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
    }

    @Test // Share sends the title, the now-playing text or the selected track, the URI only for a remote one
    public void shareSendsTitleNowPlayingOrSelectedTrack() throws Exception {
        // A remote stream with an artist and a local asset; age 0 keeps the file fresh, so it
        // loads as saved.
        Playlist saved = playlist("http://127.0.0.1:9/live", "Radio", "tone_b.wav", "Tone B");
        saved.items.get(0).artist = "Band";
        save(saved, 0);
        Audio585463 activity = launch();
        assertEquals(Arrays.asList("Radio", "Tone B"), rows(activity));
        // With nothing selected or playing, only the generic text is shared.
        assertEquals("Listening to Music", share(activity, new RoboMenuItem(R.id.share)));

        // Next selects Radio; a selected remote track is shared with its artist in parentheses and
        // its URI.
        activity.findViewById(R.id.next).performClick();
        host.idle();
        assertEquals("Radio", selected(activity));
        assertEquals("Listening to Radio (Band) http://127.0.0.1:9/live", share(activity, new RoboMenuItem(R.id.share)));
        activity.findViewById(R.id.play).performClick();
        host.idle();
        // Once the track plays, the now-playing text is shared instead, without the artist.
        assertEquals("Listening to Radio http://127.0.0.1:9/live", share(activity, new RoboMenuItem(R.id.share)));

        // Tone B is a local asset, so no URI is appended.
        activity.findViewById(R.id.next).performClick();
        host.idle();
        assertEquals("Listening to Tone B", share(activity, new RoboMenuItem(R.id.share)));
        // Group 4 shares the row given as the item id, here row 0, whatever is playing.
        RoboMenuItem row = new RoboMenuItem(0);
        row.setGroupId(4);
        assertEquals("Listening to Radio (Band) http://127.0.0.1:9/live", share(activity, row));
    }

    @Test // The status text survives a recreation; the list position a recreation and a new start (listIndex)
    public void statusTextAndListPositionSurviveRecreationAndNewStart() throws Exception {
        String[] tracks = new String[60];
        // 30 tracks as URI/title pairs; only Track 12 points at a missing asset, so playing it
        // fails.
        for (int i = 0; i < 30; i++) {
            tracks[2 * i] = (i == 12) ? "missing.wav" : "tone_a.wav";
            tracks[2 * i + 1] = "Track " + i;
        }
        save(playlist(tracks), 0);
        Audio585463 activity = launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(12, 0);
        // Idling lets the scroll lay out, so child 0 is Track 12.
        host.idle();
        list.getChildAt(0).performClick();
        host.idle();
        assertEquals("Unable to play Track 12", text(activity, R.id.track_title));

        // Recreation keeps the error title and the first visible row.
        controller.recreate();
        host.idle();
        assertEquals("Unable to play Track 12", text(controller.get(), R.id.track_title));
        assertEquals("Track 12", rows(controller.get()).get(0));

        // After a full destroy and a new launch, the list position is restored from saved state,
        // as the first row shows.
        controller.pause().stop().destroy();
        host.idle();
        assertEquals("Track 12", rows(launch()).get(0));
    }

    /**
     * Replaces controller so later lifecycle calls act on this launch.
     */
    private Audio585463 launch() {
        controller = host.launch();
        return controller.get();
    }

    /**
     * Starts the manager so its worker looper exists, then pauses each looper whose thread name
     * contains the class name; messages sent to it queue but do not run until it is unpaused.
     */
    private void pauseManager() {
        host.service(Audio585463_PlaylistManager.class);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("Audio585463_PlaylistManager")) {
                shadowOf(looper).pause();
            }
        }
    }

    /**
     * The cancel goes in as a start command; idling lets the manager handle it.
     */
    private void cancel() {
        host.app.startService(new Intent(Audio585463_PlaylistManager.ACTION_CANCEL, null, host.app, Audio585463_PlaylistManager.class));
        host.idle();
    }

    private PlaylistStatus status() {
        return Audio585463_PlaylistManager.readStatus(host.app);
    }

    /**
     * Repeat and shuffle modes are stored in this preferences file.
     */
    private SharedPreferences modes() {
        return host.app.getSharedPreferences("com.talmebex.music.smratdev.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prepends first to a copy, leaving rest unchanged.
     */
    private static List<String> list(String first, List<String> rest) {
        List<String> all = new ArrayList<>(rest);
        all.add(0, first);
        return all;
    }

    private static String text(Audio585463 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads only attached children, so it lists the visible rows, each taken to be a TextView.
     */
    private static List<String> rows(Audio585463 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * Title of the first selected child, or null when none is selected.
     */
    private static String selected(Audio585463 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (recycler.getChildAt(i).isSelected()) {
                return ((TextView) recycler.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Group 4 goes through the context menu and anything else through the options menu; the shared
     * text is read from the next started activity, which this also consumes.
     */
    private String share(Audio585463 activity, RoboMenuItem item) {
        if (item.getGroupId() == 4) {
            activity.onContextItemSelected(item);
        } else {
            activity.onOptionsItemSelected(item);
        }
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private Playlist playlist(String... uriTitlePairs) {
        // An odd trailing entry is dropped: 5 arguments give n = 2.
        int n = uriTitlePairs.length / 2;
        String[] uris = new String[n];
        String[] titles = new String[n];
        for (int i = 0; i < n; i++) {
            uris[i] = uriTitlePairs[2 * i];
            titles[i] = uriTitlePairs[2 * i + 1];
        }
        // Points the builder at the asset folder holding the shipped tones; the last two arrays
        // hold only nulls.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio585463/playlist_1024269_872899_585463";
        builder.setTracks(uris, titles, new String[n], new String[n]);
        return builder.build();
    }

    /**
     * Serializes through the app's own loader, then rewrites savedTime to age ms earlier; age 0
     * leaves the file as fresh as the loader wrote it.
     */
    private void save(Playlist p, long age) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistLoader(p).write(new DataOutputStream(bytes));
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        write(json.put("savedTime", json.getLong("savedTime") - age).toString());
    }

    /**
     * MODE_PRIVATE replaces any earlier file, so each write leaves exactly this text.
     */
    private void write(String text) throws Exception {
        try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
