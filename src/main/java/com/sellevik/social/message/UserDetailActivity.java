/*
 * Shows a user's profile screen, which may be another user's or the signed-in user's own: header
 * details, hobby tags, follow state and a three-column grid of their posts loaded page by page.
 * initView binds the views and installs a scroll listener, then initData sends the profile request
 * and the first page request; successful responses are applied to the views through runOnUiThread.
 * The profile response is stored in userInfo, which the follow button handler, setFollow and
 * followUser all read. Paging state lives in page, isLoading and total, which the scroll listener
 * and getWorkList share.
 */
package com.sellevik.social.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.HobbyEntity;
import com.sellevik.social.entity.Moment;
import com.sellevik.social.entity.event.FollowEvent;
import com.sellevik.social.entity.req.FansReq;
import com.sellevik.social.entity.req.GetUserInfoReq;
import com.sellevik.social.entity.req.GetWorkReq;
import com.sellevik.social.entity.resp.MomentResp;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.IMManager;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.me.FansActivity;
import com.sellevik.social.me.FollowActivity;
import com.sellevik.social.me.adapter.MyWorkAdapter;
import com.sellevik.social.moment.UserMomentActivity;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.DisplayUtils;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.TextDrawableUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.view.FlowLayout;
import com.sellevik.social.view.NoScrollGridLayoutManager;
import com.sellevik.social.view.OperationDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * One profile, identified by the TARGET_ID extra; clicks on every tappable view are routed through
 * onClick.
 */
public class UserDetailActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = UserDetailActivity.class.getName();
    public static final String TARGET_ID = "targetId";
    /**
     * Read from the launching intent in initView and used as the subject of every request and
     * every child screen started here.
     */
    private String targetId;
    private ImageView ivAvatar;
    private ImageView ivVip;
    private TextView tvName;
    private TextView tvInfo;
    private TextView tvId;
    private TextView tvSign;
    private TextView tvIdentity;
    private TextView tvLikeNum;
    private TextView tvFollowNum;
    private TextView tvFans;
    private FlowLayout flowLayout;
    /**
     * Null until the profile request succeeds, and replaced by each successful response.
     */
    private MyUserInfo userInfo;
    private View layoutFollow;
    private TextView tvFollow;
    private RecyclerView recyclerView;
    private TextView tvWork;
    private NoScrollGridLayoutManager mLayoutManager;
    /**
     * Backing list shared with mAdapter; pages are appended to this same instance so the adapter
     * sees them.
     */
    private List<Moment> workList = new ArrayList<>();
    private MyWorkAdapter mAdapter;
    /**
     * One-based page number sent with the next work request, which asks for 30 items per page.
     */
    private int page = 1;
    /**
     * Set while a work request is in flight, so the scroll listener and getWorkList start at most
     * one request at a time.
     */
    private boolean isLoading = false;
    private View operateView;
    /**
     * Post count reported by the last work response; it stays 0 until the first response arrives,
     * so the scroll listener asks for no further pages before then.
     */
    private int total;

    /**
     * Launcher that passes the profile owner's id as the TARGET_ID extra.
     */
    public static void start(Activity activity, String targetId) {
        Intent intent = new Intent(activity, UserDetailActivity.class);
        intent.putExtra(TARGET_ID, targetId);
        ActionUtils.startActivity(activity, intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_user_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws the content under a transparent status bar; initView sizes the status_bar
        // placeholder to the bar height so the header does not sit beneath it.
        ImmersionBar.with(this).transparentBar().fitsSystemWindows(false).statusBarDarkFont(true).init();
    }

    @Override
    protected void initView() {
        targetId = getIntent().getStringExtra(TARGET_ID);
        int statusHeight = AppUtils.getStatusBarHeight(this);
        AppUtils.setViewHeightPx(findViewById(R.id.status_bar), statusHeight);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.layout_send_chat).setOnClickListener(this);
        layoutFollow = findViewById(R.id.layout_follow);
        layoutFollow.setOnClickListener(this);
        findViewById(R.id.layout_follow_num).setOnClickListener(this);
        findViewById(R.id.layout_fans).setOnClickListener(this);

        ivAvatar = findViewById(R.id.iv_user_header);
        ivVip = findViewById(R.id.iv_king);
        tvName = findViewById(R.id.tv_name);
        tvInfo = findViewById(R.id.tv_info);
        tvId = findViewById(R.id.tv_id);
        tvId.setOnClickListener(this);
        tvSign = findViewById(R.id.tv_signature);
        tvIdentity = findViewById(R.id.tv_identity);
        tvLikeNum = findViewById(R.id.tv_like_num);
        tvFollowNum = findViewById(R.id.tv_follow_num);
        tvFans = findViewById(R.id.tv_fans_num);
        flowLayout = findViewById(R.id.flow_layout_hobby);

        operateView = findViewById(R.id.layout_operate);
        tvFollow = findViewById(R.id.tv_follow);

        tvWork = findViewById(R.id.tv_work);
        tvWork.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler_view);
        mLayoutManager = new NoScrollGridLayoutManager(this, 3);
        recyclerView.setLayoutManager(mLayoutManager);
        // Nested scrolling is off so the grid scrolls with the outer NestedScrollView, whose
        // listener drives paging instead of the RecyclerView.
        recyclerView.setNestedScrollingEnabled(false);
        mAdapter = new MyWorkAdapter(this, workList);
        recyclerView.setAdapter(mAdapter);

        NestedScrollView scrollView = findViewById(R.id.scrollView);
        // Load the next page when scrolled down to within 200dp of the bottom
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Only downward scrolls can trigger loading.
                if (scrollY > oldScrollY) {
                    View view = v.getChildAt(0);
                    if (view == null) {
                        return;
                    }
                    int offset = DisplayUtils.dp2px(UserDetailActivity.this, 200);
                    // The bottom of the viewport is compared with the content height minus the
                    // margin; at 3 px per dp the margin is 600 px, so with content 3000 px tall
                    // and a 1000 px viewport, loading starts once scrollY reaches 1400.
                    if (scrollY + v.getHeight() >= view.getHeight() - offset) {
                        if (!isLoading) {
                            // Stops asking once the adapter holds as many items as the server's
                            // total.
                            if (mAdapter.getItemCount() < total) {
                                // page is advanced before getWorkList builds its request from it;
                                // a failed request rolls it back.
                                page++;
                                getWorkList();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void initData() {
        getUserInfo();
        getWorkList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                ActionUtils.finish(this);
                break;

            case R.id.layout_send_chat:
                IMManager.getInstance().startChat(this, targetId);
                break;

            case R.id.layout_follow:
                // Unfollowing asks for confirmation first, while following is sent at once.
                if (userInfo.isFollow()) {
                    showCancelDialog();
                } else {
                    followUser("https://api.example/homeboard/follow/relationships/doFollow");
                }
                break;

            case R.id.layout_follow_num:
                Intent followIntent = new Intent(this, FollowActivity.class);
                followIntent.putExtra(FollowActivity.TARGET_ID, targetId);
                ActionUtils.startActivity(this, followIntent);
                break;

            case R.id.layout_fans:
                Intent fansIntent = new Intent(this, FansActivity.class);
                fansIntent.putExtra(FansActivity.PAGE_TYPE, 0);
                fansIntent.putExtra(FansActivity.TARGET_ID, targetId);
                ActionUtils.startActivity(this, fansIntent);
                break;

            case R.id.tv_id:
                // The label comes from setUserInfo, so "ID：10086" copies "10086"; the prefix
                // written there is three characters, matching substring(3).
                String idText = tvId.getText().toString();
                if (!TextUtils.isEmpty(idText)) {
                    // Skip the "ID：" prefix
                    AppUtils.copyText(this, idText.substring(3));
                    ToastUtils.showShort(this, R.string.copy_success);
                }
                break;

            case R.id.tv_work:
                Intent momentIntent = new Intent(this, UserMomentActivity.class);
                momentIntent.putExtra(UserMomentActivity.TARGET_USER_ID, targetId);
                ActionUtils.startActivity(this, momentIntent);
                break;

            default:
                break;
        }
    }

    private void showCancelDialog() {
        OperationDialog dialog = new OperationDialog(this, getString(R.string.cancel_follow_prompt));
        dialog.show();
        // Confirming sends the unfollow request; the cancel button below has no listener.
        dialog.addOperationButton(getString(R.string.cancel_follow), ContextCompat.getColor(this, R.color.color_EB4D3D), false, v -> {
            followUser("https://api.example/homeboard/follow/relationships/unFollow");
        });
        dialog.addOperationButton(getString(R.string.cancel), ContextCompat.getColor(this, R.color.color_121212), true, null);
    }

    private void setUserInfo() {
        // Falls back to the default avatar when the image fails to load.
        Glide.with(this).load(userInfo.headImg).circleCrop().error(R.mipmap.ic_header_default).into(ivAvatar);
        ivVip.setVisibility(userInfo.isVip() ? View.VISIBLE : View.GONE);
        tvName.setText(userInfo.nickName);
        // The age is substituted into a localized format string; male and other values then pick a
        // different text colour, icon and background.
        tvInfo.setText(String.format(getString(R.string.x_age), String.valueOf(userInfo.age)));
        if (userInfo.isMale()) {
            tvInfo.setTextColor(getColor(R.color.color_3366F3));
            TextDrawableUtils.setDrawableLeft(this, tvInfo, R.mipmap.ic_male, 0);
            tvInfo.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_identity));
        } else {
            tvInfo.setTextColor(getColor(R.color.color_7B35FF));
            TextDrawableUtils.setDrawableLeft(this, tvInfo, R.mipmap.ic_female, 0);
            tvInfo.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_age_sex));
        }
        // The prefix must stay three characters long, because the ID click handler strips exactly
        // three before copying.
        tvId.setText("ID：" + userInfo.userId);
        tvLikeNum.setText(String.valueOf(userInfo.good));
        tvFollowNum.setText(String.valueOf(userInfo.focus));
        tvFans.setText(String.valueOf(userInfo.fan));

        if (TextUtils.isEmpty(userInfo.selfIntroduce)) {
            tvSign.setVisibility(View.GONE);
        } else {
            tvSign.setVisibility(View.VISIBLE);
            tvSign.setText(userInfo.selfIntroduce);
        }
        tvIdentity.setText(userInfo.getRoleStr());
        // Appends the post count in full-width parentheses to the work title, for example 12 posts
        // gives "（12）".
        tvWork.setText(getString(R.string.work) + "（" + userInfo.myCircleNum + "）");

        if (userInfo.hobby != null) {
            // hobby holds a JSON array of hobby ids, resolved to names through the hobby list
            // cached by LoginManager.
            List<Integer> ids = GsonUtils.fromJsonToList(userInfo.hobby, Integer.class);
            List<HobbyEntity> hobbyList = LoginManager.getHobbyList();
            if (hobbyList != null) {
                // For each id, the first entity with a matching hobbyId adds one tag. Ids with no
                // match add nothing, repeated ids add repeated tags, and a null cached list adds
                // no tags. Tags are appended, so running this again without clearing the layout
                // would duplicate them.
                for (int i : ids) {
                    for (HobbyEntity entity : hobbyList) {
                        if (entity.hobbyId == i) {
                            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_hobby_tag, flowLayout, false);
                            textView.setText(entity.hobbyName);
                            flowLayout.addView(textView);
                            break;
                        }
                    }
                }
            }
        }
        setFollow();
    }

    private void setFollow() {
        // Viewing one's own profile hides the follow and chat controls.
        if (TextUtils.equals(targetId, LoginManager.getUserInfo().userId)) {
            operateView.setVisibility(View.GONE);
        } else {
            operateView.setVisibility(View.VISIBLE);
            // The not-followed state shows a filled button with an icon; the followed state
            // removes the icon and uses the chat button's background.
            if (!userInfo.isFollow()) {
                layoutFollow.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_follow));
                tvFollow.setText(R.string.follow);
                TextDrawableUtils.setDrawableLeft(this, tvFollow, R.mipmap.ic_follow, 0);
                tvFollow.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                TextDrawableUtils.setDrawableNull(tvFollow);
                layoutFollow.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_send_chat));
                tvFollow.setText(R.string.followed);
                tvFollow.setTextColor(ContextCompat.getColor(this, R.color.color_181A23));
            }
        }
    }

    private void getUserInfo() {
        // The own profile uses a different endpoint than other users; both take the same request
        // body.
        boolean isMe = TextUtils.equals(targetId, LoginManager.getUserInfo().userId);
        String url = isMe ? "https://api.example/homeboard/user/manager/getUserInfo"
                : "https://api.example/homeboard/user/manager/getUserInfoByUserId";
        OkHttpManager.getInstance().postJson(url, new GetUserInfoReq(targetId), MyUserInfo.class,
                new OkHttpManager.ApiCallback<MyUserInfo>() {
                    @Override
                    public void onSuccess(MyUserInfo data) {
                        // Stored before the view update is posted, so later clicks read the new
                        // data.
                        userInfo = data;
                        runOnUiThread(() -> setUserInfo());

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        ToastUtils.showShort(UserDetailActivity.this, error.getMessage());
                    }
                });
    }

    /**
     * url is either the follow or the unfollow endpoint.
     */
    private void followUser(String url) {
        OkHttpManager.getInstance().postJson(url, new FansReq(LoginManager.getUserInfo().userId, targetId), String.class,
                new OkHttpManager.ApiCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        // The event carries the state after the change, computed before isFollowed
                        // is flipped below. The same handler serves both follow and unfollow, so
                        // success always inverts the current state rather than reading the
                        // response.
                        EventBus.getDefault().post(new FollowEvent(targetId, !userInfo.isFollow()));
                        runOnUiThread(() -> {
                            // isFollowed holds 1 or 0; after it is flipped, setFollow restyles the
                            // button.
                            userInfo.isFollowed = userInfo.isFollow() ? 0 : 1;
                            setFollow();
                        });
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        ToastUtils.showShort(UserDetailActivity.this, error.getMessage());
                    }
                });
    }

    private void getWorkList() {
        // Refuses a second request while one is pending.
        if (isLoading) {
            return;
        }
        isLoading = true;
        OkHttpManager.getInstance().postJson("https://api.example/homeboard/myCircle/manager/getMyCircleListByPage",
                new GetWorkReq(targetId, page, 30),
                MomentResp.class, new OkHttpManager.ApiCallback<MomentResp>() {
                    @Override
                    public void onSuccess(MomentResp data) {
                        // total is refreshed from every successful page.
                        total = data.total;
                        runOnUiThread(() -> {
                            if (data.records != null && !data.records.isEmpty()) {
                                int size = workList.size();
                                workList.addAll(data.records);
                                // Only the new range is announced, starting at the old size; 30
                                // existing items plus 30 new ones insert positions 30 to 59.
                                mAdapter.notifyItemRangeInserted(size, data.records.size());
                            } else {
                                // An empty page past the first shows a toast, while an empty first
                                // page leaves the grid empty without one.
                                if (page > 1) {
                                    ToastUtils.showShort(UserDetailActivity.this, "已加载全部内容");
                                }
                            }
                            // Cleared only after the list update has been applied, so the scroll
                            // listener cannot request overlapping pages.
                            isLoading = false;
                        });

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        runOnUiThread(() -> {
                            ToastUtils.showShort(UserDetailActivity.this, error.getMessage());
                            // The page the scroll advanced to is asked for again on the next scroll.
                            if (page > 1) {
                                page--;
                            }
                            // Cleared on failure as well, so a later scroll can retry.
                            isLoading = false;
                        });
                    }
                });
    }
}
