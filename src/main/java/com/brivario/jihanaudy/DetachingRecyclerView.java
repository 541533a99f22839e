/*
 * A RecyclerView that lets go of its adapter when it leaves the window, and otherwise behaves like
 * the plain RecyclerView.
 */
package com.brivario.jihanaudy;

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

    /**
     * The superclass detach runs first, and passing true to swapAdapter also removes and recycles
     * the views the old adapter bound.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter once the view is detached.
        swapAdapter(null, true);
    }
}
