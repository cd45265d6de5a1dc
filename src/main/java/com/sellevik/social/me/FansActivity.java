/*
 * Hosts a FansFragment for the page type and target user given in the starting intent, under a
 * left-aligned title: page type 0 shows the fans title and any other value the friend title.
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

public class FansActivity extends BaseActivity {

    public static final String PAGE_TYPE = "page_type";
    public static final String TARGET_ID = "target_id";

    private final String TAG = FansActivity.class.getName();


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
        // A missing extra defaults to 0, which gives the fans page.
        int page = getIntent().getIntExtra(PAGE_TYPE, 0);
        // Null when the extra is absent; it is passed to the fragment as is.
        String targetId = getIntent().getStringExtra(TARGET_ID);


        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        View statusBar = findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBar, statusBarHeight);

        findViewById(R.id.iv_go_back).setOnClickListener(view -> ActionUtils.finish(this));

        // The centred title is hidden and the left-aligned one is shown in its place.
        findViewById(R.id.tv_title_text).setVisibility(View.GONE);
        TextView textView = findViewById(R.id.tv_title_left);
        textView.setVisibility(View.VISIBLE);

        if (page == 0) {
            textView.setText(R.string.fans);
        } else {
            textView.setText(R.string.friend);
        }

        // The page type and target id reach the fragment through its arguments, and replace swaps
        // out any fragment already in the container.
        FansFragment fansFragment = FansFragment.newInstance(page, targetId);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fansFragment)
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
