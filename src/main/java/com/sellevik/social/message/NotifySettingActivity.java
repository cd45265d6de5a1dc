/*
 * Lets the user switch message notifications on or off through the Rong IM notification manager.
 * Notifications off means quiet hours from "00:00:00" lasting 24 * 60 - 1 = 1439 minutes. On
 * start, getNotify reads the current quiet hours and sets the switch. Toggling the switch removes
 * or sets those hours, and an SDK error puts the switch back. The banner opens the system settings
 * page for this app.
 */
package com.sellevik.social.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.view.CustomSwitchView;

import io.rong.imkit.notification.RongNotificationManager;
import io.rong.imlib.RongIMClient;

public class NotifySettingActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = NotifySettingActivity.class.getName();
    public static final String TARGET_ID = "id";
    private String targetId;
    private CustomSwitchView customSwitch;
    private CustomSwitchView soundSwitch;
    private CustomSwitchView vibrateSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Grey status bar with dark icons; fitsSystemWindows keeps the content below it.
        ImmersionBar.with(this).statusBarColor(R.color.act_bg_grey).fitsSystemWindows(true).statusBarDarkFont(true).init();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_notify_setting;
    }

    @Override
    protected void initView() {
        targetId = getIntent().getStringExtra(TARGET_ID);

        TextView tvTitleText = findViewById(R.id.tv_title_text);
        tvTitleText.setText(R.string.notification);

        View rlBack = findViewById(R.id.iv_go_back);
        rlBack.setOnClickListener(this);

        customSwitch = findViewById(R.id.switch_notify);
        soundSwitch = findViewById(R.id.switch_sound);
        vibrateSwitch = findViewById(R.id.switch_vibrate);

        TextView tvBanner = findViewById(R.id.tv_banner);
        tvBanner.setOnClickListener(this);

        // The switch shows the new state at once; a failed SDK call turns it back.
        customSwitch.setOnSwitchChangeListener(isOpen -> {
            customSwitch.setOpen(isOpen);
            if (isOpen) {
                unDisturb();
            } else {
                setDisturb();
            }
        });
        getNotify();
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_go_back) {
            ActionUtils.finish(this);
        } else if (id == R.id.tv_banner) {
            startNotify();
        }
    }

    /**
     * 设置消息免打扰
     *
     */
    private void setDisturb() {
        // 1439 minutes from midnight covers the whole day, muting notifications at every hour.
        RongNotificationManager.getInstance().setNotificationQuietHours("00:00:00", 24 * 60 - 1, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // Muting failed, so notifications are still on and the switch returns to open.
                runOnUiThread(() -> customSwitch.setOpen(true));
            }
        });
    }

    /**
     * 关闭消息免打扰
     *
     */
    private void unDisturb() {
        RongNotificationManager.getInstance().removeNotificationQuietHours(new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // Unmuting failed, so quiet hours still apply and the switch returns to closed.
                runOnUiThread(() -> customSwitch.setOpen(false));
            }
        });
    }

    private void getNotify() {
        RongNotificationManager.getInstance().getNotificationQuietHours(new RongIMClient.GetNotificationQuietHoursCallback() {
            @Override
            public void onSuccess(String startTime, int spanMinutes) {
                // Only the exact full-day span counts as off; any other start time or length, e.g.
                // "22:00:00" for 480 minutes, shows the switch as on.
                boolean isOpen = !TextUtils.equals(startTime, "00:00:00") || spanMinutes != 24 * 60 - 1;
                customSwitch.setOpen(isOpen);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    private void startNotify() {
        Intent intent = new Intent();
        // Opens this app's system details page, addressed by a package: URI built from the package
        // name.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }
}
