/*
 * Binds a list of MyConversationEntity rows into RecyclerView rows that show the peer's profile
 * (distance, age and sex badge, avatar, VIP mark, nickname), a preview of the last message, its
 * time, an unread badge and pin and do-not-disturb icons. A click clears the row's unread count,
 * rebinds it and passes the Conversation to the registered listener. Each row's touch listener
 * records the raw ACTION_DOWN coordinates in shared fields, and the long click then reads them in
 * showPopup to place one reused delete popup. Deleting removes the conversation through IMManager,
 * drops it from the list, posts a RefreshUnreadEvent and redraws every row. showPopup casts the
 * context to Activity, so the adapter must be built with an Activity.
 */
package com.sellevik.social.message.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sellevik.social.R;
import com.sellevik.social.entity.MyConversationEntity;
import com.sellevik.social.entity.event.RefreshUnreadEvent;
import com.sellevik.social.manager.IMManager;
import com.sellevik.social.utils.DisplayUtils;
import com.sellevik.social.utils.TextDrawableUtils;
import com.sellevik.social.utils.TimeUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ConversationListAdapter extends RecyclerView.Adapter<ConversationListAdapter.ConversationViewHolder> {

    /**
     * Must be an Activity, because showPopup casts it to read the window size and the decor view.
     */
    private Context mContext;
    /**
     * Holds the caller's list itself rather than a copy, so a delete in showPopup also removes the
     * entry from the list the caller passed in.
     */
    private List<MyConversationEntity> mConversationList = new ArrayList<>();
    private OnConversationClickListener mListener;
    /**
     * The popup's content view and window are created on the first long click and reused for every
     * later one.
     */
    private View mPopContentView;
    private PopupWindow mPopupWindow;

    /**
     * Raw coordinates of the last ACTION_DOWN on a row, taken when it arrives (the event object is
     * recycled afterwards). A long click without a touch, e.g. from a keyboard, uses the last ones.
     */
    private float mRawX, mRawY;

    @SuppressLint("ClickableViewAccessibility")
    public ConversationListAdapter(Context context, List<MyConversationEntity> conversationList) {
        this.mContext = context;
        this.mConversationList = conversationList;
    }


    /**
     * Replaces the list reference and redraws all rows, since no per-item change information is
     * available.
     */
    public void setData(List<MyConversationEntity> conversationList){
        this.mConversationList = conversationList;
        notifyDataSetChanged();
    }

    /**
     * position is the adapter position captured at bind time and is the index removed on delete.
     * targetId is the id passed to IMManager.
     */
    private void showPopup(int position, String targetId) {
        if (mPopContentView == null){
            mPopContentView = View.inflate(mContext, R.layout.dialog_mixin_long_pass, null);
        }
        TextView tvDelete = mPopContentView.findViewById(R.id.item_1);
        tvDelete.setText(mContext.getString(R.string.rc_delete));

        // Measuring with UNSPECIFIED gives the popup's natural size before it is shown; that size
        // is needed to center it horizontally and to lift it above the touch point.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mPopContentView.measure(widthSpec, heightSpec);

        int popWidth = mPopContentView.getMeasuredWidth();
        int popHeight = mPopContentView.getMeasuredHeight();

        // Both casts fail with a ClassCastException if the adapter was built with a non-Activity
        // context.
        int windowsWidth = DisplayUtils.getWindowsWidth((Activity) mContext);
        int windowsHeight = DisplayUtils.getWindowsHeight((Activity) mContext);

        if (mPopupWindow == null){
            mPopupWindow = new PopupWindow(mPopContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        mPopupWindow.setOutsideTouchable(true);
        // A bitmap drawable wrapping a null bitmap still gives the window a non-null background,
        // which PopupWindow relies on to dismiss on outside touches on some platform versions.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap) null));
        // In the lower third of the window the popup sits above the touch point, otherwise below
        // it. For example, a window height of 1800 gives a threshold of 1200. A touch at 1500 with
        // popHeight 200 gives y = 1300, and popY, the vertical offset, is 1290.
        float y = mRawY > 2*windowsHeight/3f ? mRawY - popHeight : mRawY;
        float popY = y - 10;
        // With NO_GRAVITY, x and y are offsets from the decor view's top left. For example, a
        // 1080-wide window and a 300-wide popup give x = 390.
        mPopupWindow.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.NO_GRAVITY, (windowsWidth - popWidth)/2, (int) popY);
        // Each showPopup call replaces the click listener, so a delete always acts on the position
        // and targetId from the latest long click.
        tvDelete.setOnClickListener((View view) -> {
            mPopupWindow.dismiss();
            // The conversation is removed on the IM side first, then from the local list. The
            // event is posted so unread totals elsewhere are refreshed before the rows are
            // redrawn.
            IMManager.getInstance().removeCvs(targetId);
            mConversationList.remove(position);
            EventBus.getDefault().post(new RefreshUnreadEvent());
            notifyDataSetChanged();
            mPopupWindow.dismiss();
        });
    }

    public void setOnConversationClickListener(OnConversationClickListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.conversationlist_item, parent, false);
        return new ConversationViewHolder(view);
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        // A null entry returns before any view or listener is set for this row.
        MyConversationEntity myConversationEntity = mConversationList.get(position);

        if (myConversationEntity == null) return;

        Conversation conversation = myConversationEntity.conversation;

        // Two decimals plus "km", so 3.456 becomes "3.46km". The fixed locale keeps a dot as the
        // decimal separator. A distance of exactly -1 hides the view.
        holder.tvDistance.setText(String.format(Locale.CHINA, "%.2fkm", myConversationEntity.distance));
        holder.tvDistance.setVisibility(myConversationEntity.distance == -1 ? View.GONE : View.VISIBLE);
        holder.tvOnlineTime.setText(TimeUtils.formatRelativeTime(myConversationEntity.onlineTime));
        holder.tvSex.setText(String.valueOf(myConversationEntity.age));
        // Only a sex value of 1 gets the male badge; every other value, including unknown ones,
        // gets the female badge.
        if (myConversationEntity.sex == 1) {
            holder.tvSex.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_sex_male));
            TextDrawableUtils.setDrawableLeft(mContext, holder.tvSex, R.mipmap.ic_male_white, 0);
        } else {
            holder.tvSex.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_sex_female));
            TextDrawableUtils.setDrawableLeft(mContext, holder.tvSex, R.mipmap.ic_female_white, 0);
        }

        Glide.with(mContext).load(myConversationEntity.headImg).into(holder.ivPortrait);
        // INVISIBLE rather than GONE keeps the crown's space in the layout, so the rows stay
        // aligned.
        holder.ivKing.setVisibility(myConversationEntity.isVip == 1 ? View.VISIBLE : View.INVISIBLE);
        holder.tvTitle.setText(myConversationEntity.nickName);

        Message lastMsg = conversation.getMessage();

        // Only these five content types have a preview. Any other type, like no message, shows
        // none, so a recycled row keeps no earlier conversation's text.
        if (lastMsg != null) {
            if (lastMsg.getContent() instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) lastMsg.getContent();
                holder.tvContent.setText(textMessage.getContent());
            } else if (lastMsg.getContent() instanceof ImageMessage) {
                holder.tvContent.setText("[图片]");
            } else if (lastMsg.getContent() instanceof VoiceMessage) {
                holder.tvContent.setText("[语音]");
            } else if (lastMsg.getContent() instanceof FileMessage) {
                holder.tvContent.setText("[文件]");
            } else if (lastMsg.getContent() instanceof SightMessage) {
                holder.tvContent.setText("[视频]");
            } else {
                holder.tvContent.setText("");
            }
        } else {
            holder.tvContent.setText("");
        }

        // The row date comes from the conversation's sent time, not from the last message object.
        String date = TimeUtils.formatConversationTime(conversation.getSentTime());
        holder.tvDate.setText(date);

        //设置未读消息
        int unreadCount = conversation.getUnreadMessageCount();
        if (unreadCount > 0) {
            holder.flUnread.setVisibility(View.VISIBLE);

            // Counts above 99 are capped in the badge: 150 shows "99+" and 42 shows "42".
            holder.tvUnreadCount.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
        } else {
            holder.flUnread.setVisibility(View.GONE);
        }

        // The online-status and read-receipt icons are hidden on every bind regardless of the
        // data.
        holder.ivOnlineStatus.setVisibility(View.GONE);
        holder.ivPinTop.setVisibility(conversation.isTop() ? View.VISIBLE : View.GONE);
        holder.ivNoDisturb.setVisibility(conversation.getNotificationStatus() == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB ? View.VISIBLE : View.GONE);
        holder.ivReadReceipt.setVisibility(View.GONE);

        // The click does nothing without a listener. Otherwise it zeroes the local unread count
        // and rebinds the row so the badge disappears before the listener opens the conversation.
        // The rebind uses the position captured when the row was bound.
        holder.itemView.setOnClickListener(view -> {
            if (mListener != null) {
                myConversationEntity.conversation.setUnreadMessageCount(0);
                notifyItemChanged(position);
                mListener.onConversationClick(conversation);
            }
        });

        // Returning false lets the same touch go on to the click and long-click handling; the
        // listener only records where it started.
        holder.itemView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN){
                mRawX = event.getRawX();
                mRawY = event.getRawY();
            }
            return false;
        });

        // Returning true consumes the long click, so no ordinary click fires when the finger
        // lifts.
        holder.itemView.setOnLongClickListener(v -> {

            showPopup(position, conversation.getTargetId());
            return true;
        });

    }


    @Override
    public int getItemCount() {
        return mConversationList.size();
    }


    /**
     * Looks up every child view once per inflated row so that binds don't repeat findViewById.
     */
    public static class ConversationViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivPortrait;
        ImageView ivKing;
        ImageView ivOnlineStatus;
        TextView tvTitle;
        TextView tvContent;
        TextView tvDate;
        View flUnread;
        TextView tvUnreadCount;
        ImageView ivPinTop;
        ImageView ivNoDisturb;
        ImageView ivReadReceipt;
        TextView tvSex;
        TextView tvDistance;
        TextView tvOnlineTime;
        public ConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPortrait = itemView.findViewById(R.id.rc_conversation_portrait);
            ivKing = itemView.findViewById(R.id.iv_king);
            ivOnlineStatus = itemView.findViewById(R.id.rc_conversation_online_status);
            tvTitle = itemView.findViewById(R.id.rc_conversation_title);
            tvContent = itemView.findViewById(R.id.rc_conversation_content);
            tvDate = itemView.findViewById(R.id.rc_conversation_date);
            flUnread = itemView.findViewById(R.id.rc_conversation_unread);
            tvUnreadCount = itemView.findViewById(R.id.rc_conversation_unread_count);
            ivPinTop = itemView.findViewById(R.id.rc_conversation_pin_top);
            ivNoDisturb = itemView.findViewById(R.id.rc_conversation_no_disturb);
            ivReadReceipt = itemView.findViewById(R.id.rc_conversation_read_receipt);
            tvSex = itemView.findViewById(R.id.tv_sex);
            tvDistance = itemView.findViewById(R.id.tv_distance);
            tvOnlineTime = itemView.findViewById(R.id.tv_online_time);
        }
    }

    /**
     * Called with the clicked row's Conversation after its local unread count has been reset.
     */
    public interface OnConversationClickListener {
        void onConversationClick(Conversation conversation);
    }

}
