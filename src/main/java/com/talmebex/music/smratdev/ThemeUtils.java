package com.talmebex.music.smratdev;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from a context's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The color the theme gives the attribute, 0 when unset.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id the theme gives the attribute, 0 when unset.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The default color of the attribute's color list, or fallback when it is unset.
     */
    private static int getTextColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        ColorStateList colors = a.getColorStateList(0);
        a.recycle();
        return (colors != null) ? colors.getDefaultColor() : fallback;
    }
}
