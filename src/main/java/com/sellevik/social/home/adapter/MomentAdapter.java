/*
 * Binds each Moment in a list to an item_moment row showing avatar, VIP badge, name, relative
 * time, text, a distance and city line, like count, a media area and an inline comment list. The
 * media area is decoded from the moment's JSON field into MomentMedia entries, and the first
 * entry's type picks a single sized image, a nine-cell grid or a video cover. Tapping like or
 * comment posts a request through OkHttpManager. On success the callback changes the shared Moment
 * object on the UI thread and calls notifyItemChanged, so the row binds again from the updated
 * data. The Context must be an Activity, because click handlers and callbacks cast it.
 */
package com.sellevik.social.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.assionhonty.lib.assninegridview.AssNineGridView;
import com.assionhonty.lib.assninegridview.ImageInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.sellevik.social.R;
import com.sellevik.social.entity.Moment;
import com.sellevik.social.entity.MomentComment;
import com.sellevik.social.entity.MomentMedia;
import com.sellevik.social.entity.req.MomentCommentReq;
import com.sellevik.social.entity.req.PublicDoLikeReq;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.home.ImagePreviewActivity;
import com.sellevik.social.home.VideoPreviewActivity;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.message.UserDetailActivity;
import com.sellevik.social.moment.adapter.HomeCommentAdapter;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.DisplayUtils;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.TextDrawableUtils;
import com.sellevik.social.utils.TimeUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.view.CommentDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MomentAdapter extends RecyclerView.Adapter<MomentAdapter.MomentViewHolder> {



    private Context mContext;
    /**
     * Held by reference as passed in, so changes the caller makes to this list show only after a
     * notify call.
     */
    private List<Moment> mMoments;

    public MomentAdapter(Context context, List<Moment> moments) {
        mContext = context;
        mMoments = moments;
    }

    @Override
    public MomentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so layout params from the XML apply.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_moment, parent, false);
        return new MomentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MomentViewHolder holder, int position) {



        // The lambdas below capture this Moment instance and the position value from this bind,
        // not a later one.
        Moment moment = mMoments.get(position);


        Glide.with(mContext).load(moment.headImag)
                .circleCrop()
                .into(holder.ivAvatar);
        // The cast throws ClassCastException if the adapter was built with a non-Activity Context.
        holder.ivAvatar.setOnClickListener(v -> UserDetailActivity.start((Activity) mContext,moment.userId));
        // Only isVip == 1 shows the badge; INVISIBLE rather than GONE keeps its space, so the name
        // does not shift between VIP and non-VIP rows.
        holder.ivKing.setVisibility(moment.isVip==1?View.VISIBLE:View.INVISIBLE);

        holder.itemView.setOnClickListener(v -> {
            UserDetailActivity.start((Activity) mContext,moment.userId);
        });
        holder.tvUsername.setText(moment.nickName);
        holder.tvTime.setText(TimeUtils.formatRelativeTime(moment.createTime));
        holder.tvContent.setText(moment.description);
        // A distance of -1 means unknown. For example, distance 1.234 with a city gives "1.23km・"
        // plus the city, distance 1.234 with no city gives "1.23km", and -1 with no city gives an
        // empty string.
        StringBuilder distanceString = new StringBuilder();
        if (moment.distance != -1) {
            distanceString.append(String.format(Locale.CHINA, "%.2fkm", moment.distance));//保留两位小数
            if (!TextUtils.isEmpty(moment.locationCity)){
                distanceString.append("・");
                distanceString.append(moment.locationCity);
            }
        }else if (!TextUtils.isEmpty(moment.locationCity)){
            distanceString.append(moment.locationCity);
        }
        // Both branches set visibility because a recycled holder keeps whatever state the previous
        // moment left.
        if (TextUtils.isEmpty(distanceString)){
            holder.tvDistance.setVisibility(View.GONE);
        }else {
            holder.tvDistance.setVisibility(View.VISIBLE);
            holder.tvDistance.setText(distanceString);
        }

        holder.tvLike.setText(String.valueOf(moment.likeNum));
        if (moment.isLike()){
            TextDrawableUtils.setDrawableLeft(mContext, holder.tvLike, R.mipmap.ic_liked_s, 0);
        }else {
            TextDrawableUtils.setDrawableLeft(mContext, holder.tvLike, R.mipmap.ic_like_s, 0);
        }
        // moment.isLike() is read when the tap happens, so the endpoint (undo like or like)
        // follows the state at click time, not at bind time.
        holder.tvLike.setOnClickListener(v -> {
            if (moment.isLike()) {
                doLike(moment,"https://api.moments.example/homeboard/myCircle/likes/revertLike", position, moment.id,moment.userId);
            }else {
                doLike(moment,"https://api.moments.example/homeboard/myCircle/likes/doLike", position, moment.id,moment.userId);
            }
        });


        //获取动态的多媒体内容列表
         List<MomentMedia> momentMediaList = GsonUtils.fromJsonToList(moment.jsonUrl, MomentMedia.class);
         // With no media, all three media views are hidden so a recycled row cannot show the
         // previous moment's pictures.
         if (momentMediaList.isEmpty()){
             holder.angvMedia.setVisibility(View.GONE);
             holder.rlVideoCover.setVisibility(View.GONE);
             holder.ivImage.setVisibility(View.GONE);
         }else {
             MomentMedia momentMedia = momentMediaList.get(0);
             // Only the first entry's type decides the layout for the whole list; "1" is handled
             // as images, and any other value takes the video branch.
             if (momentMedia.type.equals("1")){
                 holder.rlVideoCover.setVisibility(View.GONE);
                 if (momentMediaList.size()==1){
                     // A lone image with a null or empty url hides the whole media area instead of
                     // loading nothing into a sized box.
                     if (momentMedia.url==null||TextUtils.isEmpty(momentMedia.url)){
                         holder.angvMedia.setVisibility(View.GONE);
                         holder.rlVideoCover.setVisibility(View.GONE);
                         holder.ivImage.setVisibility(View.GONE);
                     }else {
                         holder.ivImage.setVisibility(View.VISIBLE);
                         holder.angvMedia.setVisibility(View.GONE);
                         //设置图片尺寸
                         ViewGroup.LayoutParams params = holder.ivImage.getLayoutParams();
                         // Portrait images get a 150x200 dp box and others 200x150 dp; dp2px turns
                         // these into pixels for the screen density.
                         if (momentMedia.isVertical()) {
                             params.width = DisplayUtils.dp2px(mContext, 150);
                             params.height = DisplayUtils.dp2px(mContext, 200);
                         } else {
                             params.width = DisplayUtils.dp2px(mContext, 200);
                             params.height = DisplayUtils.dp2px(mContext, 150);
                         }
                         holder.ivImage.setLayoutParams(params);
                         //加载图片
                         Glide.with(mContext).load(momentMedia.url)
                                 .transform(new RoundedCorners(DisplayUtils.dp2px(mContext, 8)))
                                 .into(holder.ivImage);

                         // The preview gets a one-element list and starts at index 0.
                         holder.ivImage.setOnClickListener(v -> {
                             List<String> urls = new ArrayList<>();
                             urls.add(momentMedia.url);
                             ImagePreviewActivity.start(mContext, urls, 0);
                         });
                     }

                 }else {
                     // Two or more images go to the grid; each url serves as both thumbnail and
                     // full image, and a new MyAssAdapter is set on every bind.
                     holder.ivImage.setVisibility(View.GONE);
                     holder.angvMedia.setVisibility(View.VISIBLE);
                     List<ImageInfo> imageInfoList = new ArrayList<>();
                     for (MomentMedia media : momentMediaList) {
                         ImageInfo imageInfo = new ImageInfo();
                         imageInfo.setBigImageUrl(media.url);
                         imageInfo.setThumbnailUrl(media.url);
                         imageInfoList.add(imageInfo);
                     }
                     holder.angvMedia.setAdapter(new MyAssAdapter(mContext,imageInfoList));
                 }
             }else {
                 // In this branch the media url is loaded as the cover picture and is also the
                 // address handed to VideoPreviewActivity.
                 holder.angvMedia.setVisibility(View.GONE);
                 holder.ivImage.setVisibility(View.GONE);
                 holder.rlVideoCover.setVisibility(View.VISIBLE);
                 String videoCover = momentMedia.url;
                 Glide.with(mContext).load(videoCover)
                         .transform(new RoundedCorners(DisplayUtils.dp2px(mContext, 8)))
                         .centerCrop()
                         .into(holder.ivVideoCover);

                 holder.rlVideoCover.setOnClickListener(v -> VideoPreviewActivity.start((Activity) mContext,momentMedia.url));
             }
         }

        List<MomentComment> commentsList = moment.commentsList;

        // The count shown is the size of the locally held list, so a comment added in
        // showCommentDialog raises it without a reload.
        if (commentsList!=null&&!commentsList.isEmpty()){
            holder.tvComment.setText(String.valueOf(commentsList.size()));
            // A new layout manager and comment adapter are set on each bind, so the nested list
            // always reflects this moment's comments.
            holder.rvComment.setLayoutManager(new LinearLayoutManager(mContext));
            holder.rvComment.setVisibility(View.VISIBLE);
            HomeCommentAdapter homeCommentAdapter = new HomeCommentAdapter(mContext,true,commentsList,0);
            holder.rvComment.setAdapter(homeCommentAdapter);
        }else {
            //暂无评论
            holder.tvComment.setText("0");
            // A null list and an empty list are handled alike: the count reads "0" and the nested
            // list is hidden.
            holder.rvComment.setVisibility(View.GONE);
        }


        // 点击评论按钮时弹出评论输入框
        holder.tvComment.setOnClickListener(v -> {
            // The moment's author id and moment id go into the request; the Moment itself is
            // passed so the result can be stored on it.
            showCommentDialog(position,moment,moment.userId,moment.id);
        });


    }

    /**
     * Opens a comment input. On send it posts a MomentCommentReq built from the logged-in user's
     * id, the typed text, the moment id and the author's id.
     */
    private void showCommentDialog(int position, Moment entity, String userId,int momentId) {
        CommentDialog commentDialog = new CommentDialog(mContext, "");
        commentDialog.setOnSendCommentListener(content -> {
            MyUserInfo userInfo = LoginManager.getUserInfo();
            MomentCommentReq commentReq = new MomentCommentReq(userInfo.userId, content,0L, momentId, userId,"");
            OkHttpManager.getInstance().postJson("https://api.moments.example/homeboard/myCircle/comments/doComment", commentReq, MomentComment.class, new OkHttpManager.ApiCallback<MomentComment>() {
                @Override
                public void onSuccess(MomentComment response) {
                    // The response's nickname and avatar are filled from the logged-in user, so
                    // the nested list can show the new comment without fetching it again.
                    MyUserInfo currentUser = LoginManager.getUserInfo();
                    response.userNickName = currentUser.nickName;
                    response.userHeadImg = currentUser.headImg;
                    ((Activity) mContext).runOnUiThread(() -> {
                        //更新信息
                        if (entity.commentsList == null) {
                            // A moment that had no comments gets a list created here, so the add
                            // below has a target.
                            entity.commentsList = new ArrayList<>();
                        }
                        entity.commentsList.add(response);
                        // Rebinding the row with the stored position refreshes both the count and
                        // the nested comment list.
                        notifyItemChanged(position);
                    });
                }

                @Override
                public void onFailure(ApiError error) {
                    // On failure only a toast is shown; the moment and the row stay as they were.
                    ToastUtils.showShort(mContext, error.getMessage());
                }
            });
        });
        commentDialog.show();
    }



    /**
     * Posts a like or undo request to the given url. The Moment is changed only after the server
     * reports success. The String response body is not read.
     */
    private void doLike(Moment entity, String url, int position, int momentId,String userId) {
        MyUserInfo userInfo = LoginManager.getUserInfo();
        PublicDoLikeReq doLikeReq = new PublicDoLikeReq(userInfo.userId, momentId, userId);
        OkHttpManager.getInstance().postJson(url, doLikeReq, String.class,new OkHttpManager.ApiCallback<String>() {
            @Override
            public void onSuccess(String response) {
                    ((Activity)mContext).runOnUiThread(() -> {
                        //更新信息
                        if (entity.isLike()) {
                            entity.isLiked = 0;
                            entity.likeNum--;
                        } else {
                            entity.isLiked = 1;
                            entity.likeNum++;
                        }
                        notifyItemChanged(position);
                    });
            }
            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(mContext,error.getMessage());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return mMoments == null ? 0 : mMoments.size();
    }

    /**
     * Looks up every row view once per inflated layout, so onBindViewHolder only sets data and
     * listeners.
     */
    static class MomentViewHolder extends RecyclerView.ViewHolder {

        ImageView ivAvatar;
        ImageView ivKing;
        ImageView ivImage;
        TextView tvUsername;
        TextView tvTime;
        TextView tvContent;

        AssNineGridView angvMedia;

        RelativeLayout rlVideoCover;
        ImageView ivVideoCover;
        ImageView ivPlayIcon;

        TextView tvDistance;


        TextView tvComment;
        TextView tvLike;

        RecyclerView rvComment;

        public MomentViewHolder(View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            ivKing = itemView.findViewById(R.id.iv_king);
            ivImage = itemView.findViewById(R.id.iv_image);
            tvUsername = itemView.findViewById(R.id.tv_username);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvContent = itemView.findViewById(R.id.tv_content);
            angvMedia = itemView.findViewById(R.id.angv_media);
            rlVideoCover = itemView.findViewById(R.id.rl_video_cover);
            ivVideoCover = itemView.findViewById(R.id.iv_video_cover);
            ivPlayIcon = itemView.findViewById(R.id.iv_play_icon);
            tvDistance = itemView.findViewById(R.id.tv_distance);
            tvComment = itemView.findViewById(R.id.tv_comment);
            tvLike = itemView.findViewById(R.id.tv_like);
            rvComment = itemView.findViewById(R.id.rv_comments);
        }


    }



}
