/*
 * Paints a filled circle behind the view's image, so any icon set through setIconSrc or
 * android:src is drawn over a round background whose color setCircleBgColor can change.
 */
package com.sellevik.social.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 圆形底色上居中显示图标（android:src 或 setIconSrc）
 */
public class IconCircleView extends AppCompatImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconCircleView(Context context) {
        this(context, null);
    }

    public IconCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        // CENTER_INSIDE centers the icon and shrinks it to fit, but never enlarges it past its own
        // size.
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void setIconSrc(int resId) {
        setImageResource(resId);
    }

    public void setCircleBgColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side, so a 100x60 view gets a radius-30 circle centered
        // at (50, 30) that touches the top and bottom edges.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mPaint);
        // Drawing the circle before super puts the icon on top of it.
        super.onDraw(canvas);
    }
}
