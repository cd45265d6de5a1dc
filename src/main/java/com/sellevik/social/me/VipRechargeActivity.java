/*
 * VIP purchase screen that shows two fixed packages in a two-column grid and requires the user to
 * tick the recharge agreement before paying. It then hands the chosen package to PayOrderActivity
 * as a JSON extra. A default of the first package plus the adapter's selection callback keep
 * selectedPackage set. isChecked, toggled by tapping the agreement line, gates the pay button. The
 * screen is subscribed to the event bus from initView until onDestroy and closes itself when a
 * PayResultEvent arrives.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.VipPackage;
import com.sellevik.social.entity.event.PayResultEvent;
import com.sellevik.social.entity.req.PreOrderReq;
import com.sellevik.social.login.WebViewActivity;
import com.sellevik.social.me.adapter.VipPackageAdapter;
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

public class VipRechargeActivity extends BaseActivity {
    /**
     * Starts as the first package in initView and is replaced whenever the adapter reports a
     * selection.
     */
    private VipPackage selectedPackage;
    private RecyclerView rvVipPackages;
    private VipPackageAdapter adapter;
    private TextView tvAgree;
    /**
     * Agreement tick state; only showCheckStatus changes it, so the icon and the flag stay in
     * step.
     */
    private boolean isChecked = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_vip_recharge;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        // Paired with unRegisterEventBus in onDestroy; payResult receives events only while
        // registered.
        registerEventBus();

        // onCreate makes the status bar transparent and not fitting system windows, so content
        // starts under it; this placeholder view is sized to the bar height to push the rest down.
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        View statusBar = findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBar, statusBarHeight);

        List<VipPackage> items = new ArrayList<>();
        // Durations 1 and 3 with their prices; both values flow straight into the pre-order built
        // in startNext.
        items.add(new VipPackage(1L, 59.9, false));
        items.add(new VipPackage(3L, 129.0, false));
        rvVipPackages = findViewById(R.id.rv_vip_packages);
        rvVipPackages.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new VipPackageAdapter(items, vipPackage -> selectedPackage = vipPackage);
        rvVipPackages.setAdapter(adapter);
        selectedPackage = items.get(0);

        findViewById(R.id.btn_pay).setOnClickListener(v -> {
            // Without the tick the user only gets a toast asking them to read the protocol, and
            // the order screen is not opened.
            if (isChecked) {
                if (selectedPackage != null) {
                    startNext();
                }
            } else {
                ToastUtils.showShort(VipRechargeActivity.this, R.string.please_read_recharge_protocol);
            }
        });

        findViewById(R.id.iv_go_back).setOnClickListener(v -> finish());

        TextView tvTitle = findViewById(R.id.tv_title_text);
        tvTitle.setText(R.string.recharge_vip);

        tvAgree = findViewById(R.id.tv_agree);
        tvAgree.setOnClickListener(v -> showCheckStatus(!isChecked));

        setProtocolContent();
    }

    private void showCheckStatus(boolean checked) {
        TextDrawableUtils.setDrawableLeft(this, tvAgree, checked ? R.mipmap.ic_checked : R.mipmap.ic_unchedk, 0);
        isChecked = checked;
    }

    private void setProtocolContent() {
        // LinkMovementMethod is what lets the ClickableSpan below receive taps; without it the
        // protocol text would render but open nothing.
        tvAgree.setMovementMethod(LinkMovementMethod.getInstance());
        String agreeText = getString(R.string.have_read_and_agree);
        String protocolText = getString(R.string.recharge_protocol);

        ClickableSpan protocolSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(VipRechargeActivity.this, R.color.btn_start_color));
                ds.setUnderlineText(false);//去除下划线
                ds.clearShadowLayer();
            }

            @Override
            public void onClick(@NonNull View widget) {
                WebViewActivity.startWebViewActivity(VipRechargeActivity.this, "https://api.social-server.example/homeboard/service/guidline/ChargePolicy.html", getString(R.string.recharge_protocol_title));
            }
        };

        // Agreement text in grey followed by the protocol title in the accent colour; only the
        // second part carries the click span.
        SpannableStringBuilder spannable = new SpannableStringUtils.Builder(this)
                .append(agreeText)
                .setForegroundColor(ContextCompat.getColor(this, R.color.color_95989F))
                .append(protocolText)
                .setForegroundColor(ContextCompat.getColor(this, R.color.btn_start_color))
                .setClickSpan(protocolSpan)
                .create();

        tvAgree.setText(spannable);
    }

    private void startNext() {
        // The package price is passed for both of the first two fields. The request is serialized
        // with GsonUtils under the "payInfo" key for PayOrderActivity to read.
        PreOrderReq req = new PreOrderReq(selectedPackage.price, selectedPackage.price, 2, "", selectedPackage.duration);
        Intent intent = new Intent(this, PayOrderActivity.class);
        intent.putExtra("payInfo", GsonUtils.toJson(req));
        ActionUtils.startActivity(this, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).transparentBar().fitsSystemWindows(false).statusBarDarkFont(true).init();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payResult(PayResultEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterEventBus();
    }
}
