/*
 * Settings screen for one private conversation, whose target id arrives in the TARGET_ID extra
 * that start puts on the intent. initView reads that id and wires the buttons and the
 * do-not-disturb switch. initData then loads the target's profile over HTTP and reads the
 * conversation's push level from the chat SDK. Every later call uses targetId, so initView has to
 * have run before initData or any click. The switch and isOpenDisturb together mirror the
 * notification level: on means BLOCKED. setDisturb writes that level, and its error path puts the
 * switch back to the level that stayed.
 */
package com.sellevik.social.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.GetUserInfoReq;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.IMManager;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.view.CustomSwitchView;
import com.sellevik.social.view.OperationDialog;

import io.rong.imlib.ChannelClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreEnum.PushNotificationLevel;
import io.rong.imlib.model.Conversation;

/**
 * <p>
 * 会话设置
 */
public class ChatSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The extra key written by start and read back in initView.
     */
    public static final String TARGET_ID = "id";
    private final String TAG = ChatSettingActivity.class.getName();
    private String targetId;
    private CustomSwitchView customSwitch;
    /**
     * True when the conversation's notifications are blocked. It is kept equal to what
     * customSwitch shows.
     */
    private boolean isOpenDisturb;

    /**
     * The only shown way to open this screen, so the target id always travels as the TARGET_ID
     * string extra.
     */
    public static void start(Activity activity, String targetId) {
        Intent intent = new Intent(activity, ChatSettingActivity.class);
        intent.putExtra(TARGET_ID, targetId);
        ActionUtils.startActivity(activity, intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .statusBarColor(R.color.act_bg_grey)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chat_setting;
    }


    @Override
    protected void initView() {
        // If the extra is absent, targetId is null, and the profile request, the push level calls,
        // delete, profile and report all receive null.
        targetId = getIntent().getStringExtra(TARGET_ID);
        TextView tvTitleText = findViewById(R.id.tv_title_text);
        tvTitleText.setText(R.string.chat_setting);
        findViewById(R.id.iv_go_back).setOnClickListener(this);
        findViewById(R.id.tv_clear).setOnClickListener(this);
        findViewById(R.id.tv_reprot).setOnClickListener(this);
        findViewById(R.id.layout_info).setOnClickListener(this);

        customSwitch = findViewById(R.id.switch_view);
        // The switch starts off and only turns on when getDisturb later reports BLOCKED.
        customSwitch.setOpen(false);
        // The lambda parameter shadows the field of the same name, which is why the field is
        // written through this.
        customSwitch.setOnSwitchChangeListener(isOpenDisturb -> {
            this.isOpenDisturb = isOpenDisturb;
            customSwitch.setOpen(this.isOpenDisturb);
            // Switch on maps to BLOCKED, off maps to ALL_MESSAGE. A failed call turns the switch
            // back, so it shows the level that stayed.
            setDisturb(this.isOpenDisturb ? PushNotificationLevel.PUSH_NOTIFICATION_LEVEL_BLOCKED
                    : PushNotificationLevel.PUSH_NOTIFICATION_LEVEL_ALL_MESSAGE);
        });
    }

    /**
     * Only reached on the UI thread, through runOnUiThread in getUserInfo, because it touches
     * views.
     */
    private void setUserInfo(MyUserInfo myUserInfo) {
        TextView tvNickname = findViewById(R.id.tv_nickname);
        ImageView ivAvatar = findViewById(R.id.iv_avatar);
        tvNickname.setText(myUserInfo.nickName);
        Glide.with(this).load(myUserInfo.headImg).circleCrop().into(ivAvatar);
    }

    @Override
    protected void initData() {
        // Both calls are asynchronous and independent, so either the profile or the switch state
        // may arrive first.
        getUserInfo();
        getDisturb();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_go_back) {
            ActionUtils.finish(this);
        } else if (id == R.id.layout_info) {
            UserDetailActivity.start(this, targetId);
        } else if (id == R.id.tv_clear) {
            clearMessage();
        } else if (id == R.id.tv_reprot) {
            ReportActivity.start(this, targetId);
        }
    }

    /**
     * The dialog is shown before its buttons are added. The red button deletes this conversation's
     * messages through IMManager for targetId. The cancel button has no click listener.
     */
    private void clearMessage() {
        OperationDialog dialog = new OperationDialog(this, getString(R.string.clear_message_record_title));
        dialog.show();
        dialog.addOperationButton(getString(R.string.clear_message_record), ContextCompat.getColor(this, R.color.color_EB4D3D), false, v -> {
            IMManager.getInstance().deleteMessageById(this, targetId);
        });
        dialog.addOperationButton(getString(R.string.cancel), ContextCompat.getColor(this, R.color.color_121212), true, null);
    }


    private void getUserInfo() {
        // The request body is a GetUserInfoReq built from targetId, and the reply is parsed into
        // MyUserInfo. Success hops to the UI thread before setUserInfo touches views. Failure
        // shows the error message as a toast.
        OkHttpManager.getInstance().postJson("https://api.example/homeboard/user/manager/getUserInfoByUserId", new GetUserInfoReq(targetId), MyUserInfo.class, new OkHttpManager.ApiCallback<MyUserInfo>() {
            @Override
            public void onSuccess(MyUserInfo myUserInfo) {
                runOnUiThread(() -> {
                    setUserInfo(myUserInfo);
                });
            }

            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(ChatSettingActivity.this, error.getMessage());
            }
        });
    }

    private void setDisturb(PushNotificationLevel level) {
        // The level is written for the PRIVATE conversation with targetId. Success only logs,
        // because the switch was already moved before the call.
        ChannelClient.getInstance().setConversationNotificationLevel(Conversation.ConversationType.PRIVATE, targetId, level, new IRongCoreCallback.OperationCallback() {
            @Override
            public void onSuccess() {
                LogUtils.d(TAG, "setDisturb onSuccess");
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                LogUtils.d(TAG, "setDisturb onError code == " + coreErrorCode);
                runOnUiThread(() -> {
                    // Reverts to the opposite of the requested level. For example, a failed
                    // request for BLOCKED sets isOpenDisturb to false and the switch off. A failed
                    // request for ALL_MESSAGE sets it true and the switch back on.
                    isOpenDisturb = level != PushNotificationLevel.PUSH_NOTIFICATION_LEVEL_BLOCKED;
                    customSwitch.setOpen(isOpenDisturb);
                });
            }
        });
    }

    private void getDisturb() {
        // Only a BLOCKED reply changes anything: it sets the field and turns the switch on via the
        // UI thread. Any other level, or an error, leaves the default off state from initView.
        ChannelClient.getInstance().getConversationChannelNotificationLevel(Conversation.ConversationType.PRIVATE, targetId, "", new IRongCoreCallback.ResultCallback<PushNotificationLevel>() {
            @Override
            public void onSuccess(PushNotificationLevel pushNotificationLevel) {
                if (pushNotificationLevel == PushNotificationLevel.PUSH_NOTIFICATION_LEVEL_BLOCKED) {
                    isOpenDisturb = true;
                    runOnUiThread(() -> {
                        customSwitch.setOpen(isOpenDisturb);
                    });
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {

            }
        });
    }
}
