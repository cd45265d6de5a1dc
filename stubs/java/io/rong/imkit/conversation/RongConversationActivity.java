// Stands in for the IM kit's conversation screen (no registry serves it): a title bar, the conversation's
// messages drawn by the registered message providers, and a text input that sends through IMCenter.
package io.rong.imkit.conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.rong.imkit.IMCenter;
import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversation.messgelist.provider.IMessageProvider;
import io.rong.imkit.userinfo.RongUserInfoManager;
import io.rong.imkit.widget.TitleBar;
import io.rong.imlib.IMServer;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

public class RongConversationActivity extends AppCompatActivity {

    protected TitleBar mTitleBar;
    protected String mTargetId;
    protected Conversation.ConversationType mConversationType;

    private final List<Message> messages = new ArrayList<>();
    private final List<IMessageProvider> providers = RongConfigCenter.conversationConfig().getMessageProviders();
    private final Runnable observer = () -> runOnUiThread(this::refresh);
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rc_conversation_activity);
        mTargetId = getIntent().getStringExtra("targetId");
        mConversationType = Conversation.ConversationType.valueOf(getIntent().getStringExtra("ConversationType").toUpperCase(Locale.US));
        mTitleBar = findViewById(R.id.rc_title_bar);
        findViewById(R.id.rc_title_left).setOnClickListener(v -> finish());
        RecyclerView rvMessages = findViewById(R.id.rc_message_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        rvMessages.setLayoutManager(layoutManager);
        adapter = new MessageAdapter();
        rvMessages.setAdapter(adapter);
        EditText etInput = findViewById(R.id.rc_edit_text);
        findViewById(R.id.rc_send).setOnClickListener(v -> send(etInput));
    }

    @Override
    protected void onResume() {
        super.onResume();
        IMServer.addObserver(observer);
        refresh();
    }

    @Override
    protected void onPause() {
        IMServer.removeObserver(observer);
        super.onPause();
    }

    /** Reloads the messages; what is on screen counts as read. */
    private void refresh() {
        IMServer.clearUnread(mTargetId);
        UserInfo target = RongUserInfoManager.getInstance().getUserInfo(mTargetId);
        mTitleBar.setTitle(target == null ? mTargetId : target.getName());
        messages.clear();
        messages.addAll(IMServer.messages(mTargetId));
        adapter.notifyDataSetChanged();
    }

    private void send(EditText etInput) {
        String text = etInput.getText().toString().trim();
        if (text.isEmpty()) return;
        Message message = Message.obtain(mTargetId, mConversationType, TextMessage.obtain(text));
        IMCenter.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {
            }

            @Override
            public void onSuccess(Message message) {
                etInput.setText("");
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                Toast.makeText(RongConversationActivity.this, errorCode.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /** The index of the first provider that draws the message, -1 for none. */
        @Override
        public int getItemViewType(int position) {
            for (int i = 0; i < providers.size(); i++) {
                if (providers.get(i).isItemViewType(messages.get(position).getContent())) return i;
            }
            // Content that no provider claims gets type -1 and an empty bubble in this stub,
            // whereas the kit falls back to its provider for unknown messages.
            return -1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_item_message, parent, false);
            ViewGroup content = row.findViewById(R.id.rc_content);
            if (viewType >= 0) content.addView(providers.get(viewType).createView(content));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Message message = messages.get(position);
            // Own messages are drawn from the right.
            boolean mine = message.getSenderUserId().equals(IMServer.user());
            holder.itemView.setLayoutDirection(mine ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            ViewGroup content = holder.itemView.findViewById(R.id.rc_content);
            if (content.getChildCount() > 0) {
                providers.get(holder.getItemViewType()).bindView(content.getChildAt(0), message);
            }
            UserInfo sender = RongUserInfoManager.getInstance().getUserInfo(message.getSenderUserId());
            UserInfo user = sender != null ? sender : new UserInfo(message.getSenderUserId(), message.getSenderUserId(), null);
            ImageView ivPortrait = holder.itemView.findViewById(R.id.rc_portrait);
            RongConfigCenter.featureConfig().getKitImageEngine().loadConversationPortrait(RongConversationActivity.this,
                    user.getPortraitUri() == null ? null : user.getPortraitUri().toString(), ivPortrait, message);
            ivPortrait.setOnClickListener(v -> {
                if (RongIM.getConversationClickListener() != null) {
                    RongIM.getConversationClickListener().onUserPortraitClick(RongConversationActivity.this, mConversationType, user, mTargetId);
                }
            });
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
