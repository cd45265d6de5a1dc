/*
 * Plays queued gift descriptions one at a time as a banner that slides right to left across the
 * window of the activity currently bound as mCurrentActivity. addGiftToQueue enqueues a message,
 * and playNextGift polls it, sets the text, attaches the single reused container to that
 * activity's decor view and calls startAnimator; when the animation ends, hideCurrentMarquee
 * detaches the banner and playNextGift runs again until the queue is empty. Activity lifecycle
 * callbacks keep mCurrentActivity pointing at the resumed activity. Because of these callbacks a
 * playing banner follows screen changes, and a stopped screen hides it. The flags isShowing,
 * isAppForeground and mCurrentActivity are read and written through runOnMainThread, while the
 * queue is guarded by its own monitor.
 */
package com.sellevik.social;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellevik.social.application.MyApplication;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 礼物弹幕管理器
 * 功能：队列播放、三秒匀速划出、绑定当前显示的Activity、单例
 * 1.只在当前Activity显示弹幕 2.离开Activity立即隐藏，回到前台自动补播 3.后台不播放
 */
public class GiftMarqueeManager {
    // 全局单例
    private static volatile GiftMarqueeManager instance;

    // 礼物队列
    private final Queue<GiftMessage> mGiftQueue = new LinkedList<>();
    // 上下文（ApplicationContext）
    private final Context mContext;

    // UI元素（复用一份，避免重复创建）
    private FrameLayout mMarqueeContainer;
    /**
     * Only this inner view is translated; the outer container is what gets attached to and
     * detached from activities.
     */
    private LinearLayout mMarqueeContent;
    private TextView mTvGiftDesc;
    /**
     * Kept so stopAnimator can cancel a run before a new one starts.
     */
    private ValueAnimator mAnimator;

    // 播放状态
    private boolean isShowing = false;
    // App前后台状态
    private boolean isAppForeground = true;
    // 当前绑定弹幕容器的Activity
    private Activity mCurrentActivity;
    // 注册的生命周期回调，release 时注销
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;

    // 私有构造
    private GiftMarqueeManager(Context context) {
        // The application context lets the singleton outlive any activity, and
        // registerActivityLifecycle needs it to be MyApplication.
        mContext = context.getApplicationContext();
        initMarqueeView(); // 一次性创建UI，复用
        registerActivityLifecycle(); // 监听所有Activity
    }

    /**
     * 全局唯一单例
     */
    public static GiftMarqueeManager getInstance(Context context) {
        // Only the first caller's context is used; later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            synchronized (GiftMarqueeManager.class) {
                if (instance == null) {
                    instance = new GiftMarqueeManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 初始化弹幕UI（只创建一次，所有Activity复用）
     */
    private void initMarqueeView() {
        // Off the main thread, inflation is posted, so the views can still be null for a moment;
        // the add and remove helpers check for that.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::initMarqueeView);
            return;
        }

        // Inflated with no parent so the same view can later be added to any activity's decor
        // view.
        mMarqueeContainer = (FrameLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.gift_marquee, null);
        mMarqueeContent = mMarqueeContainer.findViewById(R.id.marquee_content);
        mTvGiftDesc = mMarqueeContainer.findViewById(R.id.tv_gift_desc);
    }

    /**
     * 注册Activity生命周期（绑定当前显示的Activity）
     */
    private void registerActivityLifecycle() {
        // Without MyApplication no callbacks are registered, so mCurrentActivity stays null and
        // addGiftToQueue only queues.
        if (mContext instanceof MyApplication) {
            ((MyApplication) mContext).registerActivityLifecycleCallbacks(mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    // 新Activity显示（跳转/返回都会触发）→ 绑定弹幕 + 补播
                    runOnMainThread(() -> {
                        // Every resume rebinds, including a return to the same activity.
                        mCurrentActivity = activity;
                        // 只有前台、未在播、有队列 → 才补播
                        if (isAppForeground && !isShowing && !mGiftQueue.isEmpty()) {
                            playNextGift();
                        } else if (isShowing) {
                            // A gift still playing moves to the new screen, so the old one's
                            // window no longer holds it.
                            addMarqueeToActivity(activity);
                        }
                    });
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // 离开Activity → 立即隐藏弹幕
                    runOnMainThread(() -> {
                        // In a typical A to B switch, B resumes before A stops, so
                        // mCurrentActivity is already B and A's stop removes nothing.
                        if (activity == mCurrentActivity) {
                            removeMarqueeFromActivity(activity);
                            mCurrentActivity = null; // 解除绑定
                        }
                    });
                }

                // 无用回调
                @Override public void onActivityCreated(Activity a, Bundle b) {}
                @Override public void onActivityStarted(Activity activity) {}
                @Override public void onActivityPaused(Activity activity) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                @Override public void onActivityDestroyed(Activity activity) {}
            });
        }
    }

    /**
     * 确保所有弹幕操作都在主线程执行
     */
    private void runOnMainThread(Runnable task) {
        // Already on the main thread, the task runs inline, so nested calls finish in call order
        // instead of being reordered by posting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * 把弹幕容器添加到指定Activity
     */
    private void addMarqueeToActivity(Activity activity) {
        runOnMainThread(() -> {
            if (activity == null) return;
            if (mMarqueeContainer == null) return;

            // The decor view is the window's root, so the banner overlays the whole screen
            // content.
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            // 先移除旧的父容器
            if (mMarqueeContainer.getParent() != null) {
                ((ViewGroup) mMarqueeContainer.getParent()).removeView(mMarqueeContainer);
            }

            // 添加到当前Activity
            decorView.addView(mMarqueeContainer);
            // Both views are made visible again because removeMarqueeFromActivity leaves them
            // GONE.
            mMarqueeContainer.setVisibility(View.VISIBLE);
            mMarqueeContent.setVisibility(View.VISIBLE);
        });
    }

    /**
     * 从指定Activity移除弹幕（不销毁，只隐藏）
     */
    private void removeMarqueeFromActivity(Activity activity) {
        runOnMainThread(() -> {
            if (activity == null) return;
            if (mMarqueeContainer == null) return;

            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            // The view is detached only if this activity holds it, but it is hidden in either
            // case.
            if (mMarqueeContainer.getParent() == decorView) {
                decorView.removeView(mMarqueeContainer);
            }
            // 隐藏，下次复用
            mMarqueeContainer.setVisibility(View.GONE);
            mMarqueeContent.setVisibility(View.GONE);
        });
    }

    /**
     * 外部调用：加入礼物队列（自动入队、自动播放）
     */
    public void addGiftToQueue(String giftDesc) {
        // Callers may add from any thread, so the queue is locked separately from the main-thread
        // state.
        synchronized (mGiftQueue) {
            mGiftQueue.offer(new GiftMessage(giftDesc));
        }
        // 自动触发播放（只有前台、有当前Activity、未在播才播放）
        runOnMainThread(() -> {
            // The check runs on the main thread, after the message is already in the queue.
            if (!isShowing && isAppForeground && mCurrentActivity != null) {
                playNextGift();
            }
        });
    }

    /**
     * 播放下一个队列中的礼物弹幕（私有方法）
     */
    GiftMessage gift;
    /**
     * The polled message is held in a field that the posted lambda reads; an empty queue returns
     * with isShowing still false, which ends the playback chain.
     */
    private void playNextGift() {
        if (mCurrentActivity == null || !isAppForeground) return;

        // 取出礼物
        gift = null;
        synchronized (mGiftQueue) {
            if (!mGiftQueue.isEmpty()) {
                gift = mGiftQueue.poll();
            }
        }
        if (gift == null) return;

        runOnMainThread(() -> {
            // Set before attaching, so a resume that arrives during this gift moves the banner
            // instead of starting another one.
            isShowing = true;
            mTvGiftDesc.setText(gift.desc);
            // 绑定到当前Activity
            addMarqueeToActivity(mCurrentActivity);
            // 启动动画
            startAnimator();
        });
    }

    /**
     * 启动弹幕动画（固定3秒：从屏幕右侧划出到左侧 → 自动隐藏 → 继续下一个）
     */
    private void startAnimator() {
        runOnMainThread(() -> {
            stopAnimator(); // 停止上一个动画

            // 屏幕宽度
            int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            // 弹幕内容宽度
            int contentWidth = mMarqueeContent.getWidth();
            // 尚未测量完成，延迟再播
            if (contentWidth == 0) {
                // Width is 0 until the first layout pass, so the start is retried every 100 ms
                // until the content is measured.
                mMarqueeContent.postDelayed(this::startAnimator, 100);
                return;
            }

            // 动画移动距离（从屏幕右边 → 完全划出屏幕最左侧）
            int startX = screenWidth;                  // 1. 从屏幕最右侧开始（完全不可见）
            // With a 1080 px screen and 400 px content, the content moves from 1080 to -400, so
            // 1480 px in 3000 ms, about 0.49 px per ms.
            int endX = -contentWidth;                  // 2. 一直移到弹幕完全离开屏幕最左侧

            mAnimator = ValueAnimator.ofInt(startX, endX); // 先计算实际移动路径
            mAnimator.setDuration(3000);                   // 固定移动时间：3秒

            mAnimator.addUpdateListener(animation -> {
                int currentX = (int) animation.getAnimatedValue();
                // The translation is relative to the content's laid-out position inside the
                // full-width container.
                mMarqueeContent.setTranslationX(currentX);
            });

            // 动画结束后：隐藏弹幕，并继续播放下一个礼物
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Android's cancel() delivers onAnimationEnd after onAnimationCancel, so this
                    // also runs after a cancel. playNextGift then stops early if the app is
                    // backgrounded, no activity is bound or the queue is empty.
                    hideCurrentMarquee();
                    playNextGift(); // 把队列里面等待的各个弹幕逐个滑出
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    hideCurrentMarquee();
                }
            });

            mAnimator.start();
        });
    }

    /**
     * 停止动画（内部使用）
     */
    private void stopAnimator() {
        runOnMainThread(() -> {
            if (mAnimator != null && mAnimator.isRunning()) {
                mAnimator.cancel();
            }
            // Cleared so that a later stop does nothing.
            mAnimator = null;
        });
    }

    /**
     * 隐藏当前弹幕（动画结束/取消 → 自动执行）
     */
    private void hideCurrentMarquee() {
        runOnMainThread(() -> {
            // Hiding stops the animator first, then detaches the banner and resets its offset so
            // the next gift starts from a clean position.
            stopAnimator();
            // 从Activity移除
            if (mCurrentActivity != null) {
                removeMarqueeFromActivity(mCurrentActivity);
            }
            // 重置位置
            if(mMarqueeContent != null) mMarqueeContent.setTranslationX(0);
            // 标记空闲
            isShowing = false;
        });
    }

    /**
     * 对外暴露：App前后台切换
     */
    public void setAppForeground(boolean foreground) {
        runOnMainThread(() -> {
            this.isAppForeground = foreground;
            // 退到后台 → 清空所有，不播放
            if (!foreground) {
                // Going to the background discards every pending gift, so nothing is replayed on
                // return.
                cancelAll();
            }
            // 回到前台 → 补播队列
            else if (!isShowing && !mGiftQueue.isEmpty() && mCurrentActivity != null) {
                playNextGift();
            }
        });
    }

    /**
     * 取消所有弹幕、清空队列
     */
    public void cancelAll() {
        runOnMainThread(() -> {
            synchronized (mGiftQueue) {
                mGiftQueue.clear();
            }
            hideCurrentMarquee();
        });
    }

    /**
     * 销毁管理器
     */
    public void release() {
        // After instance is cleared, the next getInstance builds a fresh manager with new views
        // and callbacks.
        cancelAll();
        if (mLifecycleCallbacks != null) {
            ((Application) mContext).unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
        instance = null;
    }

    /**
     * 判断 APP 是否在前台运行
     * @return true=前台，false=后台
     */
    public boolean isAppForeground() {
        // This queries the system each time and is independent of the isAppForeground field that
        // the playback checks read.
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // 遍历所有运行中的进程
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            // 判断是否是自己 APP 的进程
            if (process.processName.equals(mContext.getPackageName())) {
                // 重要等级：100 = 前台
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        // Returns false when the app's own process is not among the listed running processes.
        return false;
    }

    /**
     * 礼物消息实体类
     */
    public static class GiftMessage {
        /**
         * The text is shown exactly as given, with no further formatting.
         */
        public String desc; // 格式化后的礼物描述（直接展示）

        public GiftMessage(String desc) {
            this.desc = desc;
        }
    }
}
