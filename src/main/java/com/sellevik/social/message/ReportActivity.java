/*
 * Collects a free-text reason and posts a report about the target id given to start. start puts
 * the id into the launching intent. On submit, submitReport reads the trimmed reason, rejects an
 * empty one and posts a ReportReq. A success toasts and closes the screen; a failure only shows
 * the server message and keeps the typed text.
 */
package com.sellevik.social.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.ReportReq;
import com.sellevik.social.entity.resp.ReportResp;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.ToastUtils;

public class ReportActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = ReportActivity.class.getName();
    public static final String TARGET_ID = "targetId";

    private EditText etContent;

    /**
     * Callers should open the screen through this method so that TARGET_ID is present when
     * submitReport reads it.
     */
    public static void start(Activity context, String id) {
        Intent intent = new Intent(context, ReportActivity.class);
        intent.putExtra(TARGET_ID, id);
        ActionUtils.startActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transparent status bar drawn over the content; initView sizes the status_bar view to
        // fill that space.
        ImmersionBar.with(this).transparentBar().fitsSystemWindows(false).statusBarDarkFont(true).init();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_reprot;
    }

    @Override
    protected void initView() {
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        View statusBar = findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBar, statusBarHeight);

        TextView tvTitleText = findViewById(R.id.tv_title_text);
        tvTitleText.setText(R.string.report);

        View rlBack = findViewById(R.id.iv_go_back);
        rlBack.setOnClickListener(this);

        TextView tvSubmit = findViewById(R.id.tv_submit);
        tvSubmit.setOnClickListener(this);

        etContent = findViewById(R.id.et_content);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_go_back) {
            ActionUtils.finish(this);
        } else if (id == R.id.tv_submit) {
            submitReport();
        }
    }

    private void submitReport() {
        // Trimming makes a reason made only of spaces count as empty.
        String reason = etContent.getText().toString().trim();

        if (TextUtils.isEmpty(reason)) {
            ToastUtils.showShort(this, R.string.please_enter_report_reason);
            return;
        }
        // The id is read at submit time from the launching intent; it is null if the screen was
        // opened without start.
        String targetId = getIntent().getStringExtra(TARGET_ID);
        OkHttpManager.getInstance().postJson("https://app-server.example/homeboard/report/manager/doReport",
                new ReportReq(reason, targetId), ReportResp.class, new OkHttpManager.ApiCallback<ReportResp>() {
                    @Override
                    public void onSuccess(ReportResp data) {
                        ToastUtils.showShort(ReportActivity.this, R.string.report_success);
                        // The screen closes only after the server accepts the report.
                        ActionUtils.finish(ReportActivity.this);
                    }

                    @Override
                    public void onFailure(ApiError e) {
                        // The screen stays open with the reason still typed, so the user can tap
                        // submit again.
                        ToastUtils.showShort(ReportActivity.this, e.getMessage());
                    }
                });
    }
}
