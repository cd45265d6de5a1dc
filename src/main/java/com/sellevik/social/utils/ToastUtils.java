package com.sellevik.social.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toast工具类，新Toast会覆盖当前显示的Toast。
 * * 特性：
 * 1. 确保在主线程中显示Toast。
 * 2. 维护一个静态的单例Toast对象，实现快速覆盖。
 * 3. 提供便捷的短/长时显示方法和多种定制接口 (Gravity, Style)。
 */
public class ToastUtils {

    // 当前显示的Toast，显示新Toast前会先取消它。
    private static Toast sToast;

    // 主线程Handler，用于确保Toast操作在UI线程执行
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    // 私有化构造函数，防止外部实例化
    private ToastUtils() {
        // Throwing here also stops instantiation through reflection.
        throw new UnsupportedOperationException("Cannot instantiate ToastUtils");
    }

    // ---- 基本显示方法 ----

    /**
     * 显示短时间 Toast 提示。
     *
     * @param context 上下文。
     * @param text    提示文本。
     */
    public static void showShort(Context context, CharSequence text) {
        // Short and long toasts are centred with zero offset.
        showToast(context, text, Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
    }

    /**
     * 显示短时间 Toast 提示（通过资源ID）。
     *
     * @param context   上下文。
     * @param resId     提示文本的资源 ID。
     */
    public static void showShort(Context context, int resId) {
        // The resource is resolved on the calling thread before posting. An unknown id throws
        // Resources.NotFoundException here.
        showShort(context, context.getString(resId));
    }

    /**
     * 显示长时间 Toast 提示。
     *
     * @param context 上下文。
     * @param text    提示文本。
     */
    public static void showLong(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
    }

    /**
     * 显示长时间 Toast 提示（通过资源ID）。
     *
     * @param context   上下文。
     * @param resId     提示文本的资源 ID。
     */
    public static void showLong(Context context, int resId) {
        showLong(context, context.getString(resId));
    }

    // ---- 定制方法 ----

    /**
     * 自定义位置的 Toast 提示。
     *
     * @param context 上下文。
     * @param text    提示文本。
     * @param gravity Toast 的显示位置（例如：Gravity.TOP, Gravity.CENTER）。
     * @param xOffset X 方向偏移量。
     * @param yOffset Y 方向偏移量。
     */
    public static void showCustomPosition(Context context, CharSequence text, int gravity, int xOffset, int yOffset) {
        showToast(context, text, Toast.LENGTH_SHORT, gravity, xOffset, yOffset);
    }

    /**
     * 自定义样式的 Toast 提示（设置背景颜色和文字颜色）。
     *
     * @param context 上下文。
     * @param text    提示文本。
     * @param bgColor 背景颜色（颜色整数值）。
     * @param textColor 文字颜色（颜色整数值）。
     */
    public static void showCustomStyle(Context context, CharSequence text, int bgColor, int textColor) {
        // There is no empty-text check on this path, unlike showToast.
        sMainHandler.post(() -> {
            cancelToast();

            // 使用 ApplicationContext 创建 Toast
            sToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);

            // getView can return null for plain text toasts on newer Android versions, and then
            // the colours are skipped.
            View toastView = sToast.getView();
            if (toastView != null) {
                // 设置背景颜色、文字颜色和字号
                toastView.setBackgroundColor(bgColor);
                // android.R.id.message is the text view of the default toast layout.
                TextView messageView = toastView.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setTextColor(textColor);
                    messageView.setTextSize(14.0F);
                }
            }
            sToast.show();
        });
    }

    // ---- 私有辅助方法 ----

    /**
     * 内部核心方法，用于创建并显示Toast。
     * 确保在主线程中运行，并复用 sToast 实例。
     */
    private static void showToast(Context context, CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
        // Null or empty text returns before posting, so any current toast stays visible.
        if (text == null || text.length() == 0) {
            return;
        }

        // Posting even from the main thread means the cancel and the replacement of sToast happen
        // together on the UI thread.
        sMainHandler.post(() -> {
            cancelToast();

            // 使用 ApplicationContext 创建 Toast
            sToast = Toast.makeText(context.getApplicationContext(), text, duration);

            // 应用定制的位置 (Gravity)
            sToast.setGravity(gravity, xOffset, yOffset);
            sToast.show();
        });
    }

    /**
     * 取消当前显示的Toast。
     */
    public static void cancelToast() {
        if (sToast != null) {
            sToast.cancel();
            // Cleared so the next call does not cancel a toast that has already been cancelled.
            sToast = null;
        }
    }
}
