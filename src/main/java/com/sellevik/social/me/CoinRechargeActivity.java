/*
 * Shows the user's recharge coin balance, loads recharge packages from the server into a
 * three-column grid, and opens the pay-order screen for the chosen package once the agreement box
 * is ticked. Both the adapter's selection callback and the first package of a successful load
 * write mSelectedEntity, which the pay button reads. Tapping the agreement text flips isChecked
 * and its icon, and the protocol part of that text opens a web page. The screen registers on
 * EventBus in onCreate and unregisters in onDestroy, and closes itself on a PayResultEvent or
 * CashOutEvent.
 */
package com.sellevik.social.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.RechargeEntity;
import com.sellevik.social.entity.event.CashOutEvent;
import com.sellevik.social.entity.event.PayResultEvent;
import com.sellevik.social.entity.req.BaseReq;
import com.sellevik.social.entity.req.PreOrderReq;
import com.sellevik.social.login.WebViewActivity;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.me.adapter.RechargeAdapter;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.SpannableStringUtils;
import com.sellevik.social.utils.TextDrawableUtils;
import com.sellevik.social.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CoinRechargeActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = CoinRechargeActivity.class.getName();

    private List<RechargeEntity> mData = new ArrayList<>();

    private RechargeAdapter mAdapter;
    private RecyclerView recyclerView;

    private RechargeEntity mSelectedEntity;

    private TextView tvAgree;
    private boolean isChecked = false;

    /**
     * Any PayResultEvent closes this screen, whatever the event holds; the handler runs on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payResult(PayResultEvent event) {
        finish();
    }


    /**
     * Any CashOutEvent closes this screen in the same way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cashOutEvent(CashOutEvent event) {
        finish();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImmersionBar.with(this)
                .transparentBar()
                .fitsSystemWindows(false)
                .statusBarDarkFont(true)
                .init();

        // Pairs with unRegisterEventBus in onDestroy, so the two event handlers fire only while
        // this activity exists.
        registerEventBus();
    }

    @Override
    protected void initView() {
        // The bar is transparent and fitsSystemWindows is false, so content draws under the status
        // bar; this spacer view is sized to the bar's height to push the layout below it.
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        View statusBar = findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBar, statusBarHeight);

        findViewById(R.id.iv_go_back).setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title_text);
        tvTitle.setText(R.string.recharge);

        TextView tvCoin = findViewById(R.id.tv_coin);
        double coin = LoginManager.getUserInfo().chargeCoin;
        // Shows two decimals in the default locale, e.g. a chargeCoin of 12.5 displays as "12.50".
        tvCoin.setText(String.format("%.2f", coin));

        findViewById(R.id.tv_cash_out).setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler_view);

        // The adapter reports a tapped package here; only the selected entity is recorded, and the
        // pay button reads it later.
        mAdapter = new RechargeAdapter(mData, new RechargeAdapter.OnPackageSelectListener() {
            @Override
            public void onPackageSelected(RechargeEntity packageEntity) {
                mSelectedEntity = packageEntity;
            }
        });

        // Three columns, so packages fill the grid row by row, three per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);

        findViewById(R.id.btn_pay).setOnClickListener(this);

        tvAgree = findViewById(R.id.tv_agree);
        tvAgree.setOnClickListener(this);
        // Must run after tvAgree is assigned above, since it sets that view's text and movement
        // method.
        setProtocolContent();
    }


    /**
     * Swaps the left icon and updates isChecked together, so the check the pay button makes always
     * matches what the user sees.
     */
    private void showCheckStatus(boolean status) {

        TextDrawableUtils.setDrawableLeft(this, tvAgree,
                status ? R.mipmap.ic_checked : R.mipmap.ic_unchedk,
                0);
        isChecked = status;
    }

    private void setProtocolContent() {
        // Without LinkMovementMethod the ClickableSpan below would draw but never receive taps.
        tvAgree.setMovementMethod(LinkMovementMethod.getInstance());
        String agreeText = getString(R.string.have_read_and_agree);
        String protocolText = getString(R.string.recharge_protocol);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                WebViewActivity.startWebViewActivity(CoinRechargeActivity.this,
                        "https://app.backend.example/homeboard/service/guidline/ChargePolicy.html",
                        getString(R.string.recharge_protocol_title));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(CoinRechargeActivity.this, R.color.btn_start_color));

                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        // The agreement text is drawn grey and the protocol text in the accent colour; the click
        // span is set after the protocol text is appended, so only that part opens the web page.
        SpannableStringBuilder builder = new SpannableStringUtils.Builder(this)
                .append(agreeText)
                .setForegroundColor(ContextCompat.getColor(this, R.color.color_95989F))
                .append(protocolText)
                .setForegroundColor(ContextCompat.getColor(this, R.color.btn_start_color))
                .setClickSpan(clickableSpan)
                .create();

        tvAgree.setText(builder);
    }

    @Override
    protected void initData() {
        getList();
    }

    private void getList() {

        OkHttpManager.getInstance().postJson("https://app.backend.example/homeboard/charge/sort/getChargeList",
                new BaseReq(LoginManager.getUserInfo().userId),
                new TypeToken<List<RechargeEntity>>() {
                }.getType(),
                new OkHttpManager.ApiCallback<List<RechargeEntity>>() {
                    @Override
                    public void onSuccess(List<RechargeEntity> entities) {

                        // On an empty list nothing is selected, mSelectedEntity stays null, and
                        // the pay button then does nothing.
                        if (entities.isEmpty()) {
                            return;
                        }
                        // Preselects the first package: the field makes it payable at once and the
                        // isSelected flag lets the adapter draw it highlighted.
                        mSelectedEntity = entities.get(0);
                        entities.get(0).isSelected = true;
                        // The callback may arrive off the main thread, so the adapter's data and
                        // refresh are posted to the UI thread. This appends rather than replaces.
                        // It relies on getList running once, from initData.
                        runOnUiThread(() -> {
                            mData.addAll(entities);
                            mAdapter.notifyDataSetChanged();
                        });
                    }

                    @Override
                    public void onFailure(ApiError e) {
                        ToastUtils.showShort(CoinRechargeActivity.this, e.getMessage());
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_pay:

                // With no package selected the tap is ignored silently, with no toast.
                if (mSelectedEntity == null) {
                    return;
                }
                // Payment also requires the agreement box to be ticked; otherwise a toast asks the
                // user to read the protocol.
                if (!isChecked) {
                    ToastUtils.showShort(this, R.string.please_read_recharge_protocol);
                    return;
                }
                startNext();
                break;
            case R.id.iv_go_back:
                ActionUtils.finish(this);

                break;
            case R.id.tv_agree:
                showCheckStatus(!isChecked);
                break;

            case R.id.tv_cash_out:
                // Cash-out is allowed only when LoginManager.isAuth() is true; otherwise a toast
                // is shown and nothing opens.
                if (!LoginManager.isAuth()) {
                    ToastUtils.showShort(this, R.string.need_real_auth);
                    return;
                }
                ActionUtils.startActivity(this, CashOutActivity.class);
                break;
            default:
                break;
        }

    }

    private void startNext() {

        // The package's chargeValue fills three argument positions, e.g. a package with
        // chargeValue 30 builds PreOrderReq(30, 30, 1, "", 30).
        PreOrderReq payReq = new PreOrderReq(mSelectedEntity.chargeValue, mSelectedEntity.chargeValue,
                1, "", mSelectedEntity.chargeValue);

        Intent intent = new Intent(this, PayOrderActivity.class);
        // The request travels as a JSON string under the "payInfo" key, so PayOrderActivity has to
        // read that key.
        intent.putExtra("payInfo", GsonUtils.toJson(payReq));
        ActionUtils.startActivity(this, intent);
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_recharge;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterEventBus();
    }
}
