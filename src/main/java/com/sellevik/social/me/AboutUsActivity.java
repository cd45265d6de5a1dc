/*
 * Shows the app name and the version name prefixed with V, e.g. "V1.2.0", with a back button that
 * finishes the page.
 */
package com.sellevik.social.me;

import android.os.Bundle;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;

/**
 * 关于我们：应用名称和版本号
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Grey status bar with dark text; fitsSystemWindows keeps the content below the bar.
        ImmersionBar.with(this).statusBarColor(R.color.act_bg_grey).fitsSystemWindows(true).statusBarDarkFont(true).init();
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_go_back).setOnClickListener(v -> ActionUtils.finish(this));
        ((TextView) findViewById(R.id.tv_about_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tv_about_version)).setText("V" + AppUtils.getVersionName(this));
    }

    @Override
    protected void initData() {

    }
}
