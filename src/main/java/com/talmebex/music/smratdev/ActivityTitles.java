package com.talmebex.music.smratdev;

import android.content.Context;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the activity at the given index of R.array.activity_000_classes, "" when out of
     * range.
     */
    static String getTitle(Context context, int activityIndex) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return ((activityIndex >= 0) && (activityIndex < titles.length)) ? titles[activityIndex] : "";
    }
}
