/*
 * Composes a new post from media paths passed in as a JSON list: it previews them, checks that
 * text was entered, uploads the media and publishes the post. initData reads the path list and
 * views that initView sets, so it must run after initView. Posting takes one of two routes chosen
 * by the page type: a single-file upload followed by homePublish, or a batch upload followed by
 * circlePublish through postMoment. A progress dialog stays up from the post tap until one of the
 * callbacks dismisses it. A successful publish posts PostDynamicEvent, which the feed fragment
 * subscribes to in order to reload page 1, and then finishes the screen.
 */
package com.sellevik.social.home;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.assionhonty.lib.assninegridview.AssNineGridView;
import com.assionhonty.lib.assninegridview.AssNineGridViewClickAdapter;
import com.assionhonty.lib.assninegridview.ImageInfo;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.Moment;
import com.sellevik.social.entity.event.PostDynamicEvent;
import com.sellevik.social.entity.req.ImageInfoReq;
import com.sellevik.social.entity.req.PostDynamicReq;
import com.sellevik.social.entity.req.PostMomentReq;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.manager.ProgressDialogManager;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.FileUtils;
import com.sellevik.social.utils.GlideMediaLoader;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.utils.UploadFileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class PostDynamicActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent key for a JSON array of local media paths.
     */
    public static final String FILE_PATH = "path";
    /**
     * Intent key for the int page type; without it the type is 0, the single-file route.
     */
    public static final String PAGE_TYPE = "type";
    private final String TAG = PostDynamicActivity.class.getName();
    private EditText etContent, etTitle;
    private List<String> filePathList;
    private RelativeLayout rlVideoCover;
    private ImageView ivVideoCover, ivImage;
    private AssNineGridView angvMedia;
    private int pageType = 0;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_post_dynamic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transparent bars with dark status text; the content is inset by the system window
        // padding.
        ImmersionBar.with(this)
                .transparentBar()
                .fitsSystemWindows(true)  // 内容适配状态栏
                .statusBarDarkFont(true)  // 状态栏字体黑色
                .init();
    }

    @Override
    protected void initView() {
        pageType = getIntent().getIntExtra(PAGE_TYPE, 0);
        findViewById(R.id.iv_go_back).setOnClickListener(this);
        String json = getIntent().getStringExtra(FILE_PATH);
        // Everything below calls isEmpty() and get() on this list, so the intent must carry a list
        // the helper can parse.
        filePathList = GsonUtils.fromJsonToList(json, String.class);
        angvMedia = findViewById(R.id.angv_media);
        ivImage = findViewById(R.id.iv_image);
        rlVideoCover = findViewById(R.id.rl_video_cover);
        ivVideoCover = findViewById(R.id.iv_video_cover);
        etTitle = findViewById(R.id.et_title);
        TextView tvLengthLimit = findViewById(R.id.tv_length_limit);
        etContent = findViewById(R.id.et_content);
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length over 200; for example, 37 characters reads "37/200".
                tvLengthLimit.setText(String.format("%s/200", s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.tv_post).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // With no media, all three preview views are hidden, so only the text is posted.
        if (filePathList.isEmpty()) {
            angvMedia.setVisibility(View.GONE);
            rlVideoCover.setVisibility(View.GONE);
            ivImage.setVisibility(View.GONE);
        } else {
            String firstFilePath = filePathList.get(0);
            // The first path alone decides the layout: if it is a video, only the video cover is
            // shown, whatever the other paths are.
            if (!FileUtils.isVideo(firstFilePath)) {
                rlVideoCover.setVisibility(View.GONE);
                // One image fills the single image view; two or more go into the nine-grid, each
                // path serving as both thumbnail and full-size URL.
                if (filePathList.size() == 1) {
                    ivImage.setVisibility(View.VISIBLE);
                    angvMedia.setVisibility(View.GONE);
                    GlideMediaLoader.loadMedia(this, firstFilePath, ivImage, 0);
                } else {
                    ivImage.setVisibility(View.GONE);
                    angvMedia.setVisibility(View.VISIBLE);
                    List<ImageInfo> imageInfoList = new ArrayList<>();
                    for (String path : filePathList) {
                        ImageInfo imageInfo = new ImageInfo();
                        imageInfo.setBigImageUrl(path);
                        imageInfo.setThumbnailUrl(path);
                        imageInfoList.add(imageInfo);
                    }
                    angvMedia.setAdapter(new AssNineGridViewClickAdapter(this, imageInfoList));
                }
            } else {
                angvMedia.setVisibility(View.GONE);
                ivImage.setVisibility(View.GONE);
                rlVideoCover.setVisibility(View.VISIBLE);
                // Glide decodes a frame from the local video file to show as the cover.
                Glide.with(this).load(firstFilePath).into(ivVideoCover);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_go_back) {
            ActionUtils.finish(this);
        } else if (id == R.id.tv_post) {
            postDynamic();
        }
    }

    private void postDynamic() {
        String content = etContent.getText().toString();
        // Only the body text is required; the title field is not read when posting.
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showShort(this, R.string.please_enter_content);
            return;
        }
        // From here on, each exit path dismisses this dialog, whether it ends in success, an empty
        // URL, a failed upload or a failed request.
        ProgressDialogManager.getInstance().showProgress("", this);
        // Type 0 uploads only the first path and publishes through homePublish with that single
        // URL. Other types, and type 0 without a path, upload every path and publish through
        // circlePublish.
        if (pageType == 0 && !filePathList.isEmpty()) {
            UploadFileUtils.uploadSingleFile(this, filePathList.get(0), new UploadFileUtils.UploadCallback() {
                @Override
                public void onSuccess(String url) {
                    // An upload that reports success but returns no URL is handled as a failure,
                    // and the user stays on the screen to retry.
                    if (TextUtils.isEmpty(url)) {
                        ToastUtils.showShort(PostDynamicActivity.this, "发布失败，请重试");
                        ProgressDialogManager.getInstance().dismissProgress();
                        return;
                    }
                    // Location uses the same "latitude,longitude,city" format as the feed request.
                    // Anything other than three parts falls back to zeros and an empty city.
                    String[] loc = LoginManager.getLocationInfo().split(",");
                    String cityName = "";
                    double latitude = 0.0;
                    double longitude = 0.0;
                    if (loc.length == 3) {
                        latitude = Double.parseDouble(loc[0]);
                        longitude = Double.parseDouble(loc[1]);
                        cityName = loc[2];
                    }
                    PostDynamicReq postDynamicReq = new PostDynamicReq(content, "", url, LoginManager.getUserInfo().userId, latitude, longitude, cityName);
                    OkHttpManager.getInstance().postJson("https://api.social.example/homeboard/publish/manager/homePublish",
                            postDynamicReq,
                            new TypeToken<Moment>() {}.getType(),
                            new OkHttpManager.ApiCallback<Moment>() {
                                @Override
                                public void onSuccess(Moment moment) {
                                    ProgressDialogManager.getInstance().dismissProgress();
                                    // The feed fragment reloads page 1 when it receives this
                                    // event.
                                    EventBus.getDefault().post(new PostDynamicEvent());
                                    ToastUtils.showShort(PostDynamicActivity.this, R.string.post_success);
                                    finish();
                                }

                                @Override
                                public void onFailure(ApiError e) {
                                    ToastUtils.showShort(PostDynamicActivity.this, e.getMessage());
                                    ProgressDialogManager.getInstance().dismissProgress();
                                }
                            });
                }

                @Override
                public void onFailure(String message) {
                    ToastUtils.showShort(PostDynamicActivity.this, message);
                    ProgressDialogManager.getInstance().dismissProgress();
                }
            });
        } else {
            // Also reached for type 0 with an empty path list, so the batch upload can run with
            // zero paths.
            UploadFileUtils.uploadBatchFiles(this, filePathList, new UploadFileUtils.BatchUploadCallback() {
                @Override
                public void onBatchComplete(List<String> successUrls, int totalCount, int failCount) {
                    // Any failed file aborts the whole post. For example, with 3 paths and 2 URLs
                    // back, failCount is 1, a toast reports one failed image, and nothing is
                    // published.
                    if (successUrls.size() < filePathList.size()) {
                        ProgressDialogManager.getInstance().dismissProgress();
                        ToastUtils.showShort(PostDynamicActivity.this, String.format(Locale.CHINA, "%d张图片上传失败，请重试", failCount));
                    } else {
                        List<ImageInfoReq> imageInfoReqList = new ArrayList<>();
                        // Pairs successUrls.get(i) with filePathList.get(i), which relies on the
                        // upload returning URLs in the same order as the paths.
                        for (int i = 0; i < successUrls.size(); i++) {
                            // The two values returned here are sent as the last two ImageInfoReq
                            // arguments.
                            int[] size = FileUtils.getImageSizeFromFile(filePathList.get(i));
                            // Media type 2 marks a video and 1 anything else, checked per path,
                            // unlike the preview, which looks only at the first path.
                            int mediaType = FileUtils.isVideo(filePathList.get(i)) ? 2 : 1;
                            ImageInfoReq imageInfoReq = new ImageInfoReq(successUrls.get(i), 0, mediaType, size[0], size[1]);
                            imageInfoReqList.add(imageInfoReq);
                        }
                        String[] loc = LoginManager.getLocationInfo().split(",");
                        String cityName = "";
                        double latitude = 0.0;
                        double longitude = 0.0;
                        if (loc.length == 3) {
                            latitude = Double.parseDouble(loc[0]);
                            longitude = Double.parseDouble(loc[1]);
                            cityName = loc[2];
                        }
                        // The media descriptions travel inside the request as one JSON string, not
                        // as a nested array.
                        PostMomentReq postMomentReq = new PostMomentReq(LoginManager.getUserInfo().userId, "", content, GsonUtils.toJson(imageInfoReqList), latitude, longitude, cityName, 0);
                        postMoment(postMomentReq);
                    }
                }
            });
        }
    }

    /**
     * Publishes a post whose media were all uploaded; its success handling matches the homePublish
     * route: dismiss, broadcast the event, toast, finish.
     */
    private void postMoment(PostMomentReq postMomentReq) {
        OkHttpManager.getInstance().postJson("https://api.social.example/homeboard/myCircle/manager/circlePublish",
                postMomentReq,
                new TypeToken<Moment>() {}.getType(),
                new OkHttpManager.ApiCallback<Moment>() {
                    @Override
                    public void onSuccess(Moment moment) {
                        ProgressDialogManager.getInstance().dismissProgress();
                        EventBus.getDefault().post(new PostDynamicEvent());
                        ToastUtils.showShort(PostDynamicActivity.this, R.string.post_success);
                        finish();
                    }

                    @Override
                    public void onFailure(ApiError e) {
                        // On failure the screen stays open with the text kept, so the user can tap
                        // post again, which uploads the files again.
                        ProgressDialogManager.getInstance().dismissProgress();
                        ToastUtils.showShort(PostDynamicActivity.this, e.getMessage());
                    }
                });
    }
}
