/*
 * Extends the chat kit's conversation screen with this app's bars, a settings icon, a gift button
 * and portrait handling. In onCreate it styles the status and navigation bars. It then makes the
 * inherited title bar's right icon open ChatSettingActivity and routes the gift icon through
 * onClick to GiftActivity. It also installs a conversation click listener and, half a second
 * later, posts RefreshUnreadEvent on EventBus. mTitleBar and mTargetId come from the superclass
 * and are only touched after super.onCreate has run.
 */
package com.sellevik.social.message;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.event.RefreshUnreadEvent;

import io.rong.imkit.RongIM;
import io.rong.imkit.config.ConversationClickListener;
import io.rong.imkit.conversation.RongConversationActivity;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * <p>
 * 聊天
 */
public class ChatActivity extends RongConversationActivity implements View.OnClickListener {

    private final String TAG = ChatActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .statusBarColor(R.color.act_bg_grey)
                .navigationBarColor(R.color.act_bg_grey)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .init();
        // The inherited title bar's right slot is made visible and given the "more" icon before
        // its click listener is attached.
        mTitleBar.setRightVisible(true);
        mTitleBar.setRightIcon(R.mipmap.ic_more);
        mTitleBar.setOnRightIconClickListener(new io.rong.imkit.widget.TitleBar.OnRightIconClickListener() {
            @Override
            public void onRightIconClick(View v) {
                // 打开会话设置
                ChatSettingActivity.start(ChatActivity.this, mTargetId);
            }
        });
        // The gift icon uses this activity as its listener, so the tap is handled in onClick
        // below.
        findViewById(R.id.iv_gift).setOnClickListener(this);
        // The listener is set through the static RongIM entry point, so it is not held by this
        // activity instance. Every callback returns false, and only the portrait tap adds its own
        // action.
        RongIM.setConversationClickListener(new ConversationClickListener() {
            @Override
            public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user, String targetId) {
                // The screen whose portrait was tapped starts the profile, not the chat that set
                // this global listener, which may be gone by then.
                UserDetailActivity.start((Activity) context, user.getUserId()); // 查看头像
                return false;
            }

            @Override
            public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user, String targetId) {
                return false;
            }

            @Override
            public boolean onMessageClick(Context context, View view, Message message) {
                return false;
            }

            @Override
            public boolean onMessageLongClick(Context context, View view, Message message) {
                return false;
            }

            @Override
            public boolean onMessageLinkClick(Context context, String s, Message message) {
                return false;
            }

            @Override
            public boolean onReadReceiptStateClick(Context context, Message message) {
                return false;
            }
        }); // 会话点击监听

        // A Handler built with no Looper binds to the calling thread, here the main thread. The
        // event is posted 500 ms after creation so that RefreshUnreadEvent subscribers refresh
        // their unread counts.
        new Handler().postDelayed(() -> {
            EventBus.getDefault().post(new RefreshUnreadEvent());
        }, 500);
    }


    @Override
    protected void onResume() {
        // Adds nothing beyond the superclass behaviour.
        super.onResume();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the gift icon is registered with this listener. Any other id falls through with no
        // action, and the gift screen opens for the same target as the chat.
        if (id == R.id.iv_gift) {
            GiftActivity.start(this, mTargetId);
        }
    }
}
