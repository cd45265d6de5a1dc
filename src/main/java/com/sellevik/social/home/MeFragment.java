/*
 * Shows the logged-in user's profile tab: header info, counters, coin balance, a three-column grid
 * of the user's own posts, and shortcuts to related screens. User info is fetched on resume, when
 * the fragment is un-hidden, on pull-to-refresh and after a pay-result event. Each success saves
 * the data through LoginManager, refreshes IM info and repaints the header through setData. The
 * post grid is paged 30 at a time: a refresh resets page to 1 and replaces workList, while
 * scrolling near the bottom bumps page and appends. Network callbacks reach views only through
 * runOnUiThread and skip the work once mAdapter has been nulled in onDestroyView.
 */
package com.sellevik.social.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.sellevik.social.R;
import com.sellevik.social.entity.Moment;
import com.sellevik.social.entity.ShareItemEntity;
import com.sellevik.social.entity.event.DeleteMomentEvent;
import com.sellevik.social.entity.event.PayResultEvent;
import com.sellevik.social.entity.event.PostDynamicEvent;
import com.sellevik.social.entity.req.BaseReq;
import com.sellevik.social.entity.req.GetWorkReq;
import com.sellevik.social.entity.resp.MomentResp;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.login.SetUserInfoActivity;
import com.sellevik.social.manager.IMManager;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.me.CoinDetailActivity;
import com.sellevik.social.me.CoinRechargeActivity;
import com.sellevik.social.me.FansActivity;
import com.sellevik.social.me.FollowActivity;
import com.sellevik.social.me.RealNameAuthActivity;
import com.sellevik.social.me.SettingActivity;
import com.sellevik.social.me.VipRechargeActivity;
import com.sellevik.social.me.VisitorActivity;
import com.sellevik.social.me.adapter.MyWorkAdapter;
import com.sellevik.social.message.UserDetailActivity;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.DisplayUtils;
import com.sellevik.social.utils.TextDrawableUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.utils.WXPayUtils;
import com.sellevik.social.view.NoScrollGridLayoutManager;
import com.sellevik.social.view.ShareAppDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeFragment extends Fragment implements View.OnClickListener {
    /**
     * The same list instance is handed to MyWorkAdapter, so every change here must be followed by
     * a notify call on mAdapter.
     */
    private List<Moment> workList = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private NoScrollGridLayoutManager mLayoutManager;
    private MyWorkAdapter mAdapter;
    private ShareAppDialog mShareAppDialog;
    private TextView tvVisitor;
    private ImageView ivKing;
    private CircleImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvSignature;
    private TextView tvSex;
    private TextView tvId;
    private TextView tvDynamicNum;
    private TextView tvFollowNum;
    private TextView tvFriendNum;
    private TextView tvFansNum;
    private LinearLayout layoutDynamic, layoutFollow, layoutFriend, layoutFans;
    private TextView tvWork;
    private RecyclerView recyclerView;

    /**
     * Server-reported count of all the user's posts; scroll loading stops once the adapter holds
     * this many items.
     */
    private int total;
    /**
     * One-based number of the last requested page. It is raised before a load-more and lowered
     * again if that request fails.
     */
    private int page = 1;
    /**
     * True while a post-list request is outstanding; it blocks load-more requests but not
     * refreshes.
     */
    private boolean isLoading = false;
    /**
     * Guards only requestUserInfo; the refresh listener and payResult call getUserInfo directly
     * and bypass it.
     */
    private boolean isLoadingUserInfo = false;
    /**
     * Counts the work list requests; a response is used only while its request is the latest one,
     * so a refresh drops the page request it overtakes.
     */
    private int loadSeq = 0;

    private TextView tvCoinTitle;
    private TextView tvCoinNum;
    private TextView tvCoinDetail;
    private TextView btnRecharge;
    private TextView layoutShare, layoutAuth, layoutContactService, layoutSetting;
    /**
     * Latest fetched profile, null until the first successful response; the visitor click checks
     * this.
     */
    private MyUserInfo userInfo;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void postChange(PostDynamicEvent event) {
        // A new post may belong on the first page, so the grid reloads from page 1.
        page = 1;
        getWorkList(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payResult(PayResultEvent event) {
        // Calls getUserInfo directly, not through requestUserInfo, so the header and coin balance
        // are repainted even if another request is in flight.
        getUserInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void deleteMoment(DeleteMomentEvent event) {
        // Only the first post with a matching id is removed; if none matches, the grid is left
        // untouched.
        Moment delMoment = null;
        for (Moment moment : workList) {
            if (moment.id == event.momentId) {
                delMoment = moment;
                break;
            }
        }
        if (delMoment != null) {
            workList.remove(delMoment);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The check avoids registering twice, which EventBus rejects, when the view is recreated
        // for the same fragment instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        View root = inflater.inflate(R.layout.fragment_me, container, false);
        initView(root);
        initListener(root);
        // Only the first page of the grid loads here, replacing what an earlier view had loaded.
        // User info is loaded from onResume.
        page = 1;
        getWorkList(true);
        return root;
    }

    private void initView(View root) {
        int statusBarHeight = AppUtils.getStatusBarHeight(requireContext());
        View statusBarView = root.findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBarView, statusBarHeight);

        tvVisitor = root.findViewById(R.id.tv_visitor);

        ivKing = root.findViewById(R.id.iv_king);
        ivAvatar = root.findViewById(R.id.iv_avatar);
        tvNickname = root.findViewById(R.id.tv_nickname);
        tvId = root.findViewById(R.id.tv_id);
        tvSex = root.findViewById(R.id.tv_sex);
        tvSignature = root.findViewById(R.id.tv_signature);

        tvDynamicNum = root.findViewById(R.id.tv_dynamic_num);
        tvFollowNum = root.findViewById(R.id.tv_follow_num);
        tvFriendNum = root.findViewById(R.id.tv_friend_num);
        tvFansNum = root.findViewById(R.id.tv_fans_num);
        layoutDynamic = root.findViewById(R.id.layout_dynamic);
        layoutFollow = root.findViewById(R.id.layout_follow);
        layoutFriend = root.findViewById(R.id.layout_friend);
        layoutFans = root.findViewById(R.id.layout_fans);

        tvCoinTitle = root.findViewById(R.id.tv_coin_title);
        tvCoinNum = root.findViewById(R.id.tv_coin_num);
        tvCoinDetail = root.findViewById(R.id.tv_coin_detail);
        btnRecharge = root.findViewById(R.id.btn_recharge);
        layoutShare = root.findViewById(R.id.layout_share);
        layoutAuth = root.findViewById(R.id.layout_auth);
        layoutContactService = root.findViewById(R.id.layout_contact_service);
        layoutSetting = root.findViewById(R.id.layout_setting);

        tvWork = root.findViewById(R.id.tv_work);
        recyclerView = root.findViewById(R.id.recycler_view);
        // Three columns. Nested scrolling is turned off, so the outer NestedScrollView does the
        // scrolling and its listener drives paging.
        mLayoutManager = new NoScrollGridLayoutManager(requireContext(), 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        mAdapter = new MyWorkAdapter(requireContext(), workList);
        recyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        // The pull distance is in pixels.
        mSwipeRefreshLayout.setDistanceToTriggerSync(200);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.color_6045FF));
    }

    private void initListener(View root) {
        tvVisitor.setOnClickListener(this);
        root.findViewById(R.id.layout_info).setOnClickListener(this);
        ivAvatar.setOnClickListener(this);
        tvNickname.setOnClickListener(this);
        tvId.setOnClickListener(this);
        layoutDynamic.setOnClickListener(this);
        layoutFollow.setOnClickListener(this);
        layoutFriend.setOnClickListener(this);
        layoutFans.setOnClickListener(this);
        tvCoinDetail.setOnClickListener(this);
        btnRecharge.setOnClickListener(this);
        layoutShare.setOnClickListener(this);
        layoutAuth.setOnClickListener(this);
        layoutContactService.setOnClickListener(this);
        layoutSetting.setOnClickListener(this);

        // Pull-to-refresh reloads both the first page of posts and the user info.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            page = 1;
            getWorkList(true);
            getUserInfo();
        });

        NestedScrollView scrollView = root.findViewById(R.id.scrollView);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Upward scrolls and scrolls that do not move are ignored; only downward movement can
            // trigger a page load.
            if (scrollY <= oldScrollY) {
                return;
            }
            View child = v.getChildAt(0);
            if (child == null) {
                return;
            }
            // Example at density 3: the threshold is 600px. With content 3000px tall and a 1000px
            // viewport, loading starts once scrollY reaches 1400, since 1400 + 1000 >= 3000 − 600.
            int loadThreshold = DisplayUtils.dp2px(requireContext(), 200);
            boolean isTouchBottom = scrollY + v.getHeight() >= child.getHeight() - loadThreshold;
            // With total 45 and 30 items shown, page becomes 2 and the next 30 are requested. Once
            // all 45 are loaded, nothing more is requested.
            if (isTouchBottom && !isLoading && mAdapter.getItemCount() < total) {
                page++;
                getWorkList(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen re-reads the profile, so edits made in other screens show up
        // here.
        requestUserInfo();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show/hide fragment transactions do not call onResume, so becoming visible triggers the
        // same refresh.
        if (!hidden) {
            requestUserInfo();
        }
    }

    private void requestUserInfo() {
        // Skips the call while a request from onResume or onHiddenChanged is still pending, so the
        // two do not stack up.
        if (isLoadingUserInfo) {
            return;
        }
        isLoadingUserInfo = true;
        getUserInfo();
    }

    private void getUserInfo() {
        String api = "https://api.social-app.example/homeboard/user/manager/getUserInfo";
        BaseReq req = new BaseReq(LoginManager.getUserInfo().userId);
        OkHttpManager.getInstance().postJson(api, req, MyUserInfo.class, new OkHttpManager.ApiCallback<MyUserInfo>() {
            @Override
            public void onSuccess(MyUserInfo data) {
                // Cleared on both success and failure so the next requestUserInfo can run.
                isLoadingUserInfo = false;
                // The profile is saved and the IM info updated even when the fragment is detached;
                // only the view update depends on the activity.
                LoginManager.saveUserInfo(data);
                LoginManager.saveUserLoginPhone(data.phone);
                IMManager.getInstance().updateUserInfo();
                userInfo = data;
                // The view is updated through runOnUiThread, because setData touches views; a
                // detached fragment or a destroyed view skips it.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    if (mAdapter != null) setData();
                });
            }

            @Override
            public void onFailure(ApiError e) {
                isLoadingUserInfo = false;
                FragmentActivity activity = getActivity();
                if (activity != null) ToastUtils.showShort(activity, e.getMessage());
            }
        });
    }

    private void getWorkList(boolean isRefresh) {
        // A refresh is allowed to overtake an in-flight request; the sequence number then discards
        // the older response.
        if (isLoading && !isRefresh) {
            return;
        }
        isLoading = true;
        // Example: a load-more takes seq 4, then a refresh takes seq 5 before 4 returns. Response
        // 4 sees loadSeq 5 and is dropped, leaving isLoading for request 5 to clear.
        int seq = ++loadSeq;
        String api = "https://api.social-app.example/homeboard/myCircle/manager/getMyCircleListByPage";
        // Page size is 30, matching the load-more example above.
        GetWorkReq req = new GetWorkReq(LoginManager.getUserInfo().userId, page, 30);
        OkHttpManager.getInstance().postJson(api, req, MomentResp.class, new OkHttpManager.ApiCallback<MomentResp>() {
            @Override
            public void onSuccess(MomentResp data) {
                total = data.total;
                // A response for a destroyed view or an overtaken request is dropped.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    if (seq != loadSeq || mAdapter == null) return;
                    mSwipeRefreshLayout.setRefreshing(false);
                    // A refresh clears the grid even when the new first page has no records, so an
                    // empty result shows an empty grid.
                    if (isRefresh) {
                        workList.clear();
                    }
                    if (data.records != null && !data.records.isEmpty()) {
                        // The start index is captured before addAll, so only the appended range is
                        // announced. For example, 30 existing plus 30 new inserts positions 30–59.
                        int start = workList.size();
                        workList.addAll(data.records);
                        if (isRefresh) {
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mAdapter.notifyItemRangeInserted(start, data.records.size());
                        }
                    } else {
                        // The all-loaded toast appears only for an empty page after the first; an
                        // empty first page stays silent.
                        if (page > 1) {
                            ToastUtils.showShort(requireContext(), "已加载全部内容");
                        }
                    }
                    // isLoading is cleared only past the staleness check, so a dropped response
                    // leaves the flag to the newer request.
                    isLoading = false;
                });
            }

            @Override
            public void onFailure(ApiError e) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    if (seq != loadSeq || mAdapter == null) return;
                    mSwipeRefreshLayout.setRefreshing(false);
                    ToastUtils.showShort(requireContext(), e.getMessage());
                    // A failed load-more rolls page back, so the next bottom scroll asks for the
                    // same page again; a refresh stays on page 1.
                    if (!isRefresh) {
                        page--;
                    }
                    isLoading = false;
                });
            }
        });
    }

    /**
     * Expects userInfo to be non-null and the view alive; it is reached only from the success path
     * after the mAdapter check.
     */
    private void setData() {
        Glide.with(requireContext())
                .load(userInfo.headImg)
                .circleCrop()
                .error(R.mipmap.ic_header_default)
                .into(ivAvatar);
        // VIP status switches the crown icon, the avatar border colour, and a coloured or grey
        // badge beside the nickname.
        if (userInfo.isVip()) {
            ivKing.setVisibility(View.VISIBLE);
            ivAvatar.setBorderColor(ContextCompat.getColor(requireContext(), R.color.color_FDBF27));
            TextDrawableUtils.setDrawableRight(requireContext(), tvNickname, R.mipmap.ic_vip);
        } else {
            ivKing.setVisibility(View.GONE);
            ivAvatar.setBorderColor(ContextCompat.getColor(requireContext(), R.color.transparent));
            TextDrawableUtils.setDrawableRight(requireContext(), tvNickname, R.mipmap.ic_vip_grey);
        }
        tvVisitor.setText(getString(R.string.visitor) + userInfo.visitNum);

        tvNickname.setText(userInfo.nickName);
        if (TextUtils.isEmpty(userInfo.selfIntroduce)) {
            tvSignature.setVisibility(View.GONE);
        } else {
            tvSignature.setVisibility(View.VISIBLE);
            tvSignature.setText(userInfo.selfIntroduce);
        }
        // tvSex shows the age number, with the background and left icon chosen by sex.
        tvSex.setText(String.valueOf(userInfo.age));
        if (userInfo.isMale()) {
            tvSex.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_sex_male));
            TextDrawableUtils.setDrawableLeft(requireContext(), tvSex, R.mipmap.ic_male_white, 0);
        } else {
            tvSex.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_sex_female));
            TextDrawableUtils.setDrawableLeft(requireContext(), tvSex, R.mipmap.ic_female_white, 0);
        }
        // The "ID:" prefix here is what the tv_id click strips with substring(3).
        tvId.setText("ID:" + userInfo.userId);

        tvDynamicNum.setText(String.valueOf(userInfo.myCircleNum));
        tvFollowNum.setText(String.valueOf(userInfo.focus));
        tvFriendNum.setText(String.valueOf(userInfo.friendsNum));
        tvFansNum.setText(String.valueOf(userInfo.fan));

        tvWork.setText(getString(R.string.work) + "（" + userInfo.myCircleNum + "）");
        // Two decimals, so a balance of 12.5 shows as "12.50".
        tvCoinNum.setText(String.format("%.2f", userInfo.goldCoin));
        // The auth icon follows LoginManager.isAuth(), not a field of userInfo.
        if (LoginManager.isAuth()) {
            TextDrawableUtils.setDrawableTop(requireContext(), layoutAuth, R.mipmap.ic_auth);
        } else {
            TextDrawableUtils.setDrawableTop(requireContext(), layoutAuth, R.mipmap.ic_auth_grey);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_visitor:
                // Visitor taps do nothing until the profile has loaded. A non-VIP user is sent to
                // VIP recharge; a VIP user goes to the visitor list.
                if (userInfo == null) {
                    return;
                }
                if (!userInfo.isVip()) {
                    ActionUtils.startActivity(requireActivity(), VipRechargeActivity.class);
                } else {
                    ActionUtils.startActivity(requireActivity(), VisitorActivity.class);
                }
                break;
            case R.id.layout_info:
                SetUserInfoActivity.start(requireActivity(), true);
                break;
            case R.id.tv_nickname:
                ActionUtils.startActivity(requireActivity(), VipRechargeActivity.class);
                break;
            case R.id.tv_id:
                // Copies the id without its three-character "ID:" prefix, so "ID:1024" becomes
                // "1024"; empty text copies nothing.
                String id = tvId.getText().toString();
                if (!TextUtils.isEmpty(id)) {
                    AppUtils.copyText(requireContext(), id.substring(3));
                    ToastUtils.showShort(requireContext(), R.string.copy_success);
                }
                break;
            case R.id.layout_dynamic:
                UserDetailActivity.start(requireActivity(), LoginManager.getUserInfo().userId);
                break;
            case R.id.layout_follow:
                Intent followIntent = new Intent(requireContext(), FollowActivity.class);
                followIntent.putExtra(FollowActivity.TARGET_ID, LoginManager.getUserInfo().userId);
                ActionUtils.startActivity(requireActivity(), followIntent);
                break;
            case R.id.layout_friend:
                // Friends and fans open the same FansActivity, told apart by page type 1 or 0.
                startFansAct(1);
                break;
            case R.id.layout_fans:
                startFansAct(0);
                break;
            case R.id.tv_coin_detail:
                ActionUtils.startActivity(requireActivity(), CoinDetailActivity.class);
                break;
            case R.id.btn_recharge:
                ActionUtils.startActivity(requireActivity(), CoinRechargeActivity.class);
                break;
            case R.id.layout_share:
                sendInvitation();
                break;
            case R.id.layout_auth:
                ActionUtils.startActivity(requireActivity(), RealNameAuthActivity.class);
                break;
            case R.id.layout_contact_service:
                callService(requireContext());
                break;
            case R.id.layout_setting:
                ActionUtils.startActivity(requireActivity(), SettingActivity.class);
                break;
        }
    }

    public void callService(Context context) {
        // 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_pormpt, null);
        // The prompt has no cancel-by-outside-touch; only the two buttons close it, and confirm
        // dials the same number string shown in the content.
        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        TextView tvContent = view.findViewById(R.id.tv_dialog_content);
        TextView tvCancel = view.findViewById(R.id.tv_dialog_cancel);
        TextView tvConfirm = view.findViewById(R.id.tv_dialog_confirm);
        tvTitle.setText(R.string.contact_service);
        tvContent.setText(R.string.service_phone_number);
        tvConfirm.setText(R.string.make_call);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .create();
        // getWindow() can return null, hence the check. The transparent background lets the custom
        // layout's own shape show.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        alertDialog.show();

        tvCancel.setOnClickListener(v -> alertDialog.dismiss());
        tvConfirm.setOnClickListener(v -> {
            alertDialog.dismiss();
            AppUtils.call(context, context.getString(R.string.service_phone_number));
        });
    }

    private void startFansAct(int pageType) {
        Intent fansIntent = new Intent(requireContext(), FansActivity.class);
        fansIntent.putExtra(FansActivity.PAGE_TYPE, pageType);
        fansIntent.putExtra(FansActivity.TARGET_ID, LoginManager.getUserInfo().userId);
        ActionUtils.startActivity(requireActivity(), fansIntent);
    }

    private void sendInvitation() {
        ArrayList<ShareItemEntity> itemEntities = new ArrayList<>();
        itemEntities.add(new ShareItemEntity(R.mipmap.ic_share_weixin, requireContext().getString(R.string.share_weixin_friends)));
        itemEntities.add(new ShareItemEntity(R.mipmap.ic_share_weixin_circle, requireContext().getString(R.string.share_weixin_circle)));
        // The tapped position follows list order, so 0 is WeChat friends and 1 is WeChat moments,
        // and it is passed straight to WXPayUtils.share.
        mShareAppDialog = new ShareAppDialog(getContext(), itemEntities, (shareItemEntity, view, position, pid) -> {
            WXPayUtils.share(requireContext(), position);
        });
        mShareAppDialog.showDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        // 销毁弹出框
        if (mShareAppDialog != null && mShareAppDialog.isShowing()) {
            mShareAppDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so events stop once the view and its
        // widgets are gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // A null mAdapter is the marker the async callbacks check, so responses arriving after
        // this point never touch destroyed views.
        mAdapter = null;
    }
}
