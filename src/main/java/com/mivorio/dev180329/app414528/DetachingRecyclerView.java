/*
 * Keeps a RecyclerView from holding its adapter once it leaves the window; the three constructors
 * only pass through to the base class.
 */
package com.mivorio.dev180329.app414528;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the adapter with recycling on drops and recycles the item views still attached.
        swapAdapter(null, true);
    }
}
