/*
 * Stand-in for Material's CarouselLayoutManager, with only the method that
 * ActionRunnable kind 2 calls: refreshKeylineState refreshes the keylines by laying the carousel out again.
 */
package com.google.android.material.carousel;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void refreshKeylineState() {
        requestLayout();
    }
}
