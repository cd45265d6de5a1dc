/*
 * GridLayoutManager whose vertical scrolling stays off until setScrollEnabled(true) is called,
 * because canScrollVertically reports only the flag.
 */
package com.sellevik.social.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class NoScrollGridLayoutManager extends GridLayoutManager {
    /**
     * 是否可以滚动
     */
    private boolean isScrollEnabled = false;
    public NoScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    public NoScrollGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
    /**
     * 是否允许纵向滚动
     */
    @Override
    public boolean canScrollVertically() {
        return isScrollEnabled;
    }
    /**
     * Takes effect at the next check, since canScrollVertically reads the flag each time it is
     * asked.
     */
    public void setScrollEnabled(boolean flag) {
        this.isScrollEnabled = flag;
    }
}
