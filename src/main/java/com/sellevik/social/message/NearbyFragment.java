/*
 * Shows a paged list of nearby users in a pull-to-refresh RecyclerView. initView builds the list,
 * wires the listeners and loads page 1. A pull resets page to 1 and reloads. Scrolling down near
 * the end increments page and asks for the next page. getList posts the stored location and the
 * page to the server, and its callbacks, run on the UI thread, either replace or append to
 * nearbyList and notify the adapter. page, total and isLoading are shared by the scroll listener
 * and the callbacks, and a failed load-more steps page back.
 */
package com.sellevik.social.message;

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

import com.google.gson.reflect.TypeToken;
import com.sellevik.social.R;
import com.sellevik.social.entity.FansEntity;
import com.sellevik.social.entity.req.HomeListReq;
import com.sellevik.social.entity.resp.NearbyPeopleResp;
import com.sellevik.social.home.adapter.NearbyAdapter;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NearbyFragment extends Fragment {

    private LinearLayoutManager mLayoutManager;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    private NearbyAdapter adapter;

    /**
     * The list handed to the adapter; the response callbacks change it and then notify the
     * adapter.
     */
    private List<FansEntity> nearbyList = new ArrayList<>();

    /**
     * One-based page number sent with each request; the scroll listener increments it before a
     * load-more.
     */
    private int page = 1;
    /**
     * Count reported by the last successful response; it starts at 0, so no load-more can start
     * before the first page arrives.
     */
    private int total;

    /**
     * Set for the duration of a request so that scroll events do not start a second load-more; it
     * is cleared only inside the UI-thread callbacks.
     */
    private boolean isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_near, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        int statusBarHeight = AppUtils.getStatusBarHeight(requireContext());
        View statusBar = rootView.findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBar, statusBarHeight);

        rootView.findViewById(R.id.top_view).setVisibility(View.VISIBLE);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // Pull distance, in pixels, needed before a refresh fires.
        mSwipeRefreshLayout.setDistanceToTriggerSync(200);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new NearbyAdapter(requireActivity(), nearbyList);
        recyclerView.setAdapter(adapter);

        initListener();
        getList(true);
    }

    private void initListener() {
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            page = 1;
            getList(true);
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward scrolls and layout passes with no movement never load more.
                if (dy <= 0) {
                    return;
                }
                int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                int itemCount = mLayoutManager.getItemCount();
                // Fires when one of the last two rows is visible, e.g. with 20 rows, once position
                // 18 shows; itemCount > 0 keeps an empty list from triggering.
                if (!isLoading && lastVisibleItemPosition >= itemCount - 2 && itemCount > 0) {
                    //is not loading and is last two item
                    if (adapter.getItemCount() < total) {
                        page++;
                        getList(false);
                    }
                }
            }
        });
    }

    private void getList(boolean isRefresh) {
        // A refresh skips the guard, so a pull always sends a request even while a load-more is
        // pending.
        if (isLoading && !isRefresh) {
            return;
        }

        isLoading = true;

        double latitude = 0.0d;
        double longitude = 0.0d;
        String address = "";
        String locationInfo = LoginManager.getLocationInfo();
        // Expects "latitude,longitude,address". Any other number of parts, including an address
        // that contains a comma, sends 0.0, 0.0 and an empty address.
        String[] split = locationInfo.split(",");
        if (split.length == 3) {
            latitude = Double.parseDouble(split[0]);
            longitude = Double.parseDouble(split[1]);
            address = split[2];
        }
        // Asks for 20 rows per page, matching the 20-row step the scroll check expects.
        HomeListReq req = new HomeListReq(page, latitude, longitude, address, 20, 0, LoginManager.getUserInfo().userId);
        // The anonymous subclass keeps the generic type so the JSON parser can build a
        // NearbyPeopleResp.
        Type type = new TypeToken<NearbyPeopleResp>() {
        }.getType();

        OkHttpManager.getInstance().postJson("https://app-server.example/homeboard/user/manager/getNearbyUsersByPage", req, type, new OkHttpManager.ApiCallback<NearbyPeopleResp>() {
            @Override
            public void onSuccess(NearbyPeopleResp data) {
                total = data.total;
                // The view may be gone by the time the response arrives; then there is nothing to
                // show it in.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    // adapter is nulled in onDestroyView, so a late response after the view is
                    // gone stops here.
                    if (adapter == null) return;
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    if (isRefresh) {
                        nearbyList.clear();
                        adapter.notifyDataSetChanged();
                    }
                    if (data.records == null || data.records.isEmpty()) {
                        // Only a load-more past the first page shows the toast; an empty refresh
                        // just leaves the list empty.
                        if (page > 1)
                            ToastUtils.showShort(requireContext(), "已加载全部内容");
                    } else {
                        // Appended rows are reported as a range, e.g. 20 existing rows plus 20 new
                        // gives notifyItemRangeInserted(20, 20).
                        int oldEndIndex = nearbyList.size();
                        nearbyList.addAll(data.records);
                        if (isRefresh) {
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyItemRangeInserted(oldEndIndex, data.records.size());
                        }
                    }
                    isLoading = false;
                });
            }

            @Override
            public void onFailure(ApiError e) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    if (adapter == null) return;
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    ToastUtils.showShort(requireContext(), e.getMessage());
                    if (!isRefresh) {
                        // Undoes the increment from the scroll listener so the next scroll asks
                        // for the same page again.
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
        nearbyList.clear();
        // The next view starts again from the first page.
        page = 1;
        // Clearing these lets the response callbacks detect that the view is gone.
        adapter = null;
        mLayoutManager = null;
        mSwipeRefreshLayout = null;
        recyclerView = null;
    }
}
