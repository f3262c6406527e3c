/*
 * A RecyclerView that lets go of its adapter each time it is detached from its window, so the
 * adapter and its item views are not kept by a view that is off screen.
 */
package com.mivorio.dev546104.app969775;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context,
                                 AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context,
                                 AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views that are currently shown.
        swapAdapter(null, true);
    }
}
