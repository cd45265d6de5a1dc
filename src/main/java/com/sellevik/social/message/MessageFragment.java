/*
 * Shows the user's private chat conversations from RongIMClient, each joined with user details
 * fetched by a JSON POST, sorted so the newest sent message comes first. getList loads every
 * conversation and passes them to getUserInfoList, which posts their target ids with the stored
 * location and replaces mData with the merged rows. EventBus events for one target or a batch of
 * senders remove that target's existing row and call getUserInfoList in add mode for just those
 * conversations. mData is the same list object the adapter displays, so every change to it is
 * followed by an adapter notification. Events are received only between onCreateView and
 * onDestroyView.
 */
package com.sellevik.social.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.sellevik.social.R;
import com.sellevik.social.entity.MyConversationEntity;
import com.sellevik.social.entity.event.ReceiveMsgBatchEvent;
import com.sellevik.social.entity.event.SendOrReceiveMsgEvent;
import com.sellevik.social.entity.req.GetUserListReq;
import com.sellevik.social.manager.IMManager;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.message.adapter.ConversationListAdapter;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.ToastUtils;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 消息界面
 */
public class MessageFragment extends Fragment {


    /**
     * Set to null in onDestroyView; async callbacks check it to tell whether the view still
     * exists.
     */
    private ConversationListAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * A null value is what getList's callbacks use to tell that the view has been destroyed.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;

    /**
     * Passed by reference to the adapter in initView, so the adapter must be notified after each
     * change made here.
     */
    private List<MyConversationEntity> mData = new ArrayList();



    /**
     * Set before getConversationList and cleared in both of its callbacks, so initView, swipe
     * refresh and onResume cannot start a second full load while one is pending.
     */
    private boolean isLoading = false;

    /**
     * Delivered on the main thread; the sender lookups and the bounded wait run on a new thread so
     * the UI is not blocked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleOfflineMsgBatch(ReceiveMsgBatchEvent entity) {
        // With no senders there is nothing to look up and no latch is created.
        if (entity.getSenderList() == null || entity.getSenderList().isEmpty()) {
            return;
        }
        List<Conversation> needProcessConvers = new ArrayList<Conversation>();
        // One count per sender, so the wait ends once every sender is skipped, found or failed;
        // with three senders where one is empty, that one counts down at once and the other two
        // count down in their callbacks.
        CountDownLatch latch = new CountDownLatch(entity.getSenderList().size());
        new Thread(() -> {
            for (String item : entity.getSenderList()) {
                // An empty id still counts down; otherwise the wait would always run to its
                // timeout.
                if (TextUtils.isEmpty(item)) {
                    latch.countDown();
                    continue;
                }
                RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, item, new RongIMClient.ResultCallback<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        if (conversation != null) {
                            try {
                                // The stale entry is removed so the refreshed one added by
                                // getUserInfoList is not listed twice. A detached fragment has
                                // no rows to fix.
                                FragmentActivity activity = getActivity();
                                if (activity != null) activity.runOnUiThread(() -> {
                                    for (int i = 0; i < mData.size(); i++) {
                                        if (TextUtils.equals(conversation.getTargetId(), mData.get(i).conversation.getTargetId())) {
                                            mData.remove(i);
                                            if (adapter != null) adapter.notifyItemRemoved(i);
                                            break;
                                        }
                                    }
                                });
                                // Found conversations are gathered so that all of them go into one
                                // user-info request after the wait.
                                needProcessConvers.add(conversation);
                            } catch (Throwable e) {
                                // Counts down before rethrowing, because the countDown after the
                                // if block is not reached when an exception leaves it.
                                latch.countDown();
                                throw e;
                            }
                        }

                        latch.countDown();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        LogUtils.d("getConversation", "error == " + errorCode.getMessage());
                        latch.countDown();
                    }
                });
            }

            try {
                // Waits at most 3 seconds; lookups still pending then are not waited for, and the
                // interruption case just logs.
                latch.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LogUtils.e("latch", "await error", e.getMessage());
            }
            // The fragment may have been detached during the wait; then there is no list to update.
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(() -> {
                // If no conversation was found, no request is sent.
                if (!needProcessConvers.isEmpty()) {
                    getUserInfoList(false, needProcessConvers);
                }
            });
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendOrReceiveEvent(SendOrReceiveMsgEvent entity) {
        // Fetches the current state of the one conversation named by the event so its row can be
        // rebuilt.
        RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, entity.targetId, new RongIMClient.ResultCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                // A missing conversation leaves the list as it is.
                if (conversation == null) {
                    return;
                }
                // Removes only the first row with this target id, and notifies the adapter at the
                // same index so it stays in step with mData.
                for (int i = 0; i < mData.size(); i++) {
                    if (TextUtils.equals(conversation.getTargetId(), mData.get(i).conversation.getTargetId())) {
                        mData.remove(i);
                        if (adapter != null) adapter.notifyItemRemoved(i);
                        break;
                    }
                }
                List<Conversation> conversationList = new ArrayList<>();
                conversationList.add(conversation);
                // isInit false makes getUserInfoList insert the refreshed row rather than replace
                // the whole list.
                getUserInfoList(false, conversationList);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                LogUtils.d("getConversation", "error == " + errorCode.getMessage());
            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        initView(view);
        // EventBus throws if the same subscriber registers twice, so registration happens only
        // when it is not already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;

    }

    private void initView(View v) {
        // Sizes the status bar spacer to the device's status bar height.
        AppUtils.setViewHeightPx(v.findViewById(R.id.status_bar), AppUtils.getStatusBarHeight(requireContext()));
        mSwipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        // The swipe distance is in pixels.
        mSwipeRefreshLayout.setDistanceToTriggerSync(200);
        recyclerView = v.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter shows mData directly, so rows appear only after mData changes and the
        // adapter is notified.
        adapter = new ConversationListAdapter(requireActivity(), mData);
        adapter.setOnConversationClickListener(conversation -> {
            //跳转聊天界面
            IMManager.getInstance().startChat(requireContext(),conversation.getTargetId());
        });
        recyclerView.setAdapter(adapter);
        initListener();
        // Starts the first full load as soon as the list is set up.
        getList();
    }

    private void initListener() {
        // A swipe reruns the full load; if one is already pending, getList returns at once.
        mSwipeRefreshLayout.setOnRefreshListener(this::getList);
    }

    private void getList() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversationList) {
                isLoading = false;
                // The view may be gone by the time the list arrives; the next onCreateView loads
                // again.
                if (mSwipeRefreshLayout == null) {
                    return;
                }
                //过滤 10000
                Conversation removeConversation = null;
                // Only the first conversation whose target id equals IM_SYSTEM_ID is taken out of
                // the list.
                for (int i = 0; i < conversationList.size(); i++) {
                    Conversation conversation=conversationList.get(i);
                    if (conversation.getTargetId().equals(IMManager.IM_SYSTEM_ID)) {
                        removeConversation = conversation;
                        break;
                    }
                }
                if (removeConversation != null) {
                    conversationList.remove(removeConversation);
                }

                // The spinner is stopped before the empty check so that an empty result still ends
                // the refresh.
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                // An empty result returns without clearing mData, so the rows already shown
                // remain.
                if (conversationList.isEmpty()) {
                    return;
                }
                // A full load replaces the list: getUserInfoList clears it when the rows to refill
                // it arrive, so the adapter never shows an emptied list it was not told about.
                getUserInfoList(true, conversationList);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // Cleared before the view check so a later getList can run even when this result
                // is dropped.
                isLoading = false;
                FragmentActivity activity = getActivity();
                if (activity == null || mSwipeRefreshLayout == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    ToastUtils.showShort(requireContext(), errorCode.getMessage());
                    isLoading = false;
                });
            }
        });
    }

    /**
     * With isInit true the response replaces all rows; with false the merged rows are added to
     * those already shown.
     */
    private void getUserInfoList(boolean isInit, List<Conversation> conversations) {
        List<String> aimUserIds = new ArrayList<>();

        for (Conversation conversation : conversations) {
            aimUserIds.add(conversation.getTargetId());
        }
        double latitude = 0;
        double longitude = 0;
        String locationString = LoginManager.getLocationInfo();
        // Coordinates are used only when the stored string has exactly three comma-separated
        // parts; "12.5,45.2,x" gives latitude 12.5 and longitude 45.2, and any other shape sends 0
        // and 0.
        String[] locationArray = locationString.split(",");
        if (locationArray.length == 3) {
            latitude = Double.parseDouble(locationArray[0]);
            longitude = Double.parseDouble(locationArray[1]);
        }
        GetUserListReq req = new GetUserListReq(aimUserIds, latitude, longitude);

        // The response is parsed as a list of MyConversationEntity, one per user id the server
        // returns.
        OkHttpManager.getInstance().postJson("https://social-api.example/homeboard/request/records/getOnlineInfoByUserIds", req, new TypeToken<List<MyConversationEntity>>() {
        }.getType(), new OkHttpManager.ApiCallback<List<MyConversationEntity>>() {
            @Override
            public void onSuccess(List<MyConversationEntity> data) {
                // The list is changed and the adapter notified together on the UI thread, and
                // only while the view is there.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                // mData is shared with the adapter, so it is changed only on the UI thread,
                // together with the notification.
                activity.runOnUiThread(() -> {
                    if (adapter == null) return;
                    // A full load replaces the rows shown until now.
                    if (isInit) {
                        mData.clear();
                    }
                    //信息融合
                    for (MyConversationEntity userEntity : data) {
                        for (Conversation conversation : conversations) {
                            if (TextUtils.equals(conversation.getTargetId(), userEntity.userId)) {
                                userEntity.conversation = conversation;
                                if (isInit) {
                                    mData.add(userEntity);
                                } else {
                                    // Placement here does not fix the final order, since the sort
                                    // below reorders all rows.
                                    mData.add(0, userEntity);
                                }
                                break;
                            }
                        }
                    }

                    //根据时间重新排序
                    sortConversationBySentTimeDesc(mData);
                    // One full notification covers the clear, the inserts and the reordering.
                    adapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onFailure(ApiError error) {
                // The rows shown stay as they were; the user is told the update failed.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ToastUtils.showShort(activity, error.getMessage());
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying mData lets onResume reload once the view is recreated, since it checks for an
        // empty list.
        mData.clear();
        adapter = null;
        mLayoutManager = null;
        mSwipeRefreshLayout = null;
        recyclerView = null;
        // Unregistering stops events from changing a list that no longer has a view.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Sorts in place by the conversation's sentTime, newest first.
     */
    private void sortConversationBySentTimeDesc(List<MyConversationEntity> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // 定义比较器：按 sentTime 降序排序
        Collections.sort(list, new Comparator<MyConversationEntity>() {
            @Override
            public int compare(MyConversationEntity o1, MyConversationEntity o2) {
                // 处理空值：将 null 或 null Conversation 视为最小值，排在列表末尾
                if (o1 == null || o1.conversation == null) return 1;
                if (o2 == null || o2.conversation == null) return -1;

                long time1 = o1.conversation.getSentTime();
                long time2 = o2.conversation.getSentTime();

                // 降序排序：值大的排在前面
                return Long.compare(time2, time1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first creation initView has already started a load, so isLoading is true and no
        // second load begins here.
        if (mData.isEmpty() && !isLoading) {
            getList();
        }
    }

}
