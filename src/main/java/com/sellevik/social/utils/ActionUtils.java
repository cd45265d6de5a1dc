/*
 * Static helpers that start or finish an activity and pair each with a slide transition: new
 * screens enter from the right, and closing screens leave toward the right.
 * overridePendingTransition is called right after startActivity or finish, the order the platform
 * needs for the animation to apply.
 */
package com.sellevik.social.utils;

import android.app.Activity;
import android.content.Intent;

import com.sellevik.social.R;

/**
 * activity 跳转相关的工具类
 */
public class ActionUtils {

    /**
     * 直接跳转
     */
    public static void startActivity(Activity activity, Class<?> targetActivity) {
        // A null activity makes both start helpers do nothing.
        if (null == activity) {
            return;
        }
        activity.startActivity(new Intent(activity, targetActivity));
        activityStartAnim(activity);
    }

    public static void startActivity(Activity activity, Intent intent) {
        if (null == activity) {
            return;
        }
        activity.startActivity(intent);
        activityStartAnim(activity);
    }

    public static void finish(Activity activity) {
        activity.finish();
        activityFinishAnim(activity);
    }


    //新的activity进入动画
    private static void activityStartAnim(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_from_left);
    }

    //新的activity关闭动画
    private static void activityFinishAnim(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_from_right);
    }
}
