/*
 * Plays a video from the URL passed in the launching intent on a full-screen page with a seek bar,
 * elapsed and total time labels, a play/pause button, a landscape toggle and a controller bar that
 * hides itself 3 s after being shown. onCreate wires the VideoView listeners, and the prepared
 * listener sets the duration and starts updateProgressRunnable, which reposts itself every 500 ms
 * on the main-thread handler. The isPlaying flag is the shared state: pause, completion and
 * onPause clear it, which ends that loop, and onResume restarts playback only while it is still
 * true.
 */
package com.sellevik.social.home;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;

import java.util.Locale;

public class VideoPreviewActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EXTRA_VIDEO_URL = "extra_video_url";

    private VideoView vvVideo;
    private SeekBar seekBar;
    private TextView tvCurrentTime, tvTotalTime;
    private ImageView ivPlayPause, ivFullscreen;
    private LinearLayout llController;
    private ProgressBar pbLoading;

    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread and may touch
     * views; onDestroy drops everything queued here.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tracks which orientation was last requested; onBackPressed reads it so Back first leaves
     * landscape before closing the page.
     */
    private boolean isFullScreen = false;
    /**
     * Set once playback really runs (prepared or resumed), and required together with
     * vvVideo.isPlaying() for the progress loop to keep going.
     */
    private boolean isPlaying = false;

    // 时间格式化: a duration in ms as minutes and seconds, e.g. 125000 is "02:05" and 3725000 is
    // "62:05", whatever the time zone.
    private static String formatTime(int millis) {
        return String.format(Locale.getDefault(), "%02d:%02d", millis / 60000, millis / 1000 % 60);
    }

    /**
     * Hides the controller bar; one pending instance at most, so a newer show gets its full 3 s.
     */
    private final Runnable hideControllerRunnable = () -> llController.setVisibility(View.GONE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order matters.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_preview);

        // Sizes the spacer view to the status bar height so the content starts below it.
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        AppUtils.setViewHeightPx(findViewById(R.id.status_bar), statusBarHeight);
        findViewById(R.id.iv_back).setOnClickListener(view -> ActionUtils.finish(this));

        // 沉浸式状态栏
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).fullScreen(true).init();

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 初始化视图
        initView();

        // 获取视频地址并播放
        String videoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        // Without a URL there is nothing to play; the return keeps a null path from reaching the
        // VideoView.
        if (videoUrl == null || videoUrl.isEmpty()) {
            finish();
            return;
        }

        // 设置视频源
        vvVideo.setVideoPath(videoUrl);
        // VideoView remembers this start and begins playback once the asynchronous preparation
        // finishes.
        vvVideo.start();

        // 视频预备监听
        vvVideo.setOnPreparedListener(mp -> {
            pbLoading.setVisibility(View.GONE);
            isPlaying = true;
            ivPlayPause.setImageResource(android.R.drawable.ic_media_pause);

            // 设置总时长
            int totalDuration = mp.getDuration();
            tvTotalTime.setText(formatTime(totalDuration));
            // The seek bar range is in milliseconds, so a progress value can be passed to seekTo
            // unchanged; e.g. a 125000 ms clip gives max 125000.
            seekBar.setMax(totalDuration);

            // 开始更新进度
            handler.post(updateProgressRunnable);
        });

        // 视频缓冲监听
        vvVideo.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                pbLoading.setVisibility(View.VISIBLE);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                pbLoading.setVisibility(View.GONE);
            }
            // Returning false reports the info event as not consumed.
            return false;
        });

        // 视频播放完成监听
        vvVideo.setOnCompletionListener(mp -> {
            isPlaying = false;
            ivPlayPause.setImageResource(android.R.drawable.ic_media_play);
            // Rewinds the display to the start after the clip ends, while the progress loop is
            // stopped on the next line.
            seekBar.setProgress(0);
            tvCurrentTime.setText("00:00");
            handler.removeCallbacks(updateProgressRunnable);
        });

        // 进度条拖动监听
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress from updateProgressRunnable also lands here; without this check
                // every 500 ms tick would seek the video to where it already is.
                if (fromUser) {
                    vvVideo.seekTo(progress);
                    tvCurrentTime.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the loop during a drag so its setProgress calls don't pull the thumb away
                // from the finger.
                handler.removeCallbacks(updateProgressRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // If playback is paused, the runnable finds isPlaying false and ends after one run
                // without reposting.
                handler.post(updateProgressRunnable);
            }
        });
    }

    /**
     * 初始化视图
     */
    private void initView() {
        vvVideo = findViewById(R.id.vv_video);
        seekBar = findViewById(R.id.seek_bar);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        ivPlayPause = findViewById(R.id.iv_play_pause);
        ivFullscreen = findViewById(R.id.iv_fullscreen);
        llController = findViewById(R.id.ll_controller);
        pbLoading = findViewById(R.id.pb_loading);

        // 播放/暂停按钮点击监听
        ivPlayPause.setOnClickListener(this);

        // 全屏按钮点击监听
        ivFullscreen.setOnClickListener(this);

        // 点击视频区域显示/隐藏控制条
        vvVideo.setOnClickListener(v -> {
            // Showing the bar removes any pending hide first, so only one hide is queued and the 3
            // s count restarts from this tap.
            if (llController.getVisibility() == View.VISIBLE) {
                llController.setVisibility(View.GONE);
            } else {
                llController.setVisibility(View.VISIBLE);
                handler.removeCallbacks(hideControllerRunnable);
                handler.postDelayed(hideControllerRunnable, 3000);
            }
        });
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_play_pause) {
            // Asks the VideoView rather than the flag, so the button acts on the player's real
            // state.
            if (vvVideo.isPlaying()) {
                vvVideo.pause();
                isPlaying = false;
                ivPlayPause.setImageResource(android.R.drawable.ic_media_play);
                handler.removeCallbacks(updateProgressRunnable);
            } else {
                vvVideo.start();
                isPlaying = true;
                ivPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                // Restarts the progress loop, which ended when playback was paused.
                handler.post(updateProgressRunnable);
            }
        } else if (id == R.id.iv_fullscreen) {
            toggleFullScreen();
        }
    }

    /**
     * 切换全屏/竖屏
     */
    private void toggleFullScreen() {
        // Only the requested orientation changes; the Activity may be recreated on rotation unless
        // the manifest handles it.
        if (isFullScreen) {
            // 恢复默认方向
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            isFullScreen = false;
        } else {
            // 切换到横屏全屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isFullScreen = true;
        }
        // 重新适配沉浸式状态栏
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).init();
    }

    /**
     * 更新进度的Runnable
     */
    private final Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Ending without a repost is how the loop stops; pause, completion and onPause all
            // make one of these checks fail.
            if (isPlaying && vvVideo.isPlaying()) {
                int currentPosition = vvVideo.getCurrentPosition();
                tvCurrentTime.setText(formatTime(currentPosition));
                seekBar.setProgress(currentPosition);
                handler.postDelayed(this, 500); // 每500ms更新一次
            }
        }
    };

    /**
     * 页面暂停时暂停播放
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag here ends the progress loop and means onResume shows the play icon
        // instead of restarting.
        if (vvVideo.isPlaying()) {
            vvVideo.pause();
            isPlaying = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts playback only if the flag stayed true while the page was away.
        if (!isPlaying) {
            ivPlayPause.setImageResource(android.R.drawable.ic_media_play);
        } else {
            vvVideo.start();
            ivPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        }
        // 重新适配沉浸式状态栏
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).init();
    }

    /**
     * 页面销毁时释放资源
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        vvVideo.stopPlayback();
        // A null token removes every pending callback, including the hide and progress runnables,
        // so none of them touch views after destroy.
        handler.removeCallbacksAndMessages(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 全屏时点击返回键退出全屏
     */
    @Override
    public void onBackPressed() {
        // In landscape, Back returns to the default orientation instead of closing the page.
        if (isFullScreen) {
            toggleFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 开启预览页面
     *
     * @param activity 活动实例
     * @param videoUrl 视频地址
     */
    public static void start(Activity activity, String videoUrl) {
        // Callers open the page through this helper so the URL always travels under
        // EXTRA_VIDEO_URL, which onCreate requires.
        Intent intent = new Intent(activity, VideoPreviewActivity.class);
        intent.putExtra(EXTRA_VIDEO_URL, videoUrl);
        ActionUtils.startActivity(activity, intent);
    }
}
