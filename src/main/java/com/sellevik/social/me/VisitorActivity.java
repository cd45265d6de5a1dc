/*
 * Paged list of users who visited the current user, with pull-to-refresh and load-more on scroll.
 * getList fetches 20 records per page into the shared mData list, which the inner adapter renders
 * directly. The page, isLoading and total fields coordinate the refresh listener, the scroll
 * listener and the network callbacks. Each row shows avatar, VIP crown, hobbies, age and sex,
 * visit time and signature. It also has a follow button that toggles the relationship on the
 * server, broadcasts a FollowEvent and flips the local flag. onDestroy clears the data and nulls
 * the views so late responses are ignored.
 */
package com.sellevik.social.me;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.application.MyApplication;
import com.sellevik.social.entity.event.FollowEvent;
import com.sellevik.social.entity.req.FansReq;
import com.sellevik.social.entity.req.GetCoinDetailReq;
import com.sellevik.social.entity.resp.VisitorEntity;
import com.sellevik.social.entity.resp.VisitorResp;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.message.UserDetailActivity;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.TextDrawableUtils;
import com.sellevik.social.utils.TimeUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.view.FlowLayout;
import com.sellevik.social.view.OperationDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VisitorActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = VisitorActivity.class.getName();

    public static final String PAGE_TYPE = "page_type";

    private SwipeRefreshLayout srlRefresh;
    private RecyclerView recyclerView;

    private MyAdapter mAdapter;
    /**
     * Owned by the activity and handed to the adapter by reference, so adding to or clearing it
     * here changes what the adapter shows once notified.
     */
    private List<VisitorEntity> mData = new ArrayList<>();
    private LinearLayoutManager mLayoutManager;

    /**
     * 1-based page number sent with each request; it is incremented before a load-more and rolled
     * back when that request fails.
     */
    private int page = 1;
    /**
     * True while a request is in flight; it blocks further load-more calls but not a refresh.
     */
    private boolean isLoading = false;

    /**
     * Total record count from the last successful response; load-more stops once the adapter holds
     * this many rows.
     */
    private int total;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_visitor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarColor(R.color.white).fitsSystemWindows(true).statusBarDarkFont(true).init();
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_go_back).setOnClickListener(this);

        TextView title = findViewById(R.id.tv_title_text);
        title.setText(R.string.visitor);

        srlRefresh = findViewById(R.id.srl_refresh);

        recyclerView = findViewById(R.id.rv_follow_list);
        mAdapter = new MyAdapter(this, mData);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);

        // Refresh resets to the first page and replaces the list rather than appending to it.
        srlRefresh.setOnRefreshListener(() -> {
            page = 1;
            getList(true);
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy <= 0) return;
                int lastPos = mLayoutManager.findLastVisibleItemPosition();
                int itemSize = mLayoutManager.getItemCount();
                // Loads when one of the last two rows is visible, nothing is loading, the list is
                // not empty and fewer rows than total are held. For example, 20 rows with total 35
                // and last visible position 18 moves to page 2.
                if (!isLoading && (lastPos >= (itemSize - 2)) && itemSize > 0 && mAdapter.getItemCount() < total) {
                    page++;
                    getList(false);
                }
            }
        });
    }

    @Override
    protected void initData() {
        getList(true);
    }

    private void getList(boolean isRefresh) {
        // A refresh skips this guard, so it can start while a load-more is still pending.
        if (isLoading && !isRefresh) return;
        isLoading = true;

        GetCoinDetailReq req = new GetCoinDetailReq(page, 20);
        OkHttpManager.getInstance().postJson("https://api.social-server.example/homeboard/visit/records/getVisitListByPage", req,
                VisitorResp.class, new OkHttpManager.ApiCallback<VisitorResp>() {
                    @Override
                    public void onSuccess(VisitorResp data) {
                        // total is set before the hop to the UI thread; list changes and adapter
                        // notifications happen only inside runOnUiThread.
                        total = data.total;

                        runOnUiThread(() -> {
                            // onDestroy nulls the views, so a reply that arrives later is dropped.
                            if (srlRefresh == null) return;
                            if (srlRefresh.isRefreshing()) srlRefresh.setRefreshing(false);
                            if (isRefresh) mData.clear();
                            if (data.records == null || data.records.isEmpty()) {
                                // An empty page after the first means everything has been loaded,
                                // and the user is told so; an empty first page stays silent.
                                if (page > 1) {
                                    ToastUtils.showShort(VisitorActivity.this, "已加载全部内容");
                                }
                            } else {
                                int srcSize = mData.size();
                                mData.addAll(data.records);
                                // A refresh rebuilt the whole list, so every row is redrawn. An
                                // append only announces the new range: 20 old rows plus 20 new
                                // inserts positions 20 to 39.
                                if (isRefresh) mAdapter.notifyDataSetChanged();
                                else mAdapter.notifyItemRangeInserted(srcSize, data.records.size());
                            }
                            isLoading = false;
                        });
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        runOnUiThread(() -> {
                            if (srlRefresh == null) return;
                            if (srlRefresh.isRefreshing()) srlRefresh.setRefreshing(false);
                            ToastUtils.showShort(VisitorActivity.this, error.getMessage());
                            // A failed load-more steps page back so the next scroll asks for the
                            // same page again; a failed refresh keeps page at 1.
                            if (!isRefresh) page--;
                            isLoading = false;
                        });
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Emptied and nulled so callbacks arriving after destruction find srlRefresh null and
        // return early.
        mData.clear();
        mAdapter = null;
        mLayoutManager = null;
        srlRefresh = null;
        recyclerView = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_go_back:
                ActionUtils.finish(this);
                break;
            default:
                break;
        }
    }

    /**
     * Inner, non-static adapter so followUser can call the activity's runOnUiThread; it renders
     * the list passed in, which is the activity's mData.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private Context context;
        private List<VisitorEntity> mUserList;

        public MyAdapter(Context context, List<VisitorEntity> userList) {
            this.context = context;
            this.mUserList = userList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follow, parent, false);
            return new ViewHolder(root);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Every view is set on both branches below because holders are recycled and would
            // otherwise keep the previous user's state.
            VisitorEntity user = mUserList.get(position);
            Glide.with(context).load(user.visitHeadImg).into(holder.ivAvatar);
            // INVISIBLE keeps the crown's space in the layout when isVip is anything other than 1.
            holder.ivKing.setVisibility(user.isVip == 1 ? View.VISIBLE : View.INVISIBLE);
            holder.tvUsername.setText(user.visitNickName);
            holder.itemView.setOnClickListener(v -> UserDetailActivity.start((Activity) context, user.visitUserId));
            // Old tags from a recycled row are removed before this user's tags are added.
            holder.layoutTag.removeAllViews();
            if (!TextUtils.isEmpty(user.userHobbies)) {
                // userHobbies holds a JSON array of strings; blank entries are skipped so no empty
                // tag is shown.
                List<String> hobbies = GsonUtils.fromJsonToList(user.userHobbies, String.class);
                for (String s : hobbies) {
                    if (!TextUtils.isEmpty(s)) {
                        TextView tag = (TextView) LayoutInflater.from(context).inflate(R.layout.item_hobby_tag, holder.layoutTag, false);
                        tag.setText(s);
                        holder.layoutTag.addView(tag);
                    }
                }
            }
            holder.tvOnLineTime.setText(TimeUtils.formatRelativeTime(user.visitTime));
            // The sex badge shows the age as text; sex 1 gets the male background and icon, and
            // any other value gets the female ones.
            holder.tvSex.setText(String.valueOf(user.age));
            if (user.sex == 1) {
                holder.tvSex.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_sex_male));
                TextDrawableUtils.setDrawableLeft(context, holder.tvSex, R.mipmap.ic_male_white, 0);
            } else {
                holder.tvSex.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_sex_female));
                TextDrawableUtils.setDrawableLeft(context, holder.tvSex, R.mipmap.ic_female_white, 0);
            }

            if (TextUtils.isEmpty(user.selfIntroduce)) {
                holder.tvSign.setVisibility(View.GONE);
            } else {
                holder.tvSign.setVisibility(View.VISIBLE);
                holder.tvSign.setText(user.selfIntroduce);
            }

            // isFollowed 1 means already followed; the button then shows the followed style, and a
            // tap asks for confirmation before unfollowing.
            if (user.isFollowed == 1) {
                holder.btnFollow.setText(R.string.followed);
                holder.btnFollow.setBackgroundResource(R.drawable.bg_followed);
                holder.btnFollow.setTextColor(ContextCompat.getColor(MyApplication.getContext(), R.color.color_161823));
            } else {
                holder.btnFollow.setText(R.string.follow);
                holder.btnFollow.setBackgroundResource(R.drawable.bg_follow_normal);
                holder.btnFollow.setTextColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
            }

            holder.btnFollow.setOnClickListener(v -> {
                if (user.isFollowed == 1) {
                    OperationDialog operationDialog = new OperationDialog(context, context.getString(R.string.cancel_follow_prompt));
                    operationDialog.show();
                    // Only this button calls the unfollow endpoint; the cancel button added after
                    // it gets no listener.
                    operationDialog.addOperationButton(context.getString(R.string.cancel_follow), ContextCompat.getColor(context, R.color.color_EB4D3D),
                            false, view -> followUser("https://api.social-server.example/homeboard/follow/relationships/unFollow",
                                    user, position));
                    operationDialog.addOperationButton(context.getString(R.string.cancel), ContextCompat.getColor(context, R.color.color_121212),
                            true, null);
                } else {
                    // Not yet followed: the follow request goes out at once, with no dialog.
                    followUser("https://api.social-server.example/homeboard/follow/relationships/doFollow",
                            user, position);
                }
            });
        }

        /**
         * Posts the current user id and the visited user id to the given follow or unfollow
         * endpoint. On success it broadcasts the new state and flips the local flag; on failure it
         * only toasts and leaves the row unchanged.
         */
        private void followUser(String url, VisitorEntity user, int position) {
            OkHttpManager.getInstance().postJson(url, new FansReq(LoginManager.getUserInfo().userId,
                            user.visitUserId),
                    String.class, new OkHttpManager.ApiCallback<List<String>>() {
                        @Override
                        public void onSuccess(List<String> data) {
                            // The event carries the state after the change, computed before the
                            // flag flips: a user with isFollowed 0 yields true, and 1 yields
                            // false.
                            EventBus.getDefault().post(new FollowEvent(user.visitUserId, user.isFollowed != 1));
                            runOnUiThread(() -> {
                                // Flipped on the UI thread, and the row is rebound at its bound
                                // position so the button restyles.
                                user.isFollowed = user.isFollowed == 1 ? 0 : 1;
                                notifyItemChanged(position);
                            });
                        }

                        @Override
                        public void onFailure(ApiError error) {
                            ToastUtils.showShort(context, error.getMessage());
                        }
                    });
        }

        @Override
        public int getItemCount() {
            return mUserList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            CircleImageView ivAvatar;
            ImageView ivKing;
            TextView tvUsername;
            FlowLayout layoutTag;
            TextView btnFollow;
            TextView tvSex;
            TextView tvOnLineTime;
            TextView tvSign;

            /**
             * Looks up each row view once so onBindViewHolder only sets data.
             */
            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivAvatar = itemView.findViewById(R.id.iv_avatar);
                ivKing = itemView.findViewById(R.id.iv_king);
                tvUsername = itemView.findViewById(R.id.tv_username);
                layoutTag = itemView.findViewById(R.id.layout_tag);
                btnFollow = itemView.findViewById(R.id.btn_follow);
                tvSex = itemView.findViewById(R.id.tv_sex);
                tvOnLineTime = itemView.findViewById(R.id.tv_online_time);
                tvSign = itemView.findViewById(R.id.tv_signature);
            }
        }
    }
}
