/*
 * Shows the user's coin balance and an endlessly scrolling list of coin transactions, and opens
 * CashOutActivity for users who have passed real-name auth. getList fetches pages of 20 into
 * mData, which backs the adapter; page, total and isLoading are shared by getList and the scroll
 * listener so that one request runs at a time and loading stops once total items are shown. The
 * screen subscribes to CashOutEvent on EventBus between onCreate and onDestroy and closes when a
 * withdrawal is submitted.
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
import com.sellevik.social.entity.event.CashOutEvent;
import com.sellevik.social.entity.req.GetCoinDetailReq;
import com.sellevik.social.entity.resp.CoinDetailResp;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.me.adapter.CoinDetailListAdapter;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CoinDetailActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = CoinDetailActivity.class.getName();
    private CoinDetailListAdapter mAdapter;
    private List<CoinDetailEntity> mData = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * page is the next page number to request, starting at 1; total is the server's item count and
     * stays 0 until the first response arrives.
     */
    private int page = 1, total;
    /**
     * True while a request is running; getList and the scroll listener both check it so that a
     * page is never requested twice.
     */
    private boolean isLoading = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_coin_detail;
    }
    /**
     * Called on the main thread when CashOutActivity posts a successful withdrawal, so this screen
     * closes as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cashOutEvent(CashOutEvent event) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerEventBus();

        ImmersionBar.with(this)
                .transparentBar()
                .fitsSystemWindows(false)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    protected void initView() {

        // The bars are transparent and not fit to system windows, so a placeholder view is sized
        // to the status bar height to keep content below it.
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        View statusBar = findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBar,statusBarHeight);

        findViewById(R.id.iv_go_back).setOnClickListener(this);
        TextView textView = findViewById(R.id.tv_title_text);
        textView.setText(R.string.my_coin);

        TextView tvCoin = findViewById(R.id.tv_coin);
        // goldCoin is shown with two decimals.
        tvCoin.setText(String.format("%.2f", LoginManager.getUserInfo().goldCoin));
        findViewById(R.id.tv_cash_out).setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler_view);
        mAdapter = new CoinDetailListAdapter(mData);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        // 添加滚动监听实现无限下拉
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                // Only downward scrolls can trigger loading.
                if (dy <= 0) return;
                // Loads when the last visible row is within 4 of the end, e.g. with 20 rows and
                // total 45, reaching position 16 requests page 2; once 45 rows are shown, nothing
                // more is loaded.
                int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();

                // 当滚动到倒数第4个item时加载更多
                if (!isLoading && lastVisiblePos >= totalItemCount - 4 && totalItemCount > 0 && mAdapter.getItemCount() < total) {
                    // page is advanced before the request, and onFailure steps it back.
                    page++;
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
        // Drops the call while a request is in flight, so repeated scroll events cannot advance
        // page more than once.
        if (isLoading) return;
        isLoading = true;

        final String url = "https://api.social-app.example/homeboard/coin/flow/getCoinChargeList";
        GetCoinDetailReq req = new GetCoinDetailReq(page, 20);
        OkHttpManager.getInstance().postJson(url, req, CoinDetailResp.class, new OkHttpManager.ApiCallback<CoinDetailResp>() {
            @Override
            public void onSuccess(CoinDetailResp data) {
                // total is updated from every response, so the stop condition follows the server's
                // latest count.
                total = data.total;
                runOnUiThread(() -> {
                    // An empty or null page inserts nothing, but isLoading is still cleared.
                    if (data.records != null && !data.records.isEmpty()) {
                        int startPos = mData.size();
                        mData.addAll(data.records);
                        mAdapter.notifyItemRangeInserted(startPos, data.records.size());
                    }
                    // Cleared on the UI thread after the insert, so the scroll listener never sees
                    // an unfinished append.
                    isLoading = false;
                });
            }

            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(CoinDetailActivity.this, error.getMessage());
                // 失败后回退页码并允许重新加载
                runOnUiThread(() -> {
                    // Steps page back so the next scroll retries the same page; page 1 is never
                    // lowered.
                    if (page > 1) page--;
                    isLoading = false;
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_go_back) {
            ActionUtils.finish(this);
        } else if (id == R.id.tv_cash_out) {

            // Only users who pass LoginManager.isAuth may open CashOutActivity; others get a
            // toast.
            boolean isAuth = LoginManager.isAuth();

            if (!isAuth) {
                ToastUtils.showShort(this, R.string.need_real_auth);
            } else {
                ActionUtils.startActivity(this, CashOutActivity.class);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerEventBus in onCreate so a destroyed screen no longer receives
        // CashOutEvent.
        unRegisterEventBus();
    }
}
