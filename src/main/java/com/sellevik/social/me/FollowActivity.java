/*
 * Hosts a FollowFragment for the target user id taken from the starting intent, under a
 * left-aligned follow title; all setup happens in initView and initData has nothing to do.
 */
package com.sellevik.social.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;

public class FollowActivity extends BaseActivity {

    private final String TAG = FollowActivity.class.getName();

    public static final String TARGET_ID = "target_id";

    private String targetId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .transparentBar()
                .fitsSystemWindows(false)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    protected void initView() {

        // Null when the intent has no such extra; it is passed to the fragment as is.
        targetId = getIntent().getStringExtra(TARGET_ID);

        // The status bar is transparent and fitsSystemWindows is false, so this spacer view takes
        // the bar's height.
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        View statusBar = findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBar, statusBarHeight);

        findViewById(R.id.iv_go_back).setOnClickListener(view -> ActionUtils.finish(this));

        // The centred title is hidden and the left-aligned one is shown in its place.
        findViewById(R.id.tv_title_text).setVisibility(View.GONE);
        TextView textView = findViewById(R.id.tv_title_left);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.follow);

        // replace swaps out any fragment already in the container.
        FollowFragment followFragment = FollowFragment.newInstance(targetId);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, followFragment)
                .commit();

    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_follow;
    }
}
