/*
 * Shows the gift income records as an endless list, loaded 20 at a time. initData requests the
 * first page, and a scroll listener requests the next page when the user scrolls down to within
 * four rows of the end and fewer rows than the server's total are loaded. Each successful reply
 * appends its records to mData, and isLoading prevents overlapping requests. A failed page rolls
 * back the page counter, so the next scroll retries the same page.
 */
package com.sellevik.social.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.CoinDetailEntity;
import com.sellevik.social.entity.req.GetCoinDetailReq;
import com.sellevik.social.entity.resp.CoinDetailResp;
import com.sellevik.social.me.adapter.CoinDetailListAdapter;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class GiftIncomeActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = GiftIncomeActivity.class.getName();
    private RecyclerView recyclerView;
    private CoinDetailListAdapter mAdapter;
    private List<CoinDetailEntity> mData = new ArrayList<>();
    /**
     * Total record count reported by the latest reply, and it stops further paging once the
     * adapter holds that many rows.
     */
    private int total;
    /**
     * One-based page number, advanced before each further request.
     */
    private int page = 1;
    /**
     * Set while a request is in flight and cleared on the UI thread once the reply is handled.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).transparentBar().fitsSystemWindows(false).statusBarDarkFont(true).init();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_coin_detail;
    }

    @Override
    protected void initView() {
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        View statusBar = findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBar, statusBarHeight);
        findViewById(R.id.iv_go_back).setOnClickListener(this);

        TextView tvTitle = findViewById(R.id.tv_title_text);
        tvTitle.setText(R.string.gift_income_detail);
        // The layout is shared with the coin detail screen, and these summary sections are hidden
        // here.
        findViewById(R.id.layout_info).setVisibility(View.GONE);
        findViewById(R.id.tv_coin_detail).setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler_view);
        mAdapter = new CoinDetailListAdapter(mData);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        // Load the next page when scrolling down near the end of the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling up or a layout pass with no movement never triggers a load.
                if (dy <= 0) {
                    return;
                }

                int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();

                // For example, with 20 rows loaded and a total of 45, reaching last visible index
                // 16 (20 minus 4) loads page 2. Once 45 rows are held, no further load starts.
                if (!isLoading && (lastVisiblePos >= totalItemCount - 4) && (totalItemCount > 0) && mAdapter.getItemCount() < total) {
                    page = page + 1;
                    getList();
                }
            }
        });
    }

    @Override
    protected void initData() {
        getList();
    }

    private void getList() {
        // A second call while a page is loading is dropped, so pages are never requested twice at
        // once.
        if (isLoading) {
            return;
        }
        isLoading = true;
        // Asks for 20 records per page.
        OkHttpManager.getInstance().postJson("https://api.example/homeboard/withdrawal/manager/getGiftCoinDetailByPage", new GetCoinDetailReq(page, 20), CoinDetailResp.class, new OkHttpManager.ApiCallback<CoinDetailResp>() {
            @Override
            public void onSuccess(CoinDetailResp data) {
                total = data.total;
                runOnUiThread(() -> {
                    if (data.records != null && !data.records.isEmpty()) {
                        // The records are appended and only the inserted range is announced, so
                        // rows already shown are not rebound.
                        int position = mData.size();
                        mData.addAll(data.records);
                        mAdapter.notifyItemRangeInserted(position, data.records.size());
                    }
                    isLoading = false;
                });
            }

            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(GiftIncomeActivity.this, error.getMessage());
                runOnUiThread(() -> {
                    // Steps back to the page that failed, so the next qualifying scroll asks for
                    // it again. Page 1 is never lowered.
                    if (page > 1) {
                        page--;
                    }
                    isLoading = false;
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_go_back) {
            ActionUtils.finish(this);
        }
    }
}
