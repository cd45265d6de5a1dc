package com.sellevik.social.utils;

import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * 给 TextView 设置单个复合图标（替换原有的图标）
 */
public class TextDrawableUtils {

    /**
     * @param padding 图标与文字间距（dp）；0 表示沿用布局里的 drawablePadding
     */
    public static void setDrawableLeft(Context context, TextView textView, int resId, int padding) {
        textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, resId), null, null, null);
        if (padding > 0) {
            textView.setCompoundDrawablePadding(DisplayUtils.dp2px(context, padding));
        }
    }

    public static void setDrawableTop(Context context, TextView textView, int resId) {
        textView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, resId), null, null);
    }

    public static void setDrawableRight(Context context, TextView textView, int resId) {
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, resId), null);
    }

    public static void setDrawableNull(TextView textView) {
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }
}
