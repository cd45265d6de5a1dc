/*
 * Shows a vertical, full-page feed of Moment cards that is loaded page by page from the server and
 * played through MediaCardAdapter. getHomeList(true) fetches page 1 and replaces mCardList, both
 * on view creation and on pull-to-refresh, while onPageSelected raises page and calls
 * getHomeList(false) to append once the user nears the end. Playback goes through
 * mAdapter.updatePlayState, with -1 passed when it should stop: it stops on pause, drag and view
 * destruction, and restarts at the settled page on idle, on resume and after a reset. The host
 * must be MainActivity, and DoCommentEvent is received from EventBus between onViewCreated and
 * onDestroyView.
 */
package com.sellevik.social.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.entity.Moment;
import com.sellevik.social.entity.event.DoCommentEvent;
import com.sellevik.social.entity.req.HomeListReq;
import com.sellevik.social.entity.resp.HomeListResp;
import com.sellevik.social.home.adapter.MediaCardAdapter;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.message.UserDetailActivity;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.view.VerticalViewPagerSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CityFragment extends Fragment {

    private final String TAG = CityFragment.class.getName();
    private View mRootView;
    private MediaCardAdapter mAdapter;
    private VerticalViewPagerSwipeRefreshLayout swipeRefreshLayout;
    private ViewPager2 mViewPager;

    /**
     * The adapter is built from this list, so each change to it below is followed by a notify call
     * on mAdapter.
     */
    private List<Moment> mCardList = new ArrayList<>();
    /**
     * Set by every getHomeList call and cleared only when the latest request's result is handled;
     * it blocks a load-more but not a refresh.
     */
    private boolean isLoading = false;
    /**
     * 1-based page number sent in the request: onPageSelected raises it before a load-more, and
     * onFailure lowers it again if that load fails.
     */
    private int page = 1;
    /**
     * Counts the feed requests; a response is used only while its request is the latest one, so a
     * refresh drops the load-more it overtakes.
     */
    private int loadSeq = 0;
    /**
     * -1 when nothing is playing; otherwise the position last settled on, selected or reset to 0.
     */
    private int currentPlayingPosition = -1;
    
    /**
     * Stays 1 when no arguments are set, and is sent with every feed request.
     */
    private int publishType = 1;
    private static final String PUBLISH_TYPE = "publish_type";
    /**
     * publishType goes into the arguments Bundle, which Android keeps when it re-creates the
     * fragment, and onCreateView reads it back.
     */
    public static CityFragment newInstance(int publishType) {
        CityFragment fragment = new CityFragment();
        Bundle args = new Bundle();
        args.putInt(PUBLISH_TYPE, publishType);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_same_city, container, false);
        if (getArguments() != null) {
            publishType = getArguments().getInt(PUBLISH_TYPE);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // EventBus throws when an already registered subscriber registers again, so the check
        // guards against a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        
        initView(view);

        // A reset load raises loadSeq, so any response still pending from an earlier view is
        // dropped.
        page = 1;
        getHomeList(true);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // 页面不可见时停止所有播放
        if (mAdapter != null) {
            mAdapter.updatePlayState(-1);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // 当fragment可见时，开始播放当前位置的内容
        if (mViewPager != null && mAdapter != null && !mCardList.isEmpty()) {
            // The cast throws ClassCastException unless the host is MainActivity, and playback
            // resumes only while activity.isHome() returns true.
            MainActivity activity = (MainActivity) requireActivity();
            if (activity.isHome()) {
                // Posting runs the read and the restart on a later main-thread pass rather than
                // inside onResume.
                mViewPager.post(() -> {
                    // 记录当前位置
                    currentPlayingPosition = mViewPager.getCurrentItem();
                    // 更新播放状态
                    mAdapter.updatePlayState(currentPlayingPosition);
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Playback is stopped while mAdapter still exists, and unregistering keeps doComment from
        // running after mAdapter is set to null below.
        if (mAdapter != null) {
            mAdapter.updatePlayState(-1);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Only view objects are dropped; mCardList is kept for the next view, which reloads it from
        // page 1.
        mViewPager = null;
        swipeRefreshLayout = null;
        mAdapter = null;
        mRootView = null;
        currentPlayingPosition = -1;
    }

    /**
     * Runs on the main thread; event.position indexes mCardList and must be in range, or get
     * throws IndexOutOfBoundsException. Example: a card at position 2 with commentNum 5 goes to 6,
     * and only item 2 is rebound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doComment(DoCommentEvent event) {
        mCardList.get(event.position).commentNum++;
        mAdapter.notifyItemChanged(event.position);
    }


    /**
     * Wires the refresh layout to the pager, gives the adapter mCardList, and registers the
     * callback that drives playback and load-more.
     */
    private void initView(@NonNull View view) {
        mViewPager = view.findViewById(R.id.viewPager);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setNestedScrollingEnabled(false);
        swipeRefreshLayout.setTargetViewPager2(mViewPager);
        mViewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Keeps two pages on each side of the current one created and bound, so nearby cards are
        // ready before a swipe.
        mViewPager.setOffscreenPageLimit(2);
        // 设置刷新指示器样式
        swipeRefreshLayout.setColorSchemeResources(R.color.white);
        swipeRefreshLayout.setDistanceToTriggerSync(200);  // 设置下拉多少距离触发刷新

        // A refresh passes isReset true, which gets past the isLoading check in getHomeList, so it
        // can start while a load-more is pending; the raised loadSeq then drops that load-more's
        // result.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            page = 1;
            getHomeList(true);
        });

        mAdapter = new MediaCardAdapter(requireContext(), mCardList);
        mViewPager.setAdapter(mAdapter);

        // The first child of ViewPager2 is its internal RecyclerView; the lookup runs on a later
        // main-thread pass and is skipped if that child is null.
        mViewPager.post(() -> {
            RecyclerView recyclerView = (RecyclerView) mViewPager.getChildAt(0);
            if (recyclerView != null) {
                recyclerView.setNestedScrollingEnabled(false);
                // 设置RecyclerView引用到适配器
                mAdapter.setRecyclerView(recyclerView);
            }
        });
        // 添加页面变化监听
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // 在页面滚动过程中暂停所有播放
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    if (mAdapter != null) {
                        mAdapter.updatePlayState(-1);
                    }
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // 滚动结束后开始播放新位置的内容
                    int currentItem = mViewPager.getCurrentItem();
                    currentPlayingPosition = currentItem;
                    if (mAdapter != null) {
                        mAdapter.updatePlayState(currentItem);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // 记录当前位置，用于onResume时恢复播放
                currentPlayingPosition = position;

                // 当滑动到接近末尾时加载更多
                if (!isLoading && position >= mCardList.size() - 3 && !mCardList.isEmpty()
                        && position != mCardList.size() - 1) {
                    // With 10 cards the condition above holds only at positions 7 and 8, because 9
                    // is the last index and is excluded; a one-card list never triggers it. page
                    // is raised before the request and lowered again in onFailure if the request
                    // fails.
                    page++;
                    getHomeList(false);
                }
            }
        });
    }


    /**
     * Opens UserDetailActivity for the card on screen; an out-of-range index or a null, empty or
     * whitespace-only userId shows a toast instead.
     */
    private void enterUserDetail() {
        int currentItem = mViewPager.getCurrentItem();
        if (currentItem < 0 || currentItem >= mCardList.size()) {
            ToastUtils.showShort(requireContext(), "暂无数据");
            return;
        }
        Moment moment = mCardList.get(currentItem);
        if (moment == null || moment.userId == null || moment.userId.trim().isEmpty()) {
            ToastUtils.showShort(requireContext(), "用户信息异常");
            return;
        }
        UserDetailActivity.start(requireActivity(), moment.userId);
    }


    /**
     * With isReset true, the page's results replace mCardList, and the call proceeds even while
     * another load is pending. With false, they are appended, and the call returns at once if a
     * load is pending. Either way the request is stamped with a new loadSeq value.
     */
    private void getHomeList(boolean isReset) {
        if (isLoading && !isReset) return;
        isLoading = true;
        int seq = ++loadSeq;
        String locationInfo = LoginManager.getLocationInfo();
        // Location must be "lat,lng,city", e.g. "30.2,120.5,CityName"; any other part count sends
        // 0, 0 and an empty city.
        String[] split = locationInfo.split(",");
        double lat = 0.0;
        double lng = 0.0;
        String city = "";
        // Double.parseDouble throws NumberFormatException if either of the first two parts is not
        // a number.
        if (split.length == 3){
            lat = Double.parseDouble(split[0]);
            lng = Double.parseDouble(split[1]);
            city = split[2];

        }
        // page and the user id are read when the request is built, so a later change to page does
        // not alter this request.
        HomeListReq homeListReq = new HomeListReq(page, lat, lng, city, 10, publishType, LoginManager.getUserInfo().userId);
        OkHttpManager.getInstance().postJson("https://api.example/homeboard/myCircle/manager/getRecommendCircleListByPage", homeListReq, HomeListResp.class,
                new OkHttpManager.ApiCallback<HomeListResp>() {

                    @Override
                    public void onSuccess(HomeListResp resp) {
                        // page is logged as it stands when the response arrives, which can differ
                        // from the page that was requested.
                        LogUtils.d(TAG, "getHomeList page = " + page + ", getDataSize == " + resp.records.size());
                        // The callback may arrive off the main thread, so list and view changes
                        // are moved onto it. A response for a destroyed view or an overtaken
                        // request is dropped.
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(() -> {
                            if (seq != loadSeq || mAdapter == null) return;
                            // Only the latest request gets this far, so it ends any spinner that
                            // was shown for it.
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            // Clearing before addAll makes the new page replace the list rather
                            // than extend it.
                            if (isReset) mCardList.clear();
                            mCardList.addAll(resp.records);

                            // A reset redraws everything and jumps to item 0 without animation,
                            // while an append announces only the new range. Example: 10 cards plus
                            // 10 records gives size 20, preSize 10 and an insert of 10 items from
                            // index 10.
                            if (isReset) {
                                mAdapter.notifyDataSetChanged();
                                mViewPager.setCurrentItem(0, false);
                            } else {
                                int preSize = mCardList.size() - resp.records.size();
                                mAdapter.notifyItemRangeInserted(preSize, resp.records.size());
                            }

                            // Cleared only after the list change has been announced to the
                            // adapter.
                            isLoading = false;

                            // 如果是刷新数据，在新数据加载完成后开始播放第一个
                            if (isReset && !mCardList.isEmpty()) {
                                // Posting lets the pager settle on item 0 before playback starts
                                // there.
                                mViewPager.post(() -> {
                                    currentPlayingPosition = 0;
                                    mAdapter.updatePlayState(0);
                                });
                            }
                        });

                    }

                    @Override
                    public void onFailure(@NonNull ApiError e) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(() -> {
                            if (seq != loadSeq || mAdapter == null) return;
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            // The ApiError message is shown as a short toast.
                            ToastUtils.showShort(requireContext(), e.getMessage());
                            isLoading = false;
                            // Undoes the page++ from onPageSelected, so the next load-more asks
                            // for the same page again. For example, if page 3 fails, page drops to
                            // 2 and the next attempt requests 3. A failed reset leaves page at 1.
                            if (!isReset) page--;
                        });
                    }
                });
    }
}
