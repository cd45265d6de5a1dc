/*
 * Loads a list of users for targetId (fans when pageType is 0, friends otherwise), keeps the full
 * result in mAllUserList and shows a nickname-filtered subset through FansAdapter. Typing in the
 * search box refilters locally without a network call, while pull-to-refresh and any FollowEvent
 * fetch again. Each successful fetch reapplies the current search text and sets the header count
 * from the full list, not the filtered one. The fragment registers on EventBus when its view is
 * created and unregisters in onDestroyView.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.sellevik.social.R;
import com.sellevik.social.entity.FansEntity;
import com.sellevik.social.entity.event.FollowEvent;
import com.sellevik.social.entity.req.FansReq;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.me.adapter.FansAdapter;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FansFragment extends Fragment implements View.OnClickListener {

    private final String TAG = FansFragment.class.getName();

    public static final String PAGE_TYPE = "page_type";
    public static final String TARGET_ID = "target_id";
    private Context mContext;
    private FansAdapter mAdapter;

    private int pageType;
    private String targetId;

    private SwipeRefreshLayout srlRefresh;
    private RecyclerView rvFollowList;
    private EditText etSearch;
    private TextView tvFollow;

    private List<FansEntity> mAllUserList = new ArrayList<>();
    private List<FansEntity> mFilteredList = new ArrayList<>();

    /**
     * Any follow change triggers a full reload, whatever the event holds, so counts and lists stay
     * current.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void followEvent(FollowEvent event) {
        getList();
    }


    /**
     * Values go into the arguments bundle, so they are restored if the system recreates the
     * fragment.
     */
    public static FansFragment newInstance(int page, String targetId) {
        FansFragment fragment = new FansFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_TYPE, page);
        args.putString(TARGET_ID, targetId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the layout manager, string lookups and toasts.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // EventBus rejects registering the same subscriber twice, so the check guards against a
        // view being created again while still registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        View view = inflater.inflate(R.layout.fragment_follow, container, false);
        // Without arguments, pageType stays 0 (fans) and targetId stays null.
        if (getArguments() != null) {
            pageType = getArguments().getInt(PAGE_TYPE, 0);
            targetId = getArguments().getString(TARGET_ID);
        }
        initView(view);
        initData();
        return view;
    }


    private void initView(View view) {
        srlRefresh = view.findViewById(R.id.srl_refresh);
        rvFollowList = view.findViewById(R.id.rv_follow_list);
        etSearch = view.findViewById(R.id.et_search);
        tvFollow = view.findViewById(R.id.tv_my_follow);

        // The adapter gets mFilteredList and a flag that is true only when pageType is 1.
        mAdapter = new FansAdapter(requireActivity(), mFilteredList, pageType == 1, targetId);

        rvFollowList.setLayoutManager(new LinearLayoutManager(mContext));
        rvFollowList.setAdapter(mAdapter);

        srlRefresh.setOnRefreshListener(this::getList);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke, against the data already loaded.
                String keyword = s.toString();
                filterData(keyword);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    protected void initData() {
        getList();
    }

    /**
     * 过滤数据
     */
    private void filterData(String keyword) {
        // The match is a case-insensitive substring test on nickName, e.g. keyword "an" keeps
        // "Anna" and "Dan"; an empty keyword restores the whole list. From API 24 the stream's
        // result becomes the new mFilteredList, below that the loop refills the cleared list in
        // place, and either way updateData receives it.
        mFilteredList.clear();

        if (keyword.isEmpty()) {
            mFilteredList.addAll(mAllUserList);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mFilteredList = mAllUserList.stream()
                        .filter(entity -> entity.nickName.toLowerCase().contains(keyword.toLowerCase()))
                        .collect(Collectors.toList());
            } else {
                for (FansEntity entity : mAllUserList) {
                    if (entity.nickName.toLowerCase().contains(keyword.toLowerCase())) {
                        mFilteredList.add(entity);
                    }
                }
            }
        }
        mAdapter.updateData(mFilteredList);
    }

    private void getList() {
        String url;
        // pageType 0 picks the fan-list endpoint; any other value picks the friends endpoint.
        if (pageType == 0) {
            url = "https://app.backend.example/homeboard/follow/relationships/getFanList";
        } else {
            url = "https://app.backend.example/homeboard/follow/relationships/getFriendsListByUserId";
        }
        String userId = LoginManager.getUserInfo().userId;

        OkHttpManager.getInstance().postJson(url,
                new FansReq(userId, targetId),
                new TypeToken<List<FansEntity>>() {
                }.getType(),
                new OkHttpManager.ApiCallback<List<FansEntity>>() {
                    @Override
                    public void onSuccess(List<FansEntity> result) {
                        // If the fragment is no longer attached, the result is dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            // The full list is replaced, then the current search text is reapplied
                            // so a refresh keeps the user's filter.
                            mAllUserList.clear();
                            mAllUserList.addAll(result);
                            filterData(etSearch.getText().toString());
                            srlRefresh.setRefreshing(false);

                            String title;
                            if (pageType == 0) {
                                // For fans, the title depends on whether targetId is the logged-in
                                // user; friends always use one title.
                                title = TextUtils.equals(LoginManager.getUserInfo().userId, targetId) ? mContext.getString(R.string.my_fans_x_people) :
                                        mContext.getString(R.string.other_fans_x_people);
                            } else {
                                title = mContext.getString(R.string.my_friend_x_people);
                            }

                            // The count is the full list's size, e.g. 12 loaded users put "12"
                            // into the title even while a search shows fewer.
                            tvFollow.setText(String.format(title, String.valueOf(mAllUserList.size())));
                        });
                    }

                    @Override
                    public void onFailure(ApiError e) {
                        // On failure the cached list and the screen are left as they were; only
                        // the pull-to-refresh spinner is stopped.
                        ToastUtils.showShort(mContext, e.getMessage());
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> srlRefresh.setRefreshing(false));
                        }
                    }
                });
    }


    @Override
    public void onClick(View view) {
        // For the back button id, the host activity is asked to go back.
        switch (view.getId()) {
            case R.id.iv_go_back:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached lists are dropped with the view; a new view fetches again through initData.
        mAllUserList.clear();
        mFilteredList.clear();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
