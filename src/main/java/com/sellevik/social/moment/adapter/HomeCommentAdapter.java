/*
 * Renders comments as single coloured lines of the form name, optional reply word and target,
 * colon, content, and supports replying and deleting. A tap hands the comment to an
 * OnItemClickListener if one is set, and otherwise opens CommentDialog and posts a reply. A long
 * press shows a reused delete popup whose vertical place comes from the last touch-down recorded
 * by the row's touch listener. Both network paths change mData on the UI thread and rebind all
 * rows. After a successful reply with isMoment false, a DoCommentEvent carrying the parent
 * position goes to the default EventBus.
 */
package com.sellevik.social.moment.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

import com.sellevik.social.R;
import com.sellevik.social.entity.MomentComment;
import com.sellevik.social.entity.event.DoCommentEvent;
import com.sellevik.social.entity.req.DeleteCommentReq;
import com.sellevik.social.entity.req.MomentCommentReq;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.DisplayUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.view.CommentDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HomeCommentAdapter extends RecyclerView.Adapter<HomeCommentAdapter.ViewHolder> {

    private Context context;
    private View mPopContentView;
    private PopupWindow mPopupWindow;
    /**
     * Raw coordinates of the last ACTION_DOWN seen on any row; the long-press popup is placed there.
     */
    private float mRawX;
    private float mRawY;
    /**
     * Index of the parent item. showCommentDialog sends it in DoCommentEvent, while onBindViewHolder
     * uses its own position parameter.
     */
    int position;
    private boolean isMoment;
    private List<MomentComment> mData;
    private OnItemClickListener mClickListener;

    /**
     * Span colours are resolved once in the constructor so binds do not look them up for each row.
     */
    int blueColor;
    int grayColor;
    int blackColor;

    public HomeCommentAdapter(Context context, boolean isMoment, List<MomentComment> data, int position) {
        this.context = context;
        this.isMoment = isMoment;
        this.mData = data;
        this.position = position;
        this.blueColor = ContextCompat.getColor(context, R.color.color_1154C0);
        this.grayColor = ContextCompat.getColor(context, R.color.color_95989F);
        this.blackColor = ContextCompat.getColor(context, R.color.black);
    }

    /**
     * Replaces the list reference, so later replies and deletions act on the new list.
     */
    public void setData(List<MomentComment> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    /**
     * The content view and the window are built once and reused. The delete handler is set again
     * on each call so it uses the current ids.
     */
    private void showPopup(int position, long publishId, long id) {

        if (null == mPopContentView) {
            mPopContentView = View.inflate(context, R.layout.dialog_mixin_long_pass, null);
        }
        TextView deleteView = mPopContentView.findViewById(R.id.item_1);
        deleteView.setText(context.getString(R.string.rc_delete));

        // UNSPECIFIED specs let the content take its natural size, which is needed before showing
        // to centre the popup and to shift it up by its height.
        int measureWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measureHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mPopContentView.measure(measureWidth, measureHeight);
        int width = mPopContentView.getMeasuredWidth();
        int height = mPopContentView.getMeasuredHeight();

        int windowWidth = DisplayUtils.getWindowsWidth((Activity) context);
        int windowHeight = DisplayUtils.getWindowsHeight((Activity) context);

        if (mPopupWindow == null) {
            // Focusable, so the window takes touches while shown.
            mPopupWindow = new PopupWindow(mPopContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        mPopupWindow.setOutsideTouchable(true);
        // A background drawable, here without a bitmap, is set alongside outside-touchable so a
        // touch outside the popup can dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

        // in the lower third of the screen the popup opens above the touch point
        float popY = mRawY;
        // Example: a window height of 1800 gives a threshold of 1200; a touch at y 1500 with a
        // 200-high popup gives 1300, then 1290 after the 10px lift, while a touch at y 600 gives
        // 590.
        if (mRawY > windowHeight * 2 / 3f) {
            popY = mRawY - height;
        }
        popY = popY - 10;

        // x centres the popup on the window: a 1080-wide window and a 300-wide popup give x 390.
        mPopupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.NO_GRAVITY, (windowWidth - width) / 2, (int) popY);
        // Set again on each show so the captured id and publishId belong to the row just
        // long-pressed.
        deleteView.setOnClickListener(v -> {
            mPopupWindow.dismiss();
            // Sends both the comment id and its moment id; the popup is closed before the request
            // so it does not stay open while waiting.
            OkHttpManager.getInstance().postJson("https://api.social.example/homeboard/myCircle/comments/deleteComment", new DeleteCommentReq(id, publishId), String.class, new OkHttpManager.ApiCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    ((Activity) context).runOnUiThread(() -> {
                        // Removes the comment by its id, as rows may have moved since the long
                        // press, then rebinds every row.
                        for (int i = 0; i < mData.size(); i++) {
                            // Matching by id removes at most one entry; if the comment is no
                            // longer present, nothing is removed but rows are still rebound.
                            if (mData.get(i).id == id) {
                                mData.remove(i);
                                break;
                            }
                        }
                        notifyDataSetChanged();
                    });
                }

                @Override
                public void onFailure(ApiError error) {
                    ToastUtils.showShort(context, error.getMessage());
                }
            });
            mPopupWindow.dismiss();
        });

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_omment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MomentComment model = mData.get(position);
        // Replaced in the model itself so the builder never appends the text "null" and the span
        // lengths below match the built string.
        if (model.userNickName == null) {
            model.userNickName = "";
        }
        StringBuilder sb = new StringBuilder();
        String replyStr = context.getString(R.string.reply);
        if (TextUtils.isEmpty(model.replyToName)) {
            sb.append(model.userNickName);
            sb.append("：");
            sb.append(model.content);
        } else {
            sb.append(model.userNickName);
            sb.append(replyStr);
            sb.append(model.replyToName);
            sb.append("：");
            sb.append(model.content);
        }
        // names in blue, the reply word in grey, the content in black
        SpannableString span = new SpannableString(sb.toString());
        if (TextUtils.isEmpty(model.replyToName)) {
            int nameLength = model.userNickName.length();
            span.setSpan(new ForegroundColorSpan(blueColor), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Black starts right after the name, so the colon takes the content's colour.
            span.setSpan(new ForegroundColorSpan(blackColor), nameLength, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Example: a 3-character name, 2-character reply word and 4-character target give blue
            // 0 to 3, grey 3 to 5, blue 5 to 9 and black from 9 through the colon and content.
            int nameLength = model.userNickName.length();
            int replyEnd = nameLength + replyStr.length();
            // replyToName is non-empty in this branch, so lastIndex lies past replyEnd.
            int lastIndex = replyEnd + model.replyToName.length();
            span.setSpan(new ForegroundColorSpan(blueColor), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(grayColor), nameLength, replyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(blueColor), replyEnd, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(blackColor), lastIndex, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.tvName.setText(span);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A registered listener fully replaces the built-in reply dialog.
                if (mClickListener == null) {
                    showCommentDialog(model.id, model.publishUserId, model.publishId, model.userId, model.userNickName);
                } else {
                    mClickListener.onItemClick(model);
                }
            }
        });

        // remember the down point so the long-press popup can be placed at the touch point
        holder.itemView.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                mRawX = event.getRawX();
                mRawY = event.getRawY();
            }
            // Returning false leaves the event unconsumed, so click and long-click detection still
            // run.
            return false;
        });

        holder.itemView.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so releasing the finger does not also fire
            // the click listener.
            showPopup(position, model.publishId, model.id);
            return true;
        });
    }

    private void showCommentDialog(long commentId, String publishUserId, long publishId, String userId, String nickName) {
        CommentDialog dialog = new CommentDialog(context, nickName);
        dialog.setOnSendCommentListener(new CommentDialog.OnSendCommentListener() {
            @Override
            public void sendComment(String content) {
                String sendUserId = LoginManager.getUserInfo().userId;
                MomentCommentReq model = new MomentCommentReq(sendUserId, content, commentId, publishId, publishUserId, userId);
                OkHttpManager.getInstance().postJson("https://api.social.example/homeboard/myCircle/comments/doComment", model, MomentComment.class, new OkHttpManager.ApiCallback<MomentComment>() {
                    @Override
                    public void onSuccess(MomentComment data) {
                        ((Activity) context).runOnUiThread(() -> {
                            MyUserInfo userInfo = LoginManager.getUserInfo();
                            data.userNickName = userInfo.nickName;
                            data.userHeadImg = userInfo.headImg;
                            // The tapped author becomes the reply target, so the new line renders
                            // in the reply form.
                            data.replyToName = nickName;
                            mData.add(data);
                            notifyDataSetChanged();
                        });
                        // Posted without waiting for the UI update above, and it carries the
                        // parent index given at construction, not a row index.
                        if (!isMoment) {
                            EventBus.getDefault().post(new DoCommentEvent(position));
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        ToastUtils.showShort(context, error.getMessage());
                    }
                });
            }
        });
        dialog.show();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvTime;
        TextView tvContent;
        ImageView ivHeader;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_comment_name);
            tvTime = itemView.findViewById(R.id.tv_comment_time);
            tvContent = itemView.findViewById(R.id.tv_comment_content);
            ivHeader = itemView.findViewById(R.id.iv_comment_avatar);
        }
    }

    /**
     * Lets a host take over taps on a comment; while one is set, the adapter opens no dialog of
     * its own.
     */
    public interface OnItemClickListener {
        void onItemClick(MomentComment comment);
    }
}
