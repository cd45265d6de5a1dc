/*
 * Shows a single moment whose id arrives in the intent. initView binds the views and calls
 * getDetail, which posts the current user's id and that moment id. On success it stores the Moment
 * and runs setData on the UI thread. setData fills in the author, time and text, shows or hides
 * the likes and comments sections, and picks one of three media layouts: a single sized image, a
 * nine-grid of images, or a video cover that opens a preview. A failed request only shows a toast,
 * so the views keep their layout defaults.
 */
package com.sellevik.social.moment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.assionhonty.lib.assninegridview.AssNineGridView;
import com.assionhonty.lib.assninegridview.ImageInfo;
import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.Moment;
import com.sellevik.social.entity.MomentMedia;
import com.sellevik.social.entity.req.MomentDetailReq;
import com.sellevik.social.home.ImagePreviewActivity;
import com.sellevik.social.home.VideoPreviewActivity;
import com.sellevik.social.home.adapter.MyAssAdapter;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.moment.adapter.CommentAdapter;
import com.sellevik.social.moment.adapter.LikesAdapter;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.DisplayUtils;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MomentDetailActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = MomentDetailActivity.class.getName();
    /**
     * Intent extra key for the moment id; a missing extra yields id 0.
     */
    public static final String MOMENT_ID = "moment_id";
    private TextView tvName, tvContent, tvTime;
    private ImageView ivHeader, ivImage;
    private AssNineGridView angvMedia;
    private View rlVideoCover;
    private ImageView ivVideoCover;
    private int momentId;

    private RecyclerView mRvComment, mRvLikes;
    private View layoutBottom, layoutLike, layoutComment, lineBottom;
    private Moment moment;

    private int page = 1;


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_moment_detail;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the status bar color, dark status icons and system-window fitting for this screen.
        ImmersionBar.with(this)
                .statusBarColor(R.color.act_bg_grey)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_go_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title_text)).setText(R.string.detail);

        tvName = findViewById(R.id.tv_user_name);
        tvContent = findViewById(R.id.tv_content);
        tvTime = findViewById(R.id.tv_time);
        ivHeader = findViewById(R.id.iv_author_avatar);
        angvMedia = findViewById(R.id.angv_media);
        ivImage = findViewById(R.id.iv_image);

        rlVideoCover = findViewById(R.id.rl_video_cover);
        ivVideoCover = findViewById(R.id.iv_video_cover);


        mRvComment = findViewById(R.id.rv_comments);
        mRvComment.setLayoutManager(new LinearLayoutManager(this));

        mRvLikes = findViewById(R.id.rv_likes);
        // The like avatars are laid out ten per row.
        mRvLikes.setLayoutManager(new GridLayoutManager(this, 10));

        layoutBottom = findViewById(R.id.layout_bottom);

        layoutLike = findViewById(R.id.layout_like);

        layoutComment = findViewById(R.id.layout_comment);
        lineBottom = findViewById(R.id.line_bottom);

        momentId = getIntent().getIntExtra(MOMENT_ID, 0);

        getDetail();

    }

    /**
     * Requires moment, its commentsList and its jsonUrl to be set, so it only runs from the
     * success callback. The bottom block is hidden only when there are neither comments nor likes,
     * and the divider shows only when both exist. For example, 3 likes and no comments show the
     * bottom block and the likes, but hide the divider and the comments.
     */
    protected void setData(){

        Glide.with(this).load(moment.headImag).circleCrop().into(ivHeader);
        tvName.setText(moment.nickName);
        tvTime.setText(moment.createTime);
        tvContent.setText(moment.description);

        // 点赞数量
        if (moment.commentsList.isEmpty() && moment.likeNum == 0){
            layoutBottom.setVisibility(View.GONE);
        }else {
            layoutBottom.setVisibility(View.VISIBLE);
            if (moment.commentsList.isEmpty() || moment.likeNum == 0){
                lineBottom.setVisibility(View.GONE);
            }else {
                lineBottom.setVisibility(View.VISIBLE);
            }

            if (moment.likeNum == 0){
                layoutLike.setVisibility(View.GONE);
            }else {
                layoutLike.setVisibility(View.VISIBLE);
                LikesAdapter likesAdapter = new LikesAdapter(this, moment.likesList);
                mRvLikes.setAdapter(likesAdapter);
                likesAdapter.calculateItemSize(mRvLikes);
            }

            // 评论列表
            if (moment.commentsList.isEmpty()){

                layoutComment.setVisibility(View.GONE);
            }else {
                layoutComment.setVisibility(View.VISIBLE);
                CommentAdapter commentAdapter = new CommentAdapter(this, true,moment.commentsList);
                mRvComment.setAdapter(commentAdapter);
            }
        }


        // media
        List<MomentMedia> mediaList = GsonUtils.fromJsonToList(moment.jsonUrl, MomentMedia.class);

        if (mediaList.isEmpty()){
            angvMedia.setVisibility(View.GONE);
            rlVideoCover.setVisibility(View.GONE);
            ivImage.setVisibility(View.GONE);
            return;
        }

        MomentMedia momentMedia = mediaList.get(0);

        // Only the first entry's type is checked: "1" takes the image path, and any other value
        // shows that entry as a video cover.
        if (momentMedia.type.equals("1")) {
            rlVideoCover.setVisibility(View.GONE);

            // A lone image gets a fixed box: 150 by 200 dp when vertical, otherwise 200 by 150 dp.
            if (mediaList.size() == 1) {
                ivImage.setVisibility(View.VISIBLE);
                angvMedia.setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = ivImage.getLayoutParams();
                if (momentMedia.isVertical()){
                    layoutParams.width = DisplayUtils.dp2px(this, 150);
                    layoutParams.height = DisplayUtils.dp2px(this, 200);
                }else {
                    layoutParams.width = DisplayUtils.dp2px(this, 200);
                    layoutParams.height = DisplayUtils.dp2px(this, 150);
                }
                ivImage.setLayoutParams(layoutParams);

                Glide.with(this).load(momentMedia.url).into(ivImage);
                ivImage.setOnClickListener((View v) -> {
                    // The preview opens on a one-item list at index 0.
                    ImagePreviewActivity.start(this, Collections.singletonList(momentMedia.url), 0);
                });
            }else {
                ivImage.setVisibility(View.GONE);
                angvMedia.setVisibility(View.VISIBLE);
                // With several images, each URL serves as both the thumbnail and the large image
                // in the grid.
                List<ImageInfo> imageInfoList = new ArrayList<>();
                for (MomentMedia media : mediaList) {
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.setBigImageUrl(media.url);
                    imageInfo.setThumbnailUrl(media.url);
                    imageInfoList.add(imageInfo);
                }
                angvMedia.setAdapter(new MyAssAdapter(this, imageInfoList));
            }
        } else {
            angvMedia.setVisibility(View.GONE);
            ivImage.setVisibility(View.GONE);
            rlVideoCover.setVisibility(View.VISIBLE);

            // The first entry's URL is loaded as the cover image and is also the URL handed to the
            // video preview.
            String videoCoverPath = momentMedia.url;
            Glide.with(this).load(videoCoverPath).centerCrop().into(ivVideoCover);
            rlVideoCover.setOnClickListener((View v) -> {
                VideoPreviewActivity.start(this, momentMedia.url);
            });

        }
    }

    private void getDetail(){
        // LoginManager.getUserInfo() must be non-null here. setData is posted to the UI thread
        // because it touches views.
        OkHttpManager.getInstance().postJson("https://api.social.example/homeboard/myCircle/manager/getCircleDetailById", new MomentDetailReq(LoginManager.getUserInfo().userId, momentId), Moment.class, new OkHttpManager.ApiCallback<Moment>() {
            @Override
            public void onSuccess(Moment moment) {
                MomentDetailActivity.this.moment = moment;
                runOnUiThread(() -> setData());

            }

            @Override
            public void onFailure(ApiError e) {
                ToastUtils.showShort(MomentDetailActivity.this, e.getMessage());
            }
        });

    }


    @Override
    public void onClick(View v) {
        // Only the back arrow is handled; it closes the screen through ActionUtils.
        if (v.getId() == R.id.iv_go_back){
            ActionUtils.finish(this);
        }
    }
}
