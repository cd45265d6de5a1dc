/*
 * Settings screen that routes taps to navigation, notification settings, the about page, logout or
 * account deletion. Logout and deletion share one confirmation dialog, chosen by a flag.
 * Confirming logout calls LoginManager.onLogout directly. Deletion first posts the current user id
 * to the server and logs out only once that request succeeds.
 */
package com.sellevik.social.me;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.BaseReq;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.message.NotifySettingActivity;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.ToastUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = SettingActivity.class.getName();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colours the status bar with the screen's grey background and uses dark icons so they
        // stay readable on it; fitsSystemWindows keeps the layout below the bar.
        ImmersionBar.with(this).statusBarColor(R.color.act_bg_grey).fitsSystemWindows(true).statusBarDarkFont(true).init();
    }

    @Override
    protected void initView() {
        TextView title = findViewById(R.id.tv_title_text);

        title.setText(R.string.setting);

        // All five rows share this activity as their listener, and onClick tells them apart by
        // view id, so a new row needs both a registration here and a case there.
        findViewById(R.id.iv_go_back).setOnClickListener(this);
        findViewById(R.id.tv_notify).setOnClickListener(this);
        findViewById(R.id.tv_logout).setOnClickListener(this);
        findViewById(R.id.tv_about_us).setOnClickListener(this);
        findViewById(R.id.tv_delete_account).setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_go_back:
                ActionUtils.finish(this);
                break;
            case R.id.tv_notify:
                ActionUtils.startActivity(this, NotifySettingActivity.class);
                break;
            case R.id.tv_logout:
                showLogoutDialog(false);
                break;
            case R.id.tv_delete_account:
                showLogoutDialog(true);
                break;
            case R.id.tv_about_us:
                ActionUtils.startActivity(this, AboutUsActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the dialog from a custom layout instead of builder buttons. isDelete only swaps the
     * message and the confirm label: true shows the delete tips with the delete-confirm text,
     * false shows the logout tips with the plain confirm text.
     */
    public void showLogoutDialog(boolean isDelete) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_pormpt, null);
        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        TextView tvContent = view.findViewById(R.id.tv_dialog_content);
        TextView btnCancel = view.findViewById(R.id.tv_dialog_cancel);
        TextView btnConfirm = view.findViewById(R.id.tv_dialog_confirm);

        tvTitle.setText(R.string.prompt);
        if (isDelete) {
            tvContent.setText(R.string.delete_account_tips);
            btnConfirm.setText(R.string.sure_delete_account);
        } else {
            tvContent.setText(R.string.logout_account_tips);
            btnConfirm.setText(R.string.sure);
        }
        btnConfirm.setTextColor(ContextCompat.getColor(this, R.color.rc_edit_failed));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create();
        // A transparent window background lets the inflated layout's own background be the visible
        // shape.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        // Dismisses first, then acts; the lambda captures isDelete and the dialog from this call.
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            if (isDelete) deleteAccount();
            else LoginManager.onLogout(this);
        });
    }

    /**
     * Sends the logged-in user's id. Logout happens only in onSuccess, so a failed request leaves
     * the user signed in and shows the server's error message.
     */
    private void deleteAccount() {
        OkHttpManager.getInstance().postJson("https://api.social-server.example/homeboard/user/manager/userDestory",
                new BaseReq(LoginManager.getUserInfo().userId), String.class, new OkHttpManager.ApiCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        LoginManager.onLogout(SettingActivity.this);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        ToastUtils.showShort(SettingActivity.this, error.getMessage());
                    }
                });
    }

}
