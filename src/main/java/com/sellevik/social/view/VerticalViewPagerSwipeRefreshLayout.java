/*
 * SwipeRefreshLayout that hosts a vertical ViewPager2 and decides when a downward drag should
 * start a refresh instead of paging. Once setTargetViewPager2 is called, canChildScrollUp looks at
 * the pager's inner child. onInterceptTouchEvent takes over a gesture only when it moves down past
 * the touch slop while the page is at its top and no refresh is running. isDragging records that
 * takeover for the touch handler and is cleared on up or cancel.
 */
package com.sellevik.social.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

public class VerticalViewPagerSwipeRefreshLayout extends SwipeRefreshLayout {
    private float mDownY;
    private ViewPager2 mViewPager2;
    /**
     * Distance in pixels a finger must move before a move counts as a drag, scaled for the device.
     */
    private final int mTouchSlop;
    private boolean isDragging;


    public VerticalViewPagerSwipeRefreshLayout(@NonNull Context context) {
        super(context);
        final ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
    }

    public VerticalViewPagerSwipeRefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
    }

    public void setTargetViewPager2(ViewPager2 viewPager2) {
        this.mViewPager2 = viewPager2;
    }


    @Override
    public boolean canChildScrollUp() {
        if (mViewPager2 == null) {
            return super.canChildScrollUp();
        } else {
            // ViewPager2's first child is the RecyclerView that holds the pages, so its scroll
            // state decides whether the current page can still move up.
            View view = mViewPager2.getChildAt(0);

            if (view != null) {
                // -1 asks about scrolling toward the top; false means the content is at its top
                // and a pull may refresh.
                return view.canScrollVertically(-1);
            }
        }
        return false;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mViewPager2 == null) return super.onInterceptTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                isDragging = false;  // 初始化拖动状态
                break;
            case MotionEvent.ACTION_MOVE:
                // With a slop of 8, a down at y 100 and a move to 112 give dy 12, so the gesture
                // is taken for refreshing; a move to 90 gives -10, so it is left to the pager.
                float dy = ev.getY() - mDownY;
                // 仅当向下拉且 RecyclerView 不能向上滚动并且未刷新时
                if (dy > mTouchSlop && !canChildScrollUp() && !isRefreshing()) {
                    isDragging = true;
                    return true;
                } else if (isDragging || dy < -mTouchSlop) {
                    isDragging = false; // 检测到向上滚动或拖动已结束时，取消标记
                    return false; // 允许 ViewPager2 拦截事件处理
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isDragging = false;
                break;
        }
        // Moves still within the slop fall through to the parent class's own intercept logic.
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mViewPager2 == null) return super.onTouchEvent(ev);

        // Both paths hand the event to the parent class; only the flag reset on up or cancel
        // differs.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    return super.onTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isDragging = false;
                break;
        }
        return super.onTouchEvent(ev);
    }



}
