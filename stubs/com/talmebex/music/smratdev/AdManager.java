package com.talmebex.music.smratdev;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not rebuilt in this project: it loads no ads and only
 * shows a plain "Ad" placeholder text where the banner would go.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Adds the placeholder to the layout once; a null layout is skipped.
     */
    static void loadBanner(Activity activity, LinearLayout layout) {
        if ((layout == null) || (layout.getChildCount() > 0)) {
            return;
        }
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        layout.addView(placeholder);
    }

    /**
     * The stand-in keeps no ad state, so there is nothing to reset.
     */
    static void reset() {
    }
}
