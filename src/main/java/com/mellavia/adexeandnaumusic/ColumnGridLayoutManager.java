/*
 * A GridLayoutManager that can choose its span count from the RecyclerView's width. columnCount
 * holds the configured count, set through the overridden setSpanCount (the base constructor's span
 * goes through it too). On attach, computeColumnCount derives the span from it. If the view has no
 * width yet, a one-shot global layout listener recomputes once layout is done. Computed spans are
 * always applied through super.setSpanCount, so they never overwrite the configured count.
 */
package com.mellavia.adexeandnaumusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;
    /**
     * A weak reference, so the manager never keeps a detached view alive; while it is empty,
     * computeColumnCount returns the configured count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int columns) {
        super(context, columns);
    }

    /**
     * Searches configured to configured + 8 columns for the width nearest screenWidth /
     * configured, and stops once the difference grows. Example: screen 1080 and 3 configured give
     * an ideal of 360; with width 1600 the counts 3, 4, 5 and 6 give 533, 400, 320 and 266
     * (differences 173, 40, 40, 94). So 4 is chosen: the tie at 5 keeps 4, and 6 ends the loop.
     */
    protected final int computeColumnCount(final int configuredColumns) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return configuredColumns;
        }

        // Without a width no columns can be computed yet;
        // recompute once the view has been laid out.

        final int width = recyclerView.getWidth();
        if (width == 0) {
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // A new listener is added on every call made while the width is 0; each one removes
            // itself after its first callback.
            observer.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
        } else {
            final Context context = recyclerView.getContext();
            // Only in adaptive mode is a count computed; otherwise, as with no view, the
            // configured count is used.
            if (DisplayUtils.useAdaptiveColumns(context)) {
                final int screenWidth = DisplayUtils.getScreenWidth(context);
                final int idealColumnWidth = screenWidth / configuredColumns;

                final int maxColumnCountFromConfig = 9;
                int expectedColumnWidth;
                int bestColumnCount = configuredColumns;
                int widthDiff = Integer.MAX_VALUE;
                int previousWidthDiff = Integer.MAX_VALUE;

                // Try to find the column count that most closely gives the ideal column width.
                for (int currentColumnCount = 0; currentColumnCount < maxColumnCountFromConfig; currentColumnCount++) {
                    expectedColumnWidth = width / (configuredColumns + currentColumnCount);

                    previousWidthDiff = widthDiff;
                    widthDiff = Math.abs(expectedColumnWidth - idealColumnWidth);
                    if (widthDiff < previousWidthDiff) {
                        bestColumnCount = configuredColumns + currentColumnCount;
                    } else if (widthDiff > previousWidthDiff) {
                        break;
                    }
                }

                return bestColumnCount;
            }
        }

        return configuredColumns;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // The base setter is used so that the computed span does not replace the configured
        // columnCount.
        super.setSpanCount(computeColumnCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Clearing the reference makes later computations return the configured count until the
        // view is attached again.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // A span set from outside becomes the configured count that recomputations start from;
        // computed spans are set through the base class and leave it alone.
        columnCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(final RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        public final void onGlobalLayout() {
            final View target = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before Jelly Bean the removal method had this older name.
                target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The outer class's base setter is used here too, so that the configured count stays
            // the starting point for later recomputations.
            ColumnGridLayoutManager.super.setSpanCount(computeColumnCount(columnCount));
        }
    }
}
