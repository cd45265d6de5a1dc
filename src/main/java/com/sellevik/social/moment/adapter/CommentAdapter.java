/*
 * Lists comments with avatar, name, time and text, and lets the user reply by tapping a row. A
 * reply is typed in CommentDialog and posted to the comment endpoint. The comment the server
 * returns is filled in with the current user's name and avatar and with the tapped author as reply
 * target, then appended to mData. The adapter keeps the list it was given by reference, so
 * appended replies are visible to whoever passed it in.
 */
package com.sellevik.social.moment.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.sellevik.social.R;
import com.sellevik.social.entity.MomentComment;
import com.sellevik.social.entity.req.MomentCommentReq;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.DisplayUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.view.CommentDialog;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private Context context;

    private boolean isMoment;

    private List<MomentComment> mData;

    public CommentAdapter(Context context, boolean isMoment, List<MomentComment> data) {
        this.context = context;
        this.isMoment = isMoment;
        this.mData = data;
    }

    /**
     * Replaces the list reference rather than copying it, so later replies are appended to the new
     * list; every row is rebound.
     */
    public void setData(List<MomentComment> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MomentComment model = mData.get(position);
        // The avatar gets 4dp rounded corners, and the default header image shows both while
        // loading and when loading fails.
        RequestOptions options = new RequestOptions().transform(new RoundedCorners(DisplayUtils.dip2px(context, 4.0F))).placeholder(R.mipmap.ic_header_default).error(R.mipmap.ic_header_default);
        Glide.with(context).load(model.userHeadImg).apply(options).into(holder.ivHeader);
        holder.tvName.setText(model.userNickName);
        if (TextUtils.isEmpty(model.replyToName)) {
            holder.tvName.setText(model.userNickName);
        } else {
            // "name reply target", with the reply word greyed out
            String name = model.userNickName + context.getString(R.string.reply) + model.replyToName;
            SpannableString span = new SpannableString(name);
            // The grey span covers only the reply word: a 5-character name and a 2-character reply
            // word give the range 5 to 7, leaving both names in the default colour.
            int startIndex = model.userNickName.length();
            int lastIndex = startIndex + context.getString(R.string.reply).length();
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_95989F)), startIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvName.setText(span);
        }
        holder.tvTime.setText(model.createTime);
        holder.tvContent.setText(model.content);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the tapped comment's ids so the reply is tied to that comment, its moment
                // and the moment's publisher, with the tapped author named as reply target.
                showCommentDialog(model.id, model.publishUserId, model.publishId, model.userId, model.userNickName);
            }
        });
    }

    private void showCommentDialog(long commentId, String publishUserId, long publishId, String userId, String nickName) {
        CommentDialog dialog = new CommentDialog(context, nickName);
        dialog.setOnSendCommentListener(new CommentDialog.OnSendCommentListener() {
            @Override
            public void sendComment(String content) {
                // Read at send time, so the login current when Send is pressed is used.
                String sendUserId = LoginManager.getUserInfo().userId;
                MomentCommentReq model = new MomentCommentReq(sendUserId, content, commentId, publishId, publishUserId, userId);
                OkHttpManager.getInstance().postJson("https://api.social.example/homeboard/myCircle/comments/doComment", model, MomentComment.class, new OkHttpManager.ApiCallback<MomentComment>() {
                    @Override
                    public void onSuccess(MomentComment data) {
                        ((Activity) context).runOnUiThread(() -> {
                            MyUserInfo userInfo = LoginManager.getUserInfo();
                            // The server result is completed locally with the sender's profile so
                            // the new row shows name and avatar without another request.
                            data.userNickName = userInfo.nickName;
                            data.userHeadImg = userInfo.headImg;
                            data.replyToName = nickName;
                            // The reply goes to the end of the list whichever comment was tapped.
                            mData.add(data);
                            notifyDataSetChanged();
                        });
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
}
