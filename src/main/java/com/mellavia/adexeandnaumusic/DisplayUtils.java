package com.mellavia.adexeandnaumusic;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display settings and measures used by the controls.
 */
public final class DisplayUtils {

    /**
     * The app's setting (R.bool.adaptive_columns) for grids that adapt their column count to
     * their width.
     */
    public static boolean useAdaptiveColumns(final Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The screen width in pixels in portrait, that is the smaller side of the display, whatever
     * the current orientation.
     */
    public static int getScreenWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
