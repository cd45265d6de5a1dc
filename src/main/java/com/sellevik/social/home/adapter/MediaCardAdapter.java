/*
 * Shows a list of Moment cards in a RecyclerView, each with a cover image or a looping video, the
 * author's details, and like, comment, follow and share controls. A tap on a card is held back for
 * 300 ms: a second tap on the same card in that time becomes a like, otherwise the card's pictures
 * open in a preview. A left swipe opens the author's profile. Playback is driven from outside
 * through updatePlayState, which pauses the old video, saves its position in videoProgress and
 * starts the new one 50 ms later; binding also starts a video whose position matches
 * currentPlayingPosition. Like and follow results update the Moment and, if it is on screen, its
 * holder, found through the RecyclerView given to setRecyclerView.
 */
package com.sellevik.social.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.entity.Moment;
import com.sellevik.social.entity.MomentMedia;
import com.sellevik.social.entity.ShareItemEntity;
import com.sellevik.social.entity.event.FollowEvent;
import com.sellevik.social.entity.req.FansReq;
import com.sellevik.social.entity.req.PublicDoLikeReq;
import com.sellevik.social.home.CommentActivity;
import com.sellevik.social.home.ImagePreviewActivity;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.message.UserDetailActivity;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.FileUtils;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.TextDrawableUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.utils.WXPayUtils;
import com.sellevik.social.view.ExpandTextView;
import com.sellevik.social.view.ShareAppDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class MediaCardAdapter extends RecyclerView.Adapter<MediaCardAdapter.ViewHolder> {

    /**
     * Held by reference. Cards are changed in place: cover on bind, isLiked and likeNum after a
     * like, isFollowed after a follow.
     */
    private List<Moment> mCardList;
    private Context context;
    /**
     * Saved playback position in milliseconds, keyed by adapter position. It is written when
     * updatePlayState pauses a video and read on bind and when a video starts.
     */
    private SparseArray<Integer> videoProgress = new SparseArray<>();
    /**
     * -1 means no card is the playing one. Both binding and the delayed start in updatePlayState
     * compare against this value.
     */
    private int currentPlayingPosition = -1;
    /**
     * Carries only the delayed start from updatePlayState, so clearing all of its callbacks
     * cancels a start that is still pending.
     */
    private Handler playHandler = new Handler(Looper.getMainLooper());
    private ShareAppDialog mShareAppDialog;

    // 双击检测相关变量
    private static final long DOUBLE_CLICK_INTERVAL = 300; // 双击时间间隔阈值(毫秒)
    /**
     * lastClickTime and lastClickPosition are shared by all cards; 0 and -1 mean no first tap is
     * waiting for a second.
     */
    private long lastClickTime = 0;
    private int lastClickPosition = -1;
    /**
     * Posted 300 ms after a first tap. It is cancelled by a second tap, by a new touch down on any
     * card, and by the card's buttons, so only a lone tap runs it.
     */
    private Runnable singleClickRunnable; // 单击任务
    private Handler clickHandler = new Handler(Looper.getMainLooper());
    /**
     * Without it getViewHolder always returns null, and like, follow and playback changes then
     * reach only the data, not the visible views.
     */
    private RecyclerView mRecyclerView;

    public void setRecyclerView(RecyclerView recyclerView) {
        this.mRecyclerView = recyclerView;
    }

    public MediaCardAdapter(Context context, List<Moment> cardList) {
        mCardList = cardList;
        this.context = context;

        // 初始化单击任务
        singleClickRunnable = new Runnable() {
            @Override
            public void run() {
                // The list may have shrunk between the tap and this delayed run, so the index is
                // checked against the current size.
                if (lastClickPosition != -1 && lastClickPosition < mCardList.size()) {
                    // 单击事件处理 - 查看图片
                    Moment card = mCardList.get(lastClickPosition);
                    // 查看图片
                    List<String> pictures = new ArrayList<>();
                    List<MomentMedia> momentMedias = GsonUtils.fromJsonToList(card.jsonUrl, MomentMedia.class);
                    // A card with no media, or whose first entry is a video, does nothing on a
                    // single tap.
                    if (momentMedias.isEmpty()) {
                        return;
                    }
                    String firstUrl = momentMedias.get(0).url;
                    if (FileUtils.isVideo(firstUrl)) {
                        return;
                    }
                    for (MomentMedia media : momentMedias) {
                        pictures.add(media.url);
                    }
                    // Every URL of the card goes to the preview, which opens at the first one.
                    ImagePreviewActivity.start(context, pictures, 0);
                }
                // 重置点击记录
                lastClickTime = 0;
                lastClickPosition = -1;
            }
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The listeners below capture this card and this bind-time position.
        Moment card = mCardList.get(position);

        // 设置卡片点击事件
        holder.itemView.setOnClickListener(v -> {
            // Example: a first tap at t=1000 records the position and posts the preview for
            // t=1300. A second tap at t=1200 on the same card gives 200 <= 300, so the preview is
            // cancelled and a like is sent. A second tap at t=1400 counts as a new first tap.
            long currentTime = System.currentTimeMillis();

            // 双击判断：在时间间隔内且是同一位置
            if (position == lastClickPosition &&
                    currentTime - lastClickTime <= DOUBLE_CLICK_INTERVAL) {

                // 取消单击任务
                clickHandler.removeCallbacks(singleClickRunnable);

                // 检查卡片是否已点赞
                if (!card.isLike()) {
                    doLike(card, "https://api.circle-app.example/homeboard/myCircle/likes/doLike", position, card.id, card.userId);
                }

                // 重置点击记录
                lastClickTime = 0;
                lastClickPosition = -1;
            } else {
                // 记录第一次点击
                lastClickTime = currentTime;
                lastClickPosition = position;

                // 延迟执行单击事件
                clickHandler.removeCallbacks(singleClickRunnable);
                clickHandler.postDelayed(singleClickRunnable, DOUBLE_CLICK_INTERVAL);
            }
        });
        // Returns false except on a left swipe, so ordinary taps still reach the click listener
        // above. Cancelling on ACTION_DOWN stops a pending preview as soon as a second touch
        // begins.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录按下时的x坐标
                        holder.downX = event.getX();
                        clickHandler.removeCallbacks(singleClickRunnable);

                        break;
                    case MotionEvent.ACTION_UP:
                        // 计算滑动的距离
                        float distance = holder.downX - event.getX();
                        // 如果向左滑动的距离超过了某个阈值，就处理滑动事件
                        if (distance > 20) {
                            // This and the other Activity casts need the adapter to be built with
                            // an Activity context.
                            UserDetailActivity.start((Activity) context, card.userId);
                            // 重置点击记录
                            lastClickTime = 0;
                            lastClickPosition = -1;
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
        // 设置用户名
        holder.tvTitle.setText(card.nickName);
        holder.tvDesc.setExpandText(card.description);
        // The follow button is hidden for the user's own cards and for authors already followed.
        // INVISIBLE keeps its layout space.
        if (TextUtils.equals(card.userId, LoginManager.getUserInfo().userId) || card.isFollowed == 1) {
            holder.ivFollow.setVisibility(View.INVISIBLE);
        } else {
            holder.ivFollow.setVisibility(View.VISIBLE);
            holder.ivFollow.setOnClickListener(view -> followUser(card.userId, position));
        }
        holder.tvLike.setText(String.valueOf(card.likeNum));
        if (card.isLike()) {
            TextDrawableUtils.setDrawableTop(context, holder.tvLike, R.mipmap.ic_liked_b);
        } else {
            TextDrawableUtils.setDrawableTop(context, holder.tvLike, R.mipmap.ic_like_b);
        }
        // The action follows the card's current state, revert when liked and like otherwise. It
        // also cancels any preview still pending from an earlier tap on a card.
        holder.tvLike.setOnClickListener(view -> {
            clickHandler.removeCallbacks(singleClickRunnable);
            if (card.isLike()) {
                doLike(card, "https://api.circle-app.example/homeboard/myCircle/likes/revertLike", position, card.id, card.userId);
            } else {
                doLike(card, "https://api.circle-app.example/homeboard/myCircle/likes/doLike", position, card.id, card.userId);
            }
        });
        holder.tvComment.setText(String.valueOf(card.commentNum));
        holder.tvComment.setOnClickListener(view -> {
            clickHandler.removeCallbacks(singleClickRunnable);
            CommentActivity.start((Activity) context, card.id, card.userId, position);
        });
        // Locale.CHINA gives a '.' decimal point, so 1.234 shows as "1.23km". -1 marks an unknown
        // distance, and the label is then removed from the layout.
        holder.tvDistance.setText(String.format(Locale.CHINA, "%.2fkm", card.distance));
        holder.tvDistance.setVisibility(card.distance != -1 ? View.VISIBLE : View.GONE);
        Glide.with(holder.itemView.getContext())
                .load(card.headImag)
                .centerCrop()
                .into(holder.ivHeader);
        holder.ivKing.setVisibility(card.isVip == 1 ? View.VISIBLE : View.INVISIBLE);
        holder.ivHeader.setOnClickListener(view -> {
            clickHandler.removeCallbacks(singleClickRunnable);
            UserDetailActivity.start((Activity) context, card.userId);
        });

        // A recycled holder may still carry a listener whose closure holds another card's
        // position. It is cleared here and set again below only when preparation is still pending.
        holder.vvVideo.setOnPreparedListener(null);

        // 根据类型显示不同的内容
        List<MomentMedia> mediaList = GsonUtils.fromJsonToList(card.jsonUrl, MomentMedia.class);
        if (mediaList.isEmpty()) {
            holder.ivImage.setVisibility(View.GONE);
            holder.vvVideo.setVisibility(View.GONE);
            holder.currentVideoUrl = ""; // 重置视频URL
        } else {
            MomentMedia media = mediaList.get(0);
            // updatePlayState decides whether a card is a video from card.cover, which is set
            // here.
            card.cover = media.url;
            String videoUrl = media.url;
            if (!FileUtils.isVideo(card.cover)) {
                // 显示图片为卡片封面
                holder.ivImage.setVisibility(View.VISIBLE);
                holder.vvVideo.setVisibility(View.GONE);
                Glide.with(holder.itemView.getContext())
                        .load(card.cover)
                        .centerCrop()
                        .into(holder.ivImage);
                holder.currentVideoUrl = ""; // 重置视频URL
            } else {
                // 显示视频
                holder.ivImage.setVisibility(View.GONE);
                holder.vvVideo.setVisibility(View.VISIBLE);

                // 检查是否需要重新设置视频源
                if (!videoUrl.equals(holder.currentVideoUrl)) {
                    holder.vvVideo.setVideoURI(Uri.parse(videoUrl));
                    holder.vvVideo.setMediaController(null); // 禁用媒体控制器
                    holder.isVideoPrepared = false; // 重置准备状态
                    holder.currentVideoUrl = videoUrl;
                }

                // 恢复视频进度
                Integer progress = videoProgress.get(position, 0);
                if (progress > 0) {
                    holder.vvVideo.seekTo(progress);
                }

                // 设置视频准备监听器
                if (!holder.isVideoPrepared) {
                    holder.vvVideo.setOnPreparedListener(mp -> {
                        mp.setLooping(true); // 设置循环播放
                        holder.isVideoPrepared = true; // 标记已准备

                        // 如果当前位置是正在播放的位置，则开始播放
                        if (position == currentPlayingPosition) {
                            holder.vvVideo.start();
                        }
                    });
                } else {
                    // 如果视频已经准备好，且当前Item是正在播放的Item，则开始播放
                    if (position == currentPlayingPosition) {
                        holder.vvVideo.start();
                    }
                }
            }
        }
        // Cancels a pending preview before opening the shared share dialog.
        holder.tvShare.setOnClickListener(view -> {
            clickHandler.removeCallbacks(singleClickRunnable);
            sendInvitation();
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // 清理所有回调
        clickHandler.removeCallbacks(singleClickRunnable);
        // Stops a delayed preview or video start from running after the adapter is detached.
        playHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Success handling is posted to the UI thread. The card is taken when the request is sent, as
     * the list may be refreshed before the reply; the holder is null when the card is off screen or
     * gone, but the data is still updated so the next bind hides the button.
     */
    private void followUser(String following, int position) {
        Moment card = mCardList.get(position);
        FansReq fansReq = new FansReq(LoginManager.getUserInfo().userId, following);
        OkHttpManager.getInstance().postJson("https://api.circle-app.example/homeboard/follow/relationships/doFollow", fansReq, String.class, new OkHttpManager.ApiCallback<List<String>>() {

            @Override
            public void onSuccess(List<String> response) {
                // 关注成功，更新数据
                EventBus.getDefault().post(new FollowEvent(following, true));
                ((Activity) context).runOnUiThread(() -> {
                    // 更新ViewHolder
                    int index = mCardList.indexOf(card);
                    ViewHolder holder = index < 0 ? null : getViewHolder(index);
                    if (holder != null) {
                        holder.ivFollow.setVisibility(View.INVISIBLE);
                    }
                    // 更新数据源
                    card.isFollowed = 1;
                });
            }

            @Override
            public void onFailure(ApiError error) {
                // On failure isFollowed is left unchanged, so the button stays visible.
                ToastUtils.showShort(context, error.getMessage());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCardList.size();
    }

    /**
     * isVideoPrepared, downX and currentVideoUrl belong to the view, so they follow the holder
     * through recycling, not the card.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        VideoView vvVideo;
        TextView tvTitle;
        ExpandTextView tvDesc;
        TextView tvDistance;
        TextView tvLike;
        TextView tvComment;
        TextView tvShare;
        ImageView ivHeader;
        ImageView ivKing;
        ImageView ivFollow;
        boolean isVideoPrepared = false; // 标记视频是否已准备
        float downX = 0;
        String currentVideoUrl = ""; // 当前视频URL

        public ViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_image);
            vvVideo = itemView.findViewById(R.id.vv_video);
            tvTitle = itemView.findViewById(R.id.tv_user_name);
            tvDesc = itemView.findViewById(R.id.tv_desc);
            tvDistance = itemView.findViewById(R.id.tv_location);
            tvLike = itemView.findViewById(R.id.tv_like);
            tvComment = itemView.findViewById(R.id.tv_comment);
            tvShare = itemView.findViewById(R.id.tv_share);
            ivHeader = itemView.findViewById(R.id.iv_user_header);
            ivKing = itemView.findViewById(R.id.iv_king);
            ivFollow = itemView.findViewById(R.id.iv_add_follow);
        }
    }

    // 更新播放状态方法
    public void updatePlayState(int newPosition) {
        // Cancels a start left by an earlier call, so after fast scrolling only the last position
        // plays.
        playHandler.removeCallbacksAndMessages(null);

        // 暂停之前播放的视频
        if (currentPlayingPosition != -1 && currentPlayingPosition < mCardList.size()) {
            Moment prevCard = mCardList.get(currentPlayingPosition);
            if (FileUtils.isVideo(prevCard.cover)) {
                ViewHolder holder = getViewHolder(currentPlayingPosition);
                // If the old card is off screen there is no holder, so its progress is not saved.
                if (holder != null) {
                    // 保存当前播放进度
                    int currentPosition = holder.vvVideo.getCurrentPosition();
                    videoProgress.put(currentPlayingPosition, currentPosition);
                    if (holder.vvVideo.isPlaying()) {
                        holder.vvVideo.pause();
                    }
                }
            }
        }

        // 更新当前播放位置
        currentPlayingPosition = newPosition;

        // 延迟播放新视频
        playHandler.postDelayed(() -> {
            if (currentPlayingPosition != -1 && currentPlayingPosition < mCardList.size()) {
                Moment card = mCardList.get(currentPlayingPosition);
                if (FileUtils.isVideo(card.cover)) {
                    ViewHolder holder = getViewHolder(currentPlayingPosition);
                    if (holder != null) {
                        int progress = videoProgress.get(currentPlayingPosition, 0);
                        if (progress > 0) {
                            holder.vvVideo.seekTo(progress);
                        }
                        if (holder.isVideoPrepared) {
                            holder.vvVideo.start();
                        } else {
                            // Inside MainActivity the video starts only on the home screen. It is
                            // marked prepared either way, so a later call starts it directly.
                            holder.vvVideo.setOnPreparedListener(mp -> {
                                mp.setLooping(true);
                                if (context instanceof MainActivity) {
                                    holder.isVideoPrepared = true;
                                    // 仅在首页时开始播放
                                    if (((MainActivity) context).isHome()) {
                                        holder.vvVideo.start();
                                    }
                                } else {
                                    holder.isVideoPrepared = true;
                                    holder.vvVideo.start();
                                }
                            });
                            // Focus is requested only while waiting for preparation.
                            holder.vvVideo.requestFocus();
                        }
                    }
                }
            }
        }, 50); // 延迟50ms播放
    }

    // 点赞与取消点赞
    private void doLike(Moment card, String url, int position, int id, String toId) {
        PublicDoLikeReq publicDoLikeReq = new PublicDoLikeReq(LoginManager.getUserInfo().userId, id, toId);
        OkHttpManager.getInstance().postJson(url, publicDoLikeReq, String.class, new OkHttpManager.ApiCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // 刷新点赞UI
                ((Activity) context).runOnUiThread(() -> {
                    card.isLiked = card.isLike() ? 0 : 1;
                    if (card.isLike()) {
                        card.likeNum++;
                    } else {
                        card.likeNum--;
                    }
                    // 更新UI
                    ViewHolder holder = getViewHolder(position);
                    if (holder != null) {
                        holder.tvLike.setText(String.valueOf(card.likeNum));
                        if (card.isLike()) {
                            TextDrawableUtils.setDrawableTop(context, holder.tvLike, R.mipmap.ic_liked_b);
                        } else {
                            TextDrawableUtils.setDrawableTop(context, holder.tvLike, R.mipmap.ic_like_b);
                        }
                    }
                });
            }

            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(context, error.getMessage());
            }
        });
    }

    // 获取指定位置的ViewHolder
    private ViewHolder getViewHolder(int position) {
        // Also null when no holder is attached at that adapter position.
        if (mRecyclerView == null) return null;
        RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(position);
        return vh instanceof ViewHolder ? (ViewHolder) vh : null;
    }

    //分享
    private void sendInvitation() {
        // The dialog is built on first use with two share entries and reused after that. Its
        // callback passes the chosen shareType to WXPayUtils.share and then closes the dialog.
        if (mShareAppDialog == null) {
            List<ShareItemEntity> shareItemList = new ArrayList<>();
            shareItemList.add(new ShareItemEntity(R.mipmap.ic_share_weixin, context.getString(R.string.share_weixin_friends)));
            shareItemList.add(new ShareItemEntity(R.mipmap.ic_share_weixin_circle, context.getString(R.string.share_weixin_circle)));
            mShareAppDialog = new ShareAppDialog(context, shareItemList, (entity, view, shareType, pid) -> {
                WXPayUtils.share(context, shareType);
                mShareAppDialog.dismiss();
            });
        }
        mShareAppDialog.showDialog();
    }
}
