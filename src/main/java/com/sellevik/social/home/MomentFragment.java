/*
 * Shows a paged feed of moments with pull-to-refresh and load-more, and opens the capture screen
 * for a new post once the user has real-name auth and camera and audio permissions. Refresh,
 * scroll and the post event all funnel into loadData, which posts the page request and applies the
 * reply on the UI thread into mMoments, the list the adapter reads. Requests are numbered, and
 * only the latest one's reply may touch the list, the page counter or the loading flag.
 * onDestroyView nulls the views and adapter, and callbacks that arrive afterwards stop at that
 * null check.
 */
package com.sellevik.social.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sellevik.social.R;
import com.sellevik.social.entity.Moment;
import com.sellevik.social.entity.event.PostDynamicEvent;
import com.sellevik.social.entity.req.MomentListReq;
import com.sellevik.social.entity.resp.MomentResp;
import com.sellevik.social.home.adapter.MomentAdapter;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.me.RealNameAuthActivity;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.MyPermissionRequest;
import com.sellevik.social.utils.ToastUtils;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MomentFragment extends Fragment {
    private static final String TAG = "MomentFragment";
    private MomentAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRvMoments;
    private LinearLayoutManager mLayoutManager;
    private List<Moment> mMoments = new ArrayList<>();
    /**
     * One-based page number; load-more increments it before sending, and a failed load-more
     * decrements it again.
     */
    private int page = 1;
    private boolean isLoading = false; // 防止重复加载
    /**
     * Counts the feed requests; a response is used only while its request is the latest one, so a
     * refresh drops the load-more it overtakes.
     */
    private int loadSeq = 0;
    /**
     * Item count the server reported in the last reply; load-more fires only while the adapter
     * holds fewer items, so nothing loads more before the first reply sets it.
     */
    private int total;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment can outlive its view, so onCreateView may run again; EventBus throws when
        // the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        initView(view);
        initListener();
        // Fields survive view recreation, so the page is reset before the first load.
        page = 1;
        loadData(true);
        return view;
    }

    private void initView(View view) {
        view.findViewById(R.id.iv_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting needs real-name auth; otherwise the user is sent to the auth screen.
                if (LoginManager.isAuth()) {
                    if (!checkPermissions()) {
                        requestPermissionsWithAndPermission();
                    } else {
                        startCaptureAct();
                    }
                } else {
                    ToastUtils.showShort(requireContext(), R.string.need_real_auth);
                    ActionUtils.startActivity(requireActivity(), RealNameAuthActivity.class);
                }
            }
        });
        // Sizes the spacer view to the status bar height so the content starts below it.
        int statusHeight = AppUtils.getStatusBarHeight(requireContext());
        View statusBarView = view.findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBarView, statusHeight);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // 设置触发同步时滚动的距离
        mSwipeRefreshLayout.setDistanceToTriggerSync(200);
        mRvMoments = view.findViewById(R.id.rv_moments);
        mLayoutManager = new LinearLayoutManager(requireContext());
        mRvMoments.setLayoutManager(mLayoutManager);
        // 关闭过度滚动效果
        mRvMoments.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The adapter gets the mMoments list itself, so loadData changes that list and then only
        // notifies.
        mAdapter = new MomentAdapter(requireContext(), mMoments);
        mRvMoments.setAdapter(mAdapter);
    }

    private void startCaptureAct() {
        Intent intent = new Intent(requireActivity(), CaptureActivity.class);
        intent.putExtra("type", 1);
        ActionUtils.startActivity(requireActivity(), intent);
    }

    private void initListener() {
        // 设置下拉刷新监听
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            page = 1;
            loadData(true);
        });

        // RecyclerView滚动监听 - 处理上拉加载
        mRvMoments.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 判断是否向上滚动（dy > 0）
                if (dy <= 0) return;
                // Worked case: with 10 items, positions 0 to 9, a load starts once position 8 is
                // visible, provided total is above 10, for example 25.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();

                // 当滑动到接近底部时(距离底部还有2个item时)触发加载
                if (!isLoading && lastVisibleItem >= totalItemCount - 2 && totalItemCount > 0
                        && mAdapter.getItemCount() < total) {
                    // The page advances before the request is sent; onFailure undoes it, so the
                    // next scroll asks for the same page.
                    page++;
                    loadData(false);
                }
            }
        });
    }

    private void requestPermissionsWithAndPermission() {
        MyPermissionRequest myPermissionRequest = new MyPermissionRequest(requireContext());
        myPermissionRequest.requestPermission(new MyPermissionRequest.OnPermissionListener() {
            @Override
            public void onSuccess(List<String> grantPermissions) {
                startCaptureAct();
            }

            @Override
            public void onFail(List<String> deniedPermissions) {
                LogUtils.e("PermDenied", "被拒绝的权限列表：" + deniedPermissions.toString());
                if (AndPermission.hasAlwaysDeniedPermission(requireContext(), deniedPermissions)) {
                    // 用户点了"拒绝并不再询问"
                    AndPermission.with(requireContext()).runtime().setting().start(0);
                } else {
                    // 用户只是拒绝了但没在不再询问
                    ToastUtils.showShort(requireContext(), "权限不足，请检查权限");
                }
            }
        }, "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
    }

    private boolean checkPermissions() {
        return AndPermission.hasPermissions(this, "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
    }
    // 加载数据
    private void loadData(boolean isRefresh) {
        // A refresh still goes through while a load-more is pending; its higher sequence number
        // makes the older reply be dropped when it arrives.
        if (isLoading && !isRefresh) return;
        isLoading = true;
        // Captured per request and compared against loadSeq inside both callbacks.
        int seq = ++loadSeq;
        // Location is expected as "latitude,longitude,city". Any other number of parts sends 0.0,
        // 0.0 and an empty city.
        String[] loc = LoginManager.getLocationInfo().split(",");
        String cityName = "";
        double latitude = 0.0;
        double longitude = 0.0;
        if (loc.length == 3) {
            latitude = Double.parseDouble(loc[0]);
            longitude = Double.parseDouble(loc[1]);
            cityName = loc[2];
        }
        MomentListReq listReq = new MomentListReq(page, latitude, longitude, cityName, 10, "", LoginManager.getUserInfo().userId);
        OkHttpManager.getInstance().postJson("https://api.social.example/homeboard/myCircle/manager/getCircleListByPage",
                listReq,
                MomentResp.class,
                new OkHttpManager.ApiCallback<MomentResp>() {
                    @Override
                    public void onSuccess(MomentResp data) {
                        total = data.total;
                        // A response for a destroyed view or an overtaken request is dropped.
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        // Views and the list are touched only on the UI thread.
                        activity.runOnUiThread(() -> {
                            // mAdapter is null once the view is gone, and a differing sequence
                            // means a newer request was sent.
                            if (seq != loadSeq || mAdapter == null) return;
                            // 停止刷新动画
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }

                            if (isRefresh) {
                                mMoments.clear();
                            }
                            if (data.records != null && !data.records.isEmpty()) {
                                // Worked case: 10 items shown and 10 records arrive, so rows 10 to
                                // 19 are reported as inserted.
                                int startPosition = mMoments.size();
                                mMoments.addAll(data.records);
                                if (isRefresh) {
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    mAdapter.notifyItemRangeInserted(startPosition, data.records.size());
                                }
                            } else if (isRefresh) {
                                mAdapter.notifyDataSetChanged();
                            } else if (page > 1) {
                                ToastUtils.showShort(requireContext(), "已加载全部内容");
                            }
                            // Only the latest request's reply resets the flag; dropped replies
                            // leave it set until that reply arrives.
                            isLoading = false;
                        });
                    }

                    @Override
                    public void onFailure(ApiError e) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(() -> {
                            if (seq != loadSeq || mAdapter == null) return;
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            ToastUtils.showShort(requireContext(), e.getMessage());
                            if (!isRefresh) {
                                // Restores the page that was advanced before this load-more.
                                page--;
                            }
                            isLoading = false;
                        });
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment keeps the same list object for the next view, so it is emptied here and
        // refilled by the next first-page load.
        mMoments.clear();
        // A reply arriving after this sees the null adapter and returns without touching the
        // views.
        mAdapter = null;
        mLayoutManager = null;
        mSwipeRefreshLayout = null;
        mRvMoments = null;
        // Pairs with the registration in onCreateView.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void postChange(PostDynamicEvent postDynamicEvent) {
        page = 1;
        loadData(true);
    }
}
