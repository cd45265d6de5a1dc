/*
 * Shows the list of users followed by a target user, with a local name search, a title giving the
 * follow count, and follow or unfollow buttons when the list is the logged-in user's own. getList
 * fetches the full list into mAllUserList, and filterData derives the displayed subset and hands
 * it to FollowAdapter. When a follow request succeeds, the adapter flips the flag on the shared
 * FollowEntity object and calls back to updateTitle. A FollowEvent posted on EventBus, or a pull
 * to refresh, reloads the whole list. The fragment registers on EventBus in onCreateView and
 * unregisters in onDestroyView.
 */
package com.sellevik.social.me;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.application.MyApplication;
import com.sellevik.social.entity.FollowEntity;
import com.sellevik.social.entity.event.FollowEvent;
import com.sellevik.social.entity.req.BaseReq;
import com.sellevik.social.entity.req.FansReq;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.message.UserDetailActivity;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.TextDrawableUtils;
import com.sellevik.social.utils.TimeUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.view.FlowLayout;
import com.sellevik.social.view.OperationDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// Lists the users followed by the target user, with search and follow toggling
public class FollowFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the target id and from which onCreateView reads
     * it back.
     */
    public static final String TARGET_ID = "target_id";
    private final String TAG = FollowFragment.class.getName();

    /**
     * Compared with the logged-in user's id, both to pick the title wording and to decide whether
     * rows show a follow button.
     */
    private String targetId;
    private Context mContext;
    private SwipeRefreshLayout srlRefresh;
    private FollowAdapter mAdapter;
    private RecyclerView rvFollowList;
    private EditText etSearch;
    private TextView tvFollow;
    /**
     * Holds the full reply from the last successful load, while mFilteredList holds the entries
     * matching the search text, which is what the adapter shows. Both lists hold the same
     * FollowEntity objects, so a follow toggle in the adapter also changes the entry that
     * updateTitle counts here.
     */
    private List<FollowEntity> mAllUserList = new ArrayList<>();
    private List<FollowEntity> mFilteredList = new ArrayList<>();

    /**
     * Reloads the whole list on the main thread for any FollowEvent, whatever its content. Events
     * arrive only between registration in onCreateView and unregistration in onDestroyView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void followEvent(FollowEvent event) {
        getList();
    }

    // Notified when a follow or unfollow request succeeds
    public interface OnFollowStatusChangeListener {
        /**
         * isFollowed is the state after the request that just succeeded, not before it.
         */
        void onStatusChanged(FollowEntity user, boolean isFollowed);
    }

    public static FollowFragment newInstance(String targetId) {
        FollowFragment fragment = new FollowFragment();
        Bundle args = new Bundle();
        args.putString(TARGET_ID, targetId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registering a subscriber that is already registered makes EventBus throw, so the check
        // guards the case where the view is created again for the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_follow, container, false);
        if (getActivity() != null) {
            ImmersionBar.with(getActivity()).transparentBar().fitsSystemWindows(false).statusBarDarkFont(true).init();
        }

        if (getArguments() != null) {
            targetId = getArguments().getString(TARGET_ID);
        }

        // initView must run before initData, because the reply callback in getList uses
        // srlRefresh, etSearch and the adapter, which initView assigns.
        initView(view);
        initData();

        return view;
    }

    private void initView(View view) {
        srlRefresh = view.findViewById(R.id.srl_refresh);
        rvFollowList = view.findViewById(R.id.rv_follow_list);
        etSearch = view.findViewById(R.id.et_search);
        tvFollow = view.findViewById(R.id.tv_my_follow);

        // The adapter starts on the same list object as mFilteredList, and filterData later passes
        // the current list through updateData.
        mAdapter = new FollowAdapter(mFilteredList, this::onFollowStatusChanged);
        rvFollowList.setLayoutManager(new LinearLayoutManager(mContext));
        rvFollowList.setAdapter(mAdapter);

        // The spinner is turned off by either the success or the failure callback of getList.
        srlRefresh.setOnRefreshListener(this::getList);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs locally on every keystroke and sends no request.
                filterData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initData() {
        getList();
    }

    /**
     * Does a case-insensitive substring match on followerUserName, and an empty query restores
     * every entry. For example, the query "an" keeps "Anna" and "Joan". On API 24 and up the field
     * is replaced by a new stream-built list, while below that the cleared list is refilled in
     * place. Either way the adapter receives whichever list the field holds at the end.
     */
    private void filterData(String query) {
        mFilteredList.clear();
        if (query.isEmpty()) {
            mFilteredList.addAll(mAllUserList);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mFilteredList = mAllUserList.stream()
                        .filter(user -> user.followerUserName.toLowerCase().contains(query.toLowerCase()))
                        .collect(Collectors.toList());
            } else {
                for (FollowEntity user : mAllUserList) {
                    if (user.followerUserName.toLowerCase().contains(query.toLowerCase())) {
                        mFilteredList.add(user);
                    }
                }
            }
        }
        mAdapter.updateData(mFilteredList);
        updateTitle();
    }

    private void onFollowStatusChanged(FollowEntity alteredItem, boolean isFollowed) {
        updateTitle();
    }

    /**
     * Counts isFollow over mAllUserList rather than the filtered list, so searching never changes
     * the number. For example, 5 entries with 3 still followed give "3".
     */
    private void updateTitle() {
        int count = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            count = (int) mAllUserList.stream().filter(user -> user.isFollow).count();
        } else {
            for (int i = 0; i < mAllUserList.size(); i++) {
                if (mAllUserList.get(i).isFollow) {
                    count++;
                }
            }
        }
        // Uses the "my" wording only when the target is the logged-in user; otherwise it uses the
        // wording for another user's list. The chosen string is used as a format with the count as
        // a string argument.
        String title = TextUtils.equals(LoginManager.getUserInfo().userId, targetId) ?
                mContext.getString(R.string.my_follow_x_people) : mContext.getString(R.string.other_follow_x_people);
        tvFollow.setText(String.format(title, String.valueOf(count)));
    }

    private void getList() {
        // Posts the target id and expects a JSON array of FollowEntity, parsed through the
        // TypeToken.
        OkHttpManager.getInstance().postJson("https://api.example/homeboard/follow/relationships/getFollowList", new BaseReq(targetId), new TypeToken<List<FollowEntity>>() {
        }.getType(), new OkHttpManager.ApiCallback<List<FollowEntity>>() {
            @Override
            public void onSuccess(List<FollowEntity> data) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Replaces the full list, then reapplies whatever is in the search box, so
                        // an active filter survives a refresh.
                        mAllUserList.clear();
                        mAllUserList.addAll(data);
                        filterData(etSearch.getText().toString());
                        srlRefresh.setRefreshing(false);
                        updateTitle();
                    });
                }
            }

            @Override
            public void onFailure(ApiError error) {
                // Shows the error text, and the existing list is kept unchanged.
                ToastUtils.showShort(mContext, error.getMessage());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> srlRefresh.setRefreshing(false));
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the lists also empties the adapter's list, since the adapter shares the same
        // object.
        mAllUserList.clear();
        mFilteredList.clear();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.ViewHolder> {

        /**
         * Starts as the fragment's filtered list and is swapped by updateData. Binding and indexOf
         * in followUser both read whichever list is current.
         */
        private List<FollowEntity> mUserList;
        private OnFollowStatusChangeListener mListener;

        public FollowAdapter(List<FollowEntity> userList, OnFollowStatusChangeListener listener) {
            mUserList = userList;
            mListener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_follow, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // position is the bind-time index; followUser finds the row again by its item before
            // redrawing it after the request.
            FollowEntity user = mUserList.get(position);
            // Tapping the avatar opens the detail screen of the followed user, not of the target.
            Glide.with(mContext).load(user.followerUserHeadImg).into(holder.ivAvatar);
            holder.tvUsername.setText(user.followerUserName);
            holder.ivAvatar.setOnClickListener(view -> {
                UserDetailActivity.start(FollowFragment.this.requireActivity(), user.followerUserId);
            });

            // Only isVip equal to 1 shows the crown. INVISIBLE, unlike GONE, keeps the icon's
            // space, so names stay aligned.
            holder.ivKing.setVisibility(user.isVip == 1 ? View.VISIBLE : View.INVISIBLE);
            // Recycled holders still carry the previous row's tags, so they are removed before the
            // hobbies are added again.
            holder.layoutTag.removeAllViews();
            // Hobbies arrive as a JSON array string, and empty entries in it produce no tag.
            List<String> hobbiesList = GsonUtils.fromJsonToList(user.followerUserHobbies, String.class);
            for (String hobby : hobbiesList) {
                if (!TextUtils.isEmpty(hobby)) {
                    TextView textView = (TextView) LayoutInflater.from(mContext)
                            .inflate(R.layout.item_hobby_tag, holder.layoutTag, false);
                    textView.setText(hobby);
                    holder.layoutTag.addView(textView);
                }
            }

            holder.tvOnLineTime.setText(TimeUtils.formatRelativeTime(user.onlineTime));
            holder.tvSex.setText(String.valueOf(user.age));
            // Only 1 gets the male style, and any other value falls to the female style. The label
            // shows the age.
            if (user.sex == 1) {
                holder.tvSex.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_sex_male));
                TextDrawableUtils.setDrawableLeft(requireContext(), holder.tvSex, R.mipmap.ic_male_white, 0);
            } else {
                holder.tvSex.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_sex_female));
                TextDrawableUtils.setDrawableLeft(requireContext(), holder.tvSex, R.mipmap.ic_female_white, 0);
            }
            if (TextUtils.isEmpty(user.selfIntroduce)) {
                holder.tvSign.setVisibility(View.GONE);
            } else {
                holder.tvSign.setVisibility(View.VISIBLE);
                holder.tvSign.setText(user.selfIntroduce);
            }

            // Follow buttons are only shown on the current user's own list
            if (TextUtils.equals(targetId, LoginManager.getUserInfo().userId)) {
                holder.btnFollow.setVisibility(View.VISIBLE);
                // The button text, background and color reflect isFollow at bind time and are
                // redrawn after a successful request.
                if (user.isFollow) {
                    holder.btnFollow.setText(R.string.followed);
                    holder.btnFollow.setBackgroundResource(R.drawable.bg_followed);
                    holder.btnFollow.setTextColor(ContextCompat.getColor(MyApplication.getContext(), R.color.color_161823));
                } else {
                    holder.btnFollow.setText(R.string.follow);
                    holder.btnFollow.setBackgroundResource(R.drawable.bg_follow_normal);
                    holder.btnFollow.setTextColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
                }
                holder.btnFollow.setOnClickListener(v -> {
                    if (user.isFollow) { // ask for confirmation before unfollowing
                        OperationDialog dialog = new OperationDialog(mContext, mContext.getString(R.string.cancel_follow_prompt));
                        dialog.show();
                        dialog.addOperationButton(mContext.getString(R.string.cancel_follow),
                                ContextCompat.getColor(mContext, R.color.color_EB4D3D),
                                false, v1 -> {
                                    // Unfollowing runs only from the confirm button of the dialog.
                                    followUser("https://api.example/homeboard/follow/relationships/unFollow", user, position, mListener);
                                });
                        // The cancel button has no listener.
                        dialog.addOperationButton(mContext.getString(R.string.cancel),
                                ContextCompat.getColor(mContext, R.color.color_121212),
                                true, null);
                    } else {
                        followUser("https://api.example/homeboard/follow/relationships/doFollow", user, position, mListener);
                    }
                });
            } else {
                holder.btnFollow.setVisibility(View.GONE);
            }
        }

        /**
         * Sends the logged-in user's id together with the row user's id to the given follow or
         * unfollow endpoint. The endpoint name decides the new state on success.
         */
        private void followUser(String api, FollowEntity user, int position, OnFollowStatusChangeListener mListener) {
            OkHttpManager.getInstance().postJson(api, new FansReq(LoginManager.getUserInfo().userId, user.followerUserId), String.class, new OkHttpManager.ApiCallback<List<String>>() {
                @Override
                public void onSuccess(List<String> data) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Set from the request sent, so a second reply leaves it the same.
                            // The row is found again, as the list may have changed meanwhile.
                            user.isFollow = !api.endsWith("unFollow");
                            int index = mUserList.indexOf(user);
                            if (index >= 0) notifyItemChanged(index);
                            if (mListener != null) {
                                mListener.onStatusChanged(user, user.isFollow);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(ApiError error) {
                    // isFollow is left untouched on failure, so the button keeps its old state.
                    ToastUtils.showShort(mContext, error.getMessage());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mUserList.size();
        }

        /**
         * Replaces the list reference and redraws every row, since the new list may differ in any
         * position.
         */
        public void updateData(List<FollowEntity> mUserList) {
            this.mUserList = mUserList;
            notifyDataSetChanged();
        }

        /**
         * Looks up each row's views once, so binding does not search the view tree again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            CircleImageView ivAvatar;
            ImageView ivKing;
            TextView tvUsername;
            FlowLayout layoutTag;
            TextView btnFollow;
            TextView tvSex;
            TextView tvOnLineTime;
            TextView tvSign;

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
