package com.altero.mcbruninhofullsongalbum;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Treats the requested span count as a minimum. On screens using adaptive columns it picks a
 * larger count so columns keep roughly the width they would have across the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * minimumColumnCount must be at least 1, because it is used as a divisor.
     */
    protected final int calculateSpanCount(int minimumColumnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minimumColumnCount;
        }

        // The view is not measured yet. A one-shot layout listener repeats the calculation once a
        // width exists.
        if (recyclerView.getWidth() == 0) {
            // re-apply later, after we've had a chance to be measured...
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return minimumColumnCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            int rvWidth = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // Example: on a 1080-pixel screen with at least 2 columns, the target is 540. For a
            // 1600-pixel view: 2 spans give 800 (diff 260), 3 give 533 (diff 7), and 4 give 400
            // (diff 140, rising), so the loop stops and 3 is used.
            int targetColumnWidth = screenWidth / minimumColumnCount;

            int bestSpanCount = minimumColumnCount;
            int currentDiff;
            int previousDiff = Integer.MAX_VALUE;
            int smallestDiff = Integer.MAX_VALUE;

            // Tries at most nine counts, from the minimum up to the minimum plus 8.
            for (int i = 0; i < 9; i++) {
                int spanCount = minimumColumnCount + i;
                int childWidth = rvWidth / spanCount;
                currentDiff = Math.abs(childWidth - targetColumnWidth);
                if (currentDiff < smallestDiff) {
                    smallestDiff = currentDiff;
                    bestSpanCount = spanCount;
                } else if (currentDiff > previousDiff) {
                    // Once we're back to going away from our ideal columnCount we should just bail.
                    break;
                }
                previousDiff = currentDiff;
            }
            return bestSpanCount;
        }
        return minimumColumnCount;
    }

    /**
     * Remembers the recycler view this layout manager is attached to and
     * recalculates the span count for it.
     *
     * @param view The recycler view this layout manager was just attached to
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The span count set through setSpanCount stays the minimum, so a reattach does not add
        // columns to the ones already added.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the listener runs only once per call. The removal method was
                // renamed at API 16.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
