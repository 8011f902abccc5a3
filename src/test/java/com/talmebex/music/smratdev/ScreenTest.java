/*
 * Robolectric tests that launch the activity and check what its screen shows: control tints, a
 * menu toast, the long-press track menu, the total-time text and how AspectRatioImageView sizes
 * itself. longPressMenu flattens the latest AlertDialog into one "title: item, item" string.
 * ratioView builds the view from attributes around a 100x50 drawable. measure optionally nests
 * that view under a sized ancestor and returns its size as "WxH", so each sizing case fits one
 * assertEquals.
 */
package com.talmebex.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHost host;
    private Audio585463 activity;

    @Before
    public void setUp() {
        // Each test gets its own host and launched activity, so phone-type and view-tree changes
        // start from scratch in the next test.
        host = new AppHost();
        activity = host.launch().get();
    }

    // Start: play/prev/next are tinted in the toolbar theme's primary color, shuffle/repeat in its accent.
    @Test
    public void controlsTintedFromToolbarTheme() {
        int primary = 0xFFFFFFFF;
        int accent = 0xB3FFFFFF;
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next}) {
            assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN), ((ImageView) activity.findViewById(id)).getColorFilter());
        }
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), ((ImageView) activity.findViewById(id)).getColorFilter());
        }
    }

    // "Go to current track" shows its toast.
    @Test
    public void gotoCurrentTrackShowsToast() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    // A long press opens the track's menu; without a phone radio the ringtone item is left out.
    @Test
    public void longPressOpensTrackMenuWithoutRingtoneOnNoPhone() {
        assertEquals("Tone B: Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share", longPressMenu(1));
        ShadowDialog.getLatestDialog().dismiss();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone type changes only after the first menu, so row 1 is read with the default
        // phone and row 2 without a radio.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("Tone C: Track info, Set as notification sound, Set as alarm sound, Share", longPressMenu(2));
    }

    // TimeFormatter through the total time: h:mm:ss from an hour on.
    @Test
    public void hourLongTrackShowsHoursInTotalTime() {
        // Every source reports 3725000 ms with no preparation delay: 3725 s is 1 h 2 min 5 s,
        // shown as "1:02:05" with minutes and seconds padded to two digits.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3725000, 0));
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The total time is read only after the host idles following the click on the first row.
        host.idle();
        assertEquals("1:02:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }

    // Height follows width, width follows height, both fit within the given size; an unspecified side sets no limit.
    @Test
    public void aspectRatioFollowsDrawable() {
        // The drawable is 100x50, a 2:1 ratio. Case 1: exact width 300 gives height 150. Case 2:
        // exact height 150 gives width 300. Case 3: the largest 2:1 box within 400x100 is 200x100.
        // Case 4: width is capped at 300, and the unspecified height adds no limit.
        assertEquals("300x150", measure(ratioView("useWidthRatio", null, 1), null, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
        assertEquals("300x150", measure(ratioView("useHeightRatio", null, 1), null, 1000, MeasureSpec.AT_MOST, 150, MeasureSpec.EXACTLY));
        assertEquals("200x100", measure(ratioView("useWidthRatio|useHeightRatio", null, 1), null, 400, MeasureSpec.AT_MOST, 100, MeasureSpec.AT_MOST));
        assertEquals("300x150", measure(ratioView("useWidthRatio|useHeightRatio", null, 1), null, 300, MeasureSpec.AT_MOST, 0, MeasureSpec.UNSPECIFIED));
    }

    // The ancestor named by ratioParentId caps the size when a ratio is not 1.0; with no such ancestor on screen, nothing does.
    @Test
    public void aspectRatioCappedByAncestor() {
        String both = "useWidthRatio|useHeightRatio";
        // The recycler-id ancestor is 200 wide, and 200 × 0.5 = 100 caps the width; the 2:1
        // drawable then gives height 50.
        assertEquals("100x50", measure(ratioView(both, "@id/recycler", 0.5f), R.id.recycler, 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
        assertEquals("300x150", measure(ratioView(both, "@id/recycler", 1), R.id.recycler, 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
        // The ancestor carries the toolbar id, so no ancestor matches ratioParentId and the 300
        // limit alone applies.
        assertEquals("300x150", measure(ratioView(both, "@id/recycler", 0.5f), R.id.toolbar, 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
        // measure does not wrap this view; it sits in the activity's content beside the recycler,
        // not under it, so no cap applies.
        AspectRatioImageView onScreen = ratioView(both, "@id/recycler", 0.5f);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(onScreen);
        assertEquals("300x150", measure(onScreen, null, 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
    }

    /**
     * An empty item list would give just "Title:".
     */
    private String longPressMenu(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        StringBuilder sb = new StringBuilder(shadowOf(dialog).getTitle()).append(':');
        for (int i = 0; i < items.getCount(); i++) {
            sb.append(i == 0 ? " " : ", ").append(items.getItem(i));
        }
        return sb.toString();
    }

    /**
     * ratioParentId and widthRatio are set only when parentId is non-null, so widthRatio is
     * ignored when null is passed.
     */
    private AspectRatioImageView ratioView(String flags, String parentId, float widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioFlags, flags);
        if (parentId != null) {
            builder.addAttribute(R.attr.ratioParentId, parentId).addAttribute(R.attr.widthRatio, String.valueOf(widthRatio));
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /** Measures the view inside a 200x400 ancestor with the given id (none when null). */
    private String measure(View view, Integer ancestorId, int width, int widthMode, int height, int heightMode) {
        // The extra FrameLayout makes the id-bearing 200x400 layout the view's grandparent, not
        // its direct parent. With a null id, the view is measured wherever it already sits.
        if (ancestorId != null) {
            FrameLayout ancestor = new FrameLayout(activity);
            ancestor.setId(ancestorId);
            ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
            FrameLayout parent = new FrameLayout(activity);
            ancestor.addView(parent);
            parent.addView(view);
        }
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
