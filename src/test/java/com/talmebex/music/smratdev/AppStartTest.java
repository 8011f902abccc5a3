/*
 * Launches the app through AppHost, then renders its visible state both as text and as a PNG. It
 * checks the start screen: the toolbar title, the first and third playlist rows, the idle title
 * and time, and which transport button shows. describe builds one line per item from the toolbar,
 * the RecyclerView's attached children and the now-playing views. That text is also the assertion
 * message, so a failing check prints the whole screen. screenshot draws the decor view into a
 * bitmap, which the NATIVE graphics mode renders for real.
 */
package com.talmebex.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): launches the screen in its host, prints what it shows and writes a
 * screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startShowsToolbarTracksAndIdleControls() throws Exception {
        // launch has already idled the host, so the services and background tasks started during
        // setup have finished before the screen is read.
        Audio585463 activity = new AppHost().launch().get();
        String screen = describe(activity);
        System.out.println(screen);
        screenshot(activity.getWindow().getDecorView(), new File("target/screen.png"));

        assertTrue(screen, screen.contains("Toolbar: Music"));
        assertTrue(screen, screen.contains("Row 1: Tone A") && screen.contains("Row 3: Tone C"));
        assertTrue(screen, screen.contains("Title: No track") && screen.contains("Time: 0:00 / 0:00"));
        assertTrue(screen, screen.contains("Play: shown, Pause: hidden"));
        // The ad container must hold exactly one child after start.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    static String describe(Audio585463 activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("Toolbar: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows attached as children are listed, so tracks scrolled off screen do not appear.
        // Row numbers follow child order, not adapter positions.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            sb.append("Row ").append(i + 1).append(": ").append(row.getText()).append(row.isSelected() ? " (current)" : "").append('\n');
        }
        sb.append("Title: ").append(text(activity, R.id.track_title)).append('\n');
        sb.append("Time: ").append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append('\n');
        sb.append("Play: ").append(shown(activity, R.id.play)).append(", Pause: ").append(shown(activity, R.id.pause))
                .append(", Seek bar: ").append(activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled").append('\n');
        return sb.toString();
    }

    private static CharSequence text(Audio585463 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static String shown(Audio585463 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static void screenshot(View view, File file) throws Exception {
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/ when it is absent. If it could not be made, the FileOutputStream below
        // throws.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
