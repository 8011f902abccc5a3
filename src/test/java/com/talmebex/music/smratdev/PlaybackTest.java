/*
 * Drives the player screen through its views and menus under Robolectric, then checks both what
 * the screen shows and the state of the running AudioService. setUp launches a fresh activity
 * through AppHost for every test, and tearDown takes it through pause, stop and destroy. Each
 * helper does one interaction and then calls host.idle() so queued work settles before any
 * assertion. advance also moves the main looper's clock, so delayed updates such as the
 * once-a-second time text and the paused blink actually fire.
 */
package com.talmebex.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Playback (jobs 2, 3, 4, 6, 13 and unplayable tracks) from the screen through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AppHost host;
    /**
     * Replaced in setUp for each test; tearDown uses it to end the lifecycle that launch started.
     */
    private ActivityController<Audio585463> controller;
    private Audio585463 activity;

    @Before
    public void setUp() {
        host = new AppHost();
        controller = host.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    // Tapping a row plays it and the screen shows it
    @Test
    public void tapTrackPlaysItAndShowsIt() {
        // Row index 1 is the second shipped track, so its title must be "Tone B".
        tap(1);
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The selection follows the playing row, so only row 1 is marked.
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());
    }

    // Pause blinks the time, play resumes, next/previous change track, stop clears
    @Test
    public void controlsPauseResumeNextPreviousStop() {
        tap(1);
        // One second of playback before pausing sets the position that must survive the pause.
        advance(1000);
        click(R.id.pause);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused, the current time toggles every half second: it is invisible at 500 ms and
        // visible again at 1000 ms.
        advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        // Still 0:01: the second of clock time spent paused does not count, only the 1000 ms
        // played before the pause.
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(row(2).isSelected());
        // From Tone C, two steps back pass Tone B and land on Tone A.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        // Stop lives in the options menu, so it is invoked directly and needs its own idle.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.idle();
        assertFalse(host.service(AudioService.class).isPlaying());
        assertTrue(text(R.id.track_title).isEmpty() || text(R.id.track_title).equals("No track"));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    // With nothing playing, next and previous only move the list's selection
    @Test
    public void nextAndPreviousOnlyMoveSelectionWhenNothingPlays() {
        // With no selection, next selects the first row.
        click(R.id.next);
        assertTrue(row(0).isSelected());
        // Previous from the first row wraps to the last one, index 2.
        click(R.id.prev);
        assertTrue(row(2).isSelected());
        assertFalse(row(0).isSelected());
        assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getState());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    // Dragging the seek bar seeks the player; the time follows once a second
    @Test
    public void seekBarSeeksAndTimeFollows() {
        tap(1);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 1500 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle();
        // 1500 ms shows as 0:01 because the seconds are truncated.
        assertEquals("0:01", text(R.id.time_current));
        advance(1000);
        // 1500 + 1000 = 2500 ms, shown as 0:02, and the bar must be within 100 ms of that.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2500, seekBar.getProgress(), 100);
    }

    // At a track's end OFF stops after the last, ONE_TRACK repeats it, ALL_TRACKS wraps
    @Test
    public void repeatModeDecidesWhatFollowsTheEnd() {
        // Repeat starts OFF, and row 2 is the last track.
        tap(2);
        // The extra 100 ms carries the clock past the end; with OFF nothing follows the last
        // track, so play shows and Tone C leaves the title.
        advance(AppHost.MEDIA_DURATION + 100);
        assertTrue(shown(R.id.play));
        assertFalse(text(R.id.track_title).equals("Tone C"));
        // One click moves OFF to ONE_TRACK.
        click(R.id.indicator_repeat);
        click(R.id.play);
        assertEquals("Tone C", text(R.id.track_title));
        advance(AppHost.MEDIA_DURATION + 100);
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        // A second click moves to ALL_TRACKS; the repeated Tone C is already 100 ms in, so one
        // full duration passes its end and wraps to Tone A.
        click(R.id.indicator_repeat);
        advance(AppHost.MEDIA_DURATION);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(row(0).isSelected());
        assertTrue(shown(R.id.pause));
    }

    // Groups 14/15 play a track; 16 pauses and 17 stops only the current one
    @Test
    public void contextGroupsPlayPauseAndStopOnlyTheCurrentTrack() {
        context(14, 1);
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        // Group 16 on row 0 is ignored because row 1 is the current track.
        context(16, 0);
        assertTrue(shown(R.id.pause));
        context(16, 1);
        assertTrue(shown(R.id.play));
        assertTrue(host.service(AudioService.class).isPaused());
        context(15, 2);
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        // Group 17 on row 1 does nothing while row 2 plays.
        context(17, 1);
        assertTrue(host.service(AudioService.class).isPlaying());
        context(17, 2);
        assertTrue(shown(R.id.play));
        assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getState());
    }

    // Error path: a track that can't be opened, or fails while playing, shows the error as title
    @Test
    public void unplayableTrackShowsItsErrorAsTitle() throws IOException {
        // Builds each descriptor's key only from its offset, so the descriptor opened here and the
        // one the app opens for the same asset give equal data sources, and the exception
        // registered below matches.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd("Audio585463/playlist_1024269_872899_585463/tone_b.wav");
        // Makes preparing tone_b throw, so tapping it must fail at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), new IOException());
        fd.close();
        tap(1);
        assertEquals("Unable to play Tone B", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        // From here on, every source gets the shared duration, no preparation delay, and an error
        // scheduled 500 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION, 0);
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        tap(2);
        assertEquals("Tone C", text(R.id.track_title));
        // 600 ms passes the 500 ms error point.
        advance(600);
        assertEquals("Unable to play Tone C", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    private void tap(int position) {
        row(position).performClick();
        host.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.idle();
    }

    /**
     * idleFor runs every main-looper message due within ms and advances the shadow clock;
     * host.idle() then drains whatever those messages queued.
     */
    private void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    /**
     * getChildAt counts attached child views, not adapter positions; it works here because all
     * three rows are on screen, and it gives null past the last child.
     */
    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
