/*
 * Builds a horizontal strip of single-line text views from a list of strings and scrolls it one
 * pixel at a time in an endless loop driven by a main-thread Handler. setTextList fills the strip
 * with two copies of the list and starts the loop. The posted Runnable reposts itself after
 * scrollSpeed milliseconds and jumps back to 0 once a copy has passed. stopScroll and startScroll
 * manage that single Runnable, and detaching, hiding or showing the view stops or restarts it.
 * Changing the speed restarts the loop, and changing the text style rebuilds the strip.
 */
package com.sellevik.social.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellevik.social.R;

import java.util.List;

/**
 * Horizontally scrolls its text items in an endless loop. The items are laid out twice in a row,
 * and the view jumps back to 0 once one full copy has scrolled past, or at the end of the content
 * if that comes first.
 */
public class MarqueeView extends HorizontalScrollView {

    /**
     * Sole child of the scroll view; it holds the gaps and text views that are scrolled, and its
     * width is what the Runnable measures.
     */
    private LinearLayout contentLayout;
    private Handler handler;
    private Runnable scrollRunnable;
    private List<String> originalTextList;
    
    private int textColor = Color.BLACK;
    private float textSizeSp = 16f;
    /**
     * Delay in milliseconds between one-pixel steps, so a larger value scrolls more slowly; 3
     * gives at best about 333 pixels per second.
     */
    private int scrollSpeed = 3;

    // 标志位，用于防止重复重置
    private boolean isResetting = false;

    // 滚动间隔 40dp
    private int gapPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new Handler(Looper.getMainLooper());
        
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MarqueeView);
            float textSizePx = typedArray.getDimension(R.styleable.MarqueeView_mvTextSize, 
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
            // The attribute comes back in pixels while setTextSize later expects sp, so it is
            // divided by scaledDensity: 48px at a scaledDensity of 3 gives 16sp.
            textSizeSp = textSizePx / getResources().getDisplayMetrics().scaledDensity;
            textColor = typedArray.getColor(R.styleable.MarqueeView_mvTextColor, Color.BLACK);
            scrollSpeed = typedArray.getInt(R.styleable.MarqueeView_mvScrollSpeed, 3);
            typedArray.recycle();
        }

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // A wrap-content width lets the layout grow wider than the view, which is what gives it a
        // range to scroll.
        addView(contentLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        // 禁止手指触摸滑动
        setOnTouchListener((v, event) -> true);

        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Before layout the widths are 0 and the reset point would be meaningless, so the
                // loop just waits another tick.
                if (contentLayout.getWidth() == 0 || getWidth() == 0) {
                    handler.postDelayed(this, scrollSpeed);
                    return;
                }

                // HorizontalScrollView clamps scrollBy to its scrollable range, so the position
                // cannot run past the end of the content.
                scrollBy(1, 0);

                int totalContentWidth = contentLayout.getWidth();
                // The content holds two identical copies, so half the width is one copy. For
                // example, a copy 600px wide gives a total of 1200, and the reset happens at 600.
                // Scrolling stops at the total minus the view's width, so when one copy is
                // narrower than the view (a total of 1200 in a 1000px view) the reset happens
                // there (at 200) instead.
                int originalContentWidth = Math.min(totalContentWidth / 2, totalContentWidth - getWidth());

                // 在 scrollX >= originalContentWidth 时，调用 scrollTo
                if (getScrollX() >= originalContentWidth && !isResetting) {
                    isResetting = true;
                    // 重置滚动到开始位置
                    scrollTo(0, 0);
                    isResetting = false;
                }

                // Rescheduling itself keeps the loop going until stopScroll removes it from the
                // handler.
                handler.postDelayed(this, scrollSpeed);
            }
        };
    }

    /**
     * Replaces the content and restarts scrolling from the new list; a null or empty list hides
     * the view instead. The list is kept so setTextStyle can rebuild the strip from it.
     */
    public void setTextList(List<String> textList) {
        this.originalTextList = textList;
        contentLayout.removeAllViews();
        stopScroll();
        isResetting = false;

        if (textList == null || textList.isEmpty()) {
            setVisibility(View.GONE);
            return;
        } else {
            // Becoming visible can already start the loop through onVisibilityChanged; startScroll
            // clears any queued run first, so only one loop is left running.
            setVisibility(View.VISIBLE);
        }

        // 添加两组文本
        addTextWithHeadGap(textList);
        // Two copies hide the jump back to 0: at the reset point the second copy shows the same
        // items the first copy did at 0.
        addTextWithHeadGap(textList);

        startScroll();
    }

    // 每组开头有一个间隔，结尾没有，因为滚出第一组时会由第二组接上
    private void addTextWithHeadGap(List<String> textList) {

        // With items A and B one copy is gap, A, gap, B, so two copies give gap A gap B gap A gap
        // B with equal spacing across the seam.
        View headGapView = new View(getContext());
        LinearLayout.LayoutParams headGapParams = new LinearLayout.LayoutParams(gapPx, LayoutParams.MATCH_PARENT);
        contentLayout.addView(headGapView, headGapParams);
        // 给每一个item设置距离
        for (int i = 0; i < textList.size(); i++) {
            TextView textView = createTextView(textList.get(i));
            contentLayout.addView(textView);

            // 在文本之间添加间隔
            if (i != textList.size() - 1) {
                View gapView = new View(getContext());
                LinearLayout.LayoutParams gapParams = new LinearLayout.LayoutParams(gapPx, LayoutParams.MATCH_PARENT);
                contentLayout.addView(gapView, gapParams);
            }

        }
    }


    /**
     * Uses the current textSizeSp (in sp) and textColor, so style changes appear only on views
     * built afterwards; the padding is 10 raw pixels on each side.
     */
    private TextView createTextView(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(textSizeSp);
        textView.setTextColor(textColor);
        textView.setSingleLine(true);
        textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
        textView.setPadding(10, 0, 10, 0);
        return textView;
    }

    private void startScroll() {
        // 先移除已排队的任务，避免重复启动导致滚动加速
        handler.removeCallbacks(scrollRunnable);
        handler.post(scrollRunnable);
    }

    public void stopScroll() {
        // Clearing every callback and message is enough because this handler belongs to this view
        // and scrollRunnable is the only thing posted to it.
        handler.removeCallbacksAndMessages(null);
        // 重置状态标志
        isResetting = false;
    }

    public void setScrollSpeed(int speed) {
        // The new delay applies from the next reschedule; restarting drops the run already queued
        // with the old delay.
        this.scrollSpeed = speed;
        // 重新启动滚动以应用新速度
        stopScroll();
        startScroll();
    }

    public void setTextStyle(float textSizeSp, int textColor) {
        // Views already built keep their old style, so the strip is rebuilt from the kept list,
        // which also restarts the loop.
        this.textSizeSp = textSizeSp;
        this.textColor = textColor;

        // 重新设置文本列表
        if (originalTextList != null && !originalTextList.isEmpty()) {
            setTextList(originalTextList);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-reposting Runnable so the handler does not keep running it after the view
        // leaves the window.
        stopScroll();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Also called for changes in ancestors; showing starts the loop even before any text is
        // set, and the loop then waits until there is laid-out content.
        if (visibility == GONE || visibility == INVISIBLE) {
            stopScroll();

        } else if (visibility == VISIBLE) {

            startScroll();
        }
    }
}
