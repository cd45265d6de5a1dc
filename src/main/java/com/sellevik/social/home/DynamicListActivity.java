/*
 * Pages vertically through a list of moments passed in the intent, one card per page, starting at
 * a given index. The page-change callback and the pause, resume and destroy hooks all drive
 * MediaCardAdapter.updatePlayState, passing the selected index to play or -1 to stop. When the
 * signed-in user wrote the first moment in the list, a delete button opens a confirmation dialog.
 * Confirming removes the moment on display, broadcasts a DeleteMomentEvent and closes the screen.
 */
package com.sellevik.social.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.Moment;
import com.sellevik.social.entity.event.DeleteMomentEvent;
import com.sellevik.social.entity.req.DeleteCommentReq;
import com.sellevik.social.home.adapter.MediaCardAdapter;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.view.VerticalViewPagerSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DynamicListActivity extends BaseActivity {
    private VerticalViewPagerSwipeRefreshLayout swipeRefreshLayout;
    private ViewPager2 mViewPager;

    private List<Moment> mCardList = new ArrayList<>();
    private MediaCardAdapter mAdapter;
    /**
     * Index of the page whose media is active, or -1 when none; onPause stops playback only when
     * it is not -1.
     */
    private int currentPlayingPosition = -1;
    public static final String EXTRA_LIST = "list";
    public static final String EXTRA_POSITION = "position";
    private int position;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_same_city;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .statusBarColor(android.R.color.transparent)
                .navigationBarColor(R.color.act_bg)
                .statusBarDarkFont(false)
                .init();
    }

    @Override
    protected void initView() {
        findViewById(R.id.layout_top).setVisibility(View.VISIBLE);
        int statusHeight = AppUtils.getStatusBarHeight(this);
        View statusBarView = findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBarView, statusHeight);

        // Replaces the empty initial list with the one from start. The extra must be present and
        // non-empty, since the first item is read just below.
        mCardList = (ArrayList<Moment>) getIntent().getSerializableExtra(EXTRA_LIST);
        position = getIntent().getIntExtra(EXTRA_POSITION, 0);

        findViewById(R.id.iv_back).setOnClickListener(v -> ActionUtils.finish(this));
        Moment moment = mCardList.get(0);
        TextView tvDelete = findViewById(R.id.tv_delete);
        // Ownership is checked once, on the first moment only, and decides whether delete is
        // offered on every page.
        if (TextUtils.equals(moment.userId, LoginManager.getUserInfo().userId)) {
            tvDelete.setVisibility(View.VISIBLE);
            tvDelete.setOnClickListener(v -> {
                showDeleteDialog();
            });
        } else {
            tvDelete.setVisibility(View.GONE);

        }

        mViewPager = findViewById(R.id.viewPager);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        // Pull-to-refresh is turned off; the layout is only told which ViewPager2 it wraps.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setNestedScrollingEnabled(false);
        swipeRefreshLayout.setTargetViewPager2(mViewPager);

        mViewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mViewPager.setOffscreenPageLimit(1);

        mAdapter = new MediaCardAdapter(this, mCardList);
        mViewPager.setAdapter(mAdapter);

        // ViewPager2's first child is its internal RecyclerView. Nested scrolling is turned off on
        // it and it is handed to the adapter.
        View childView = mViewPager.getChildAt(0);
        if (childView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) childView;
            recyclerView.setNestedScrollingEnabled(false);
            mAdapter.setRecyclerView(recyclerView);
        }

        // Repeats the lookup after layout in case the child was not there yet. The
        // isNestedScrollingEnabled check skips it when the earlier branch already ran, so
        // setRecyclerView is called once.
        mViewPager.post(() -> {
            RecyclerView rv = (RecyclerView) mViewPager.getChildAt(0);
            if (rv != null && rv.isNestedScrollingEnabled()) {
                rv.setNestedScrollingEnabled(false);
                mAdapter.setRecyclerView(rv);
            }
        });

        // Each selected page becomes the playing one, and the adapter receives the new index.
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentPlayingPosition = position;
                if (mAdapter != null) {
                    mAdapter.updatePlayState(position);
                }
            }
        });

        // Passing false jumps to the start index without scrolling through the pages before it.
        mViewPager.setCurrentItem(position, false);
    }

    private void deleteMoment() {
        // The moment deleted is the one on the current page, not necessarily the first one used
        // for the ownership check.
        Moment delMoment = mCardList.get(mViewPager.getCurrentItem());
        OkHttpManager.getInstance().postJson("https://app-api.example/homeboard/myCircle/manager/deleteById", new DeleteCommentReq(0L, delMoment.id), String.class, new OkHttpManager.ApiCallback<String>() {
            @Override
            public void onSuccess(String s) {
                // On success the deleted id is broadcast to other subscribers, then this screen
                // closes.
                EventBus.getDefault().post(new DeleteMomentEvent(delMoment.id));
                ToastUtils.showShort(DynamicListActivity.this, R.string.delete_success);
                ActionUtils.finish(DynamicListActivity.this);
            }

            @Override
            public void onFailure(ApiError e) {
                ToastUtils.showShort(DynamicListActivity.this, e.getMessage());
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing -1 asks the adapter to stop playback while the screen is in the background.
        if (currentPlayingPosition != -1 && mAdapter != null) {
            mAdapter.updatePlayState(-1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts playback on the page currently shown, including the first resume after
        // initView.
        if (mViewPager != null && mAdapter != null && !mCardList.isEmpty()) {
            currentPlayingPosition = mViewPager.getCurrentItem();
            mAdapter.updatePlayState(currentPlayingPosition);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped before the references are cleared, since the adapter can't be
        // reached afterwards.
        if (mAdapter != null) {
            mAdapter.updatePlayState(-1);
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        mViewPager = null;
        swipeRefreshLayout = null;
        mAdapter = null;
        currentPlayingPosition = -1;
    }

    public static void start(Context context, List<Moment> list, int position) {
        Intent intent = new Intent(context, DynamicListActivity.class);
        // The cast requires the caller to pass an ArrayList, and the context must be an Activity.
        // The list travels as a Serializable extra.
        intent.putExtra(EXTRA_LIST, (ArrayList<Moment>) list);
        intent.putExtra(EXTRA_POSITION, position);
        ActionUtils.startActivity((Activity) context, intent);
    }

    /**
     * Builds a dialog from a custom layout with its title hidden. It can't be cancelled, so only
     * the cancel and confirm buttons close it. Confirm dismisses the dialog first and then starts
     * deleteMoment.
     */
    public void showDeleteDialog() {
        // 1. 使用LayoutInflater加载自定义布局
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pormpt, null);
        TextView tvDialogTitle = dialogView.findViewById(R.id.tv_dialog_title);
        TextView tvDialogContent = dialogView.findViewById(R.id.tv_dialog_content);
        TextView tvDialogCancel = dialogView.findViewById(R.id.tv_dialog_cancel);
        TextView tvDialogConfirm = dialogView.findViewById(R.id.tv_dialog_confirm);
        tvDialogTitle.setVisibility(View.GONE);
        tvDialogContent.setText(R.string.delete_work);
        tvDialogConfirm.setText(R.string.rc_delete);
        tvDialogConfirm.setTextColor(ContextCompat.getColor(this, R.color.rc_edit_failed));


        // 2. 创建Dialog容器
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        // 3. 设置Dialog背景透明（避免系统默认的灰色背景）
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // 4. 显示Dialog
        dialog.show();

        // 5. 设置按钮点击事件
        tvDialogCancel.setOnClickListener(v -> dialog.dismiss());
        tvDialogConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            deleteMoment();
        });
    }
}
