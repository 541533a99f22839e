/*
 * Fits a grid's column count to the width of the RecyclerView it is attached to. On large screens
 * it picks the count whose column width best matches the screen width divided by the current
 * count. Attaching keeps a weak reference to the view and recomputes the count; if the view has no
 * width yet, a one-shot layout listener recomputes it after layout. Detaching clears the
 * reference, after which the count stays unchanged.
 */
package com.brivario.jihanaudy;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the layout manager does not keep a detached view alive; it is empty until the
     * manager is attached.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * Holds the count last passed to setSpanCount and is the base for each recalculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int spanCount) {

        RecyclerView view = recyclerView.get();

        if (view == null) {
            return spanCount;
        }
        // Zero width means layout has not run yet, so the listener recomputes the count once it
        // has.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(view));
            return spanCount;
        }

        Context context = view.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int width = view.getWidth();
            int targetWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int lastDelta = Integer.MAX_VALUE;
            int newSpanCount = spanCount;

            // Try up to 9 more columns and keep the count whose column width is closest to the target.
            for (int i = 0; i < 9; i++) {
                int columns = spanCount + i;
                // With screen width 1080 and count 4 the target is 270. A view 1620 wide gives
                // deltas of 135, 54, 0, then 39 at 7 columns, which ends the loop, so 6 is
                // returned.
                int delta = Math.abs(width / columns - targetWidth);
                if (delta < lastDelta) {
                    newSpanCount = columns;
                    lastDelta = delta;
                } else if (delta > lastDelta) {
                    break;
                }
            }

            return newSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView mRecyclerView) {
            recyclerView = mRecyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            // Removing the listener first makes it run only once; before Jelly Bean only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
