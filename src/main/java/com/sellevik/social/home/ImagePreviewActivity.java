/*
 * Shows a full-screen, swipeable gallery of image URLs passed in the launching intent, opening at
 * a chosen index. start() packs the list and the index into extras, and onCreate reads them back.
 * If the list is null or empty, onCreate closes the screen at once; otherwise it hands the list to
 * ImagePreviewAdapter on a ViewPager2. A page-change callback keeps a "current/total" counter in
 * step with the visible page.
 */
package com.sellevik.social.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.home.adapter.ImagePreviewAdapter;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ImagePreviewActivity extends AppCompatActivity {
    public static final String EXTRA_IMAGE_LIST = "extra_image_list";
    public static final String EXTRA_CLICK_POSITION = "extra_click_position";

    private ViewPager2 mVpImagePreview;
    private TextView mTvPageIndicator;
    private List<String> mImageUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive full-screen setup runs before setContentView; the status_bar spacer below is
        // then sized to the status bar height in pixels.
        ImmersionBar.with(this)
                .fullScreen(true)
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .transparentStatusBar()
                .transparentNavigationBar()
                .navigationBarEnable(false)
                .init();
        setContentView(R.layout.activity_image_preview);

        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        View statusBarView = findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBarView, statusBarHeight);

        findViewById(R.id.iv_back).setOnClickListener(v -> ActionUtils.finish(ImagePreviewActivity.this));

        mVpImagePreview = findViewById(R.id.vp_image_preview);
        mTvPageIndicator = findViewById(R.id.tv_page_indicator);

        mImageUrls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_LIST);
        int clickPosition = getIntent().getIntExtra(EXTRA_CLICK_POSITION, 0);

        // Returning right after finish() matters, because the rest of onCreate and
        // updatePageIndicator call mImageUrls.size().
        if (mImageUrls == null || mImageUrls.isEmpty()) {
            finish();
            return;
        }

        ImagePreviewAdapter adapter = new ImagePreviewAdapter(this, mImageUrls);
        mVpImagePreview.setAdapter(adapter);
        // Passing false jumps straight to the tapped image without a scroll animation.
        mVpImagePreview.setCurrentItem(clickPosition, false);

        mVpImagePreview.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                updatePageIndicator(position);
            }
        });

        // Set explicitly here so the counter is right on first display, whether or not the
        // callback fires for the initial item.
        updatePageIndicator(clickPosition);
    }

    private void updatePageIndicator(int position) {
        if (mTvPageIndicator != null) {
            // Position is zero-based, so the third of five images (position 2) reads "3/5".
            mTvPageIndicator.setText(String.format("%d/%d", position + 1, mImageUrls.size()));
        }
    }

    public static void start(Context context, List<String> imageUrls, int clickPosition) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        // Copied into an ArrayList because putStringArrayListExtra accepts only that type.
        intent.putStringArrayListExtra(EXTRA_IMAGE_LIST, new ArrayList<>(imageUrls));
        intent.putExtra(EXTRA_CLICK_POSITION, clickPosition);
        // The context is cast to Activity, so callers must pass an Activity.
        ActionUtils.startActivity((Activity) context, intent);
    }
}
