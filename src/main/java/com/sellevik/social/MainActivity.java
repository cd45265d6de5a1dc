/*
 * Hosts the four bottom tabs, keeping one fragment per tab and showing or hiding it rather than
 * recreating it. Tab clicks go through switchTab, which also pauses and resumes the home
 * fragment's video. Every tab change, and every visibility report from HomeFragment, ends in
 * updateTabBar, which recolors the tab bar and status bar from currentTab and isHomeDark. On
 * creation the activity subscribes to EventBus so that RefreshUnreadEvent refreshes the unread
 * badge. It also asks once for location permission, turns the last known location into a city
 * through OpenStreetMap, saves it locally and posts it to the server.
 */
package com.sellevik.social;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.constant.ApiUrl;
import com.sellevik.social.constant.SPKey;
import com.sellevik.social.entity.event.RefreshUnreadEvent;
import com.sellevik.social.entity.req.UploadLocationReq;
import com.sellevik.social.home.HomeFollowFragment;
import com.sellevik.social.home.HomeFragment;
import com.sellevik.social.home.MeFragment;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.manager.SPManager;
import com.sellevik.social.message.MessageFragment;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.MyPermissionRequest;
import com.sellevik.social.utils.OpenStreetMapGeoUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import io.rong.imlib.RongIMClient;

/**
 * 主页面：首页、关注、消息、我的 四个 tab
 */
public class MainActivity extends BaseActivity implements HomeFragment.OnValueChangeListener {
    private static final String TAG = "MainActivity";
    /**
     * Fragments are tagged with this prefix plus the tab index, e.g. "main_tab_2" for messages, so
     * switchTab can find them again after they were added.
     */
    private static final String TAB_TAG = "main_tab_";

    /**
     * Index order is 0 home, 1 follow, 2 message, 3 me, matching createFragment and the fragment
     * tags; the array length drives the loops in switchTab and updateTabBar.
     */
    private final TextView[] tabViews = new TextView[4];
    private TextView tvUnread;
    private View layoutTab;
    /**
     * -1 means no tab is shown yet, so the first switchTab(0) passes the equality check and the
     * home fragment is not told to resume on its first show.
     */
    private int currentTab = -1;
    // 首页处于推荐页（深色全屏）时为 true
    private boolean isHomeDark;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the subscribed refreshUnread only
        // receives events while the activity lives.
        registerEventBus();
        // Called directly with null to load the badge once at startup; the method never reads its
        // event argument.
        refreshUnread(null);
        requestLocation();
    }

    @Override
    protected void initView() {
        layoutTab = findViewById(R.id.layout_main_tab);
        tvUnread = findViewById(R.id.tv_main_unread);
        tabViews[0] = findViewById(R.id.tv_main_home);
        tabViews[1] = findViewById(R.id.tv_main_follow);
        tabViews[2] = findViewById(R.id.tv_main_message);
        tabViews[3] = findViewById(R.id.tv_main_me);
        for (int i = 0; i < tabViews.length; i++) {
            final int index = i;
            tabViews[i].setOnClickListener(v -> switchTab(index));
        }
    }

    @Override
    protected void initData() {
        // switchTab touches tabViews and layoutTab, so it needs the views found in initView first.
        switchTab(0);
    }

    /**
     * 首页 tab 正在显示
     */
    public boolean isHome() {
        return currentTab == 0;
    }

    @Override
    public void onValueChanged(boolean isVisible) {
        // The flag is stored even when another tab is current, but updateTabBar applies it only
        // while the home tab is shown.
        isHomeDark = !isVisible;
        updateTabBar();
    }

    private void switchTab(int index) {
        // Tapping the current tab again does nothing, so fragments are not re-added or shown
        // twice.
        if (index == currentTab) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // Looked up before the transaction; if home has never been added this is null, and neither
        // pause nor resume is called.
        HomeFragment homeFragment = (HomeFragment) fm.findFragmentByTag(TAB_TAG + 0);
        // 离开首页时暂停推荐页的视频
        if (currentTab == 0 && homeFragment != null) {
            homeFragment.onFragmentPause();
        }
        // The previous tab is kept so the resume below is skipped on the initial switch from -1.
        int lastTab = currentTab;
        currentTab = index;
        FragmentTransaction ft = fm.beginTransaction();
        // Each pass adds the target fragment on its first visit or shows it on later ones, and
        // hides every other fragment that exists; nothing is removed, so each tab keeps its state.
        for (int i = 0; i < tabViews.length; i++) {
            Fragment fragment = fm.findFragmentByTag(TAB_TAG + i);
            if (i == index) {
                if (fragment == null) {
                    ft.add(R.id.fl_main_container, createFragment(i), TAB_TAG + i);
                } else {
                    ft.show(fragment);
                }
            } else if (fragment != null) {
                ft.hide(fragment);
            }
        }
        // commitNow applies the transaction synchronously, so home is already visible when
        // onFragmentResume runs.
        ft.commitNow();
        // E.g. going from tab 2 back to 0 resumes the home video, while the first show from -1 to
        // 0 skips it.
        if (index == 0 && lastTab != -1 && homeFragment != null) {
            homeFragment.onFragmentResume();
        }
        updateTabBar();
    }

    private Fragment createFragment(int index) {
        switch (index) {
            case 0:
                return new HomeFragment();
            case 1:
                return new HomeFollowFragment();
            case 2:
                return new MessageFragment();
            default:
                // Any index other than 0 to 2, in practice 3, yields MeFragment.
                return new MeFragment();
        }
    }

    private void updateTabBar() {
        // Dark only counts on the home tab: if home reported dark and the user moved to another
        // tab, the bar turns white even though isHomeDark stays true.
        boolean dark = isHomeDark && currentTab == 0;
        layoutTab.setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
        // Status bar text is dark on the white bar and light on the black one.
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(!dark).init();
        for (int i = 0; i < tabViews.length; i++) {
            // The selected tab is white on the dark bar and color_121212 otherwise; unselected
            // tabs always use color_95989F.
            int color = i == currentTab ? (dark ? Color.WHITE : ContextCompat.getColor(this, R.color.color_121212))
                    : ContextCompat.getColor(this, R.color.color_95989F);
            tabViews[i].setTextColor(color);
        }
    }

    /**
     * 刷新消息 tab 的未读数角标
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshUnread(RefreshUnreadEvent event) {
        RongIMClient.getInstance().getTotalUnreadCount(new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                // The badge view is only touched on the UI thread.
                runOnUiThread(() -> {
                    // Hidden for null or zero; e.g. 5 shows "5" and 120 shows "99+".
                    tvUnread.setVisibility(count != null && count > 0 ? View.VISIBLE : View.GONE);
                    tvUnread.setText(count != null && count > 99 ? "99+" : String.valueOf(count));
                });
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                LogUtils.e(TAG, "getTotalUnreadCount error: " + e);
            }
        });
    }

    // 定位权限只申请一次，被拒绝后记住不再申请
    private void requestLocation() {
        if (SPManager.getInstance(this).getBoolean(SPKey.REFUSE_LOCATION_PERMISSION, false)) {
            return;
        }
        new MyPermissionRequest(this).requestPermission(new MyPermissionRequest.OnPermissionListener() {
            @Override
            public void onSuccess(List<String> grantPermissions) {
                // getLocation runs only after the grant, which is what its MissingPermission
                // suppression depends on.
                getLocation();
            }

            @Override
            public void onFail(List<String> deniedPermissions) {
                SPManager.getInstance(MainActivity.this).putBoolean(SPKey.REFUSE_LOCATION_PERMISSION, true);
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @SuppressLint("MissingPermission")
    private void getLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A cached GPS fix is preferred over a network one; no fresh fix is requested, so with
        // neither cached nothing is saved or uploaded.
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            return;
        }
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        // The coordinates are final captures, so the callback uploads the same values the city was
        // resolved from.
        OpenStreetMapGeoUtils.requestOpenStreetMap(latitude, longitude, new OpenStreetMapGeoUtils.GeoCallback() {
            @Override
            public void onCitySuccess(String city) {
                uploadLocation(latitude, longitude, city);
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.e(TAG, errorMsg);
            }
        });
    }

    /**
     * 保存为 "纬度,经度,城市"（读取方按逗号拆成三段），并上报服务器
     */
    private void uploadLocation(double latitude, double longitude, String city) {
        // 城市名里的逗号会破坏三段格式
        String cityName = city.replace(",", " ");
        // E.g. 31.2, 121.5 and "Shanghai, China" are saved as "31.2,121.5,Shanghai  China".
        LoginManager.saveLocationInfo(latitude + "," + longitude + "," + cityName);
        // The local copy is saved before the request, so it stays even if the upload fails; the
        // result is only logged.
        OkHttpManager.getInstance().postJson(ApiUrl.UPLOAD_LOCATION, new UploadLocationReq(latitude, longitude, cityName),
                String.class, new OkHttpManager.ApiCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        LogUtils.d(TAG, "upload location success");
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        LogUtils.e(TAG, "upload location failed: " + error.getMessage());
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerEventBus in onCreate.
        unRegisterEventBus();
    }
}
