/*
 * Extends the grid layout manager so that, on attaching to a RecyclerView, the span count is
 * raised to give columns close to a target width when ThemeUtil enables adaptive columns. The
 * count given through setSpanCount is kept as the lower bound and starting point of that search.
 * When the view has no width yet, the computation waits for a one-shot global layout listener. The
 * view is held weakly and dropped on detach, and with no view the requested count is used as is.
 */
package com.ixlerel.dev500880.app740109;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the caller's count as the minimum that computeSpanCount searches from.
        requestedSpanCount = spanCount;
    }

    final protected int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return minSpanCount;

        // With no width yet, a listener retries after layout; each zero-width call registers
        // another listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
            return minSpanCount;
        }

        int spanCount;
        Context context = recyclerView.getContext();
        if (ThemeUtil.useAdaptiveColumns(context)) {
            int spanWidth = 0;
            int screenWidth = recyclerView.getWidth();
            // The target column width splits the theme's grid width over the minimum count, so
            // minSpanCount must be positive.
            int columnWidth = ThemeUtil.getGridWidth(context) / minSpanCount;

            int spanIndexOfMinDelta = minSpanCount;

            int prevDelta = Integer.MAX_VALUE;
            int delta = Integer.MAX_VALUE;
            int minDelta = Integer.MAX_VALUE;

            // pick the span count whose column width is closest to the target width
            for (int i = minSpanCount; i < minSpanCount + 9; ++i) {
                prevDelta = delta;
                spanWidth = screenWidth / i;
                delta = Math.abs(spanWidth - columnWidth);
                if (delta < minDelta) {
                    minDelta = delta;
                    spanIndexOfMinDelta = i;
                } else if (delta > prevDelta) {
                    break;
                }
            }
            spanCount = spanIndexOfMinDelta;
        } else {
            spanCount = minSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The result is never below requestedSpanCount, because the search starts at it. It is set
        // through super, so requestedSpanCount keeps the count the caller set.
        super.setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        // Ensure compatibility with older devices (SDK < 16).
        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Unregister this listener to ensure that we observe only the first update.
            // removeOnGlobalLayoutListener exists only from API 16 on. Older versions use the
            // deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Runs after the first layout, when the width should be known; if it is still 0,
            // computeSpanCount registers a fresh listener.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }
}
