/*
 * A RecyclerView that clears its adapter once it is detached from the window.
 */
package com.mivorio.dev842139.app956582;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true flag makes RecyclerView remove and recycle its current views while swapping in
        // the null adapter.
        swapAdapter(null, true);
    }
}
