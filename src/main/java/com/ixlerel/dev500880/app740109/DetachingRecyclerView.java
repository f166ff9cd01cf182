/*
 * A RecyclerView that, once detached from its window, swaps its adapter for null with
 * removeAndRecycleExistingViews set to true, so its current child views are removed and recycled.
 */
package com.ixlerel.dev500880.app740109;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first, and the adapter swap follows it.
        super.onDetachedFromWindow();
        // Drop the adapter once the view is detached from its window
        swapAdapter(null, true);
    }
}
