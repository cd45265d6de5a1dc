/*
 * Shows the comments on one published moment and lets the user post a new comment or a reply. The
 * publish id, owner id and list position arrive as intent extras from start. initData loads the
 * list into the shared comments list, which the adapter reads. Tapping an item stores it in
 * replyCommentInfo, and sendComment uses that to choose between a reply request and a top-level
 * one. After a successful send it appends the server's comment locally and clears the reply
 * target, while a global layout listener keeps the input bar above the soft keyboard by
 * translating it.
 */
package com.sellevik.social.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.MomentComment;
import com.sellevik.social.entity.event.DoCommentEvent;
import com.sellevik.social.entity.req.GetCommentReq;
import com.sellevik.social.entity.req.MomentCommentReq;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.moment.adapter.HomeCommentAdapter;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.DisplayUtils;
import com.sellevik.social.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CommentActivity extends BaseActivity {

    private static final String TAG = "KeyboardDebug" ;
    /**
     * Extra keys shared between start and initView; a missing extra reads as 0 for the two ints
     * and null for the user id.
     */
    public static final String PARAM_ID="publish_id";
    public static final String PARAM_POSITION="publish_position";
    public static final String PARAM_USER_ID="publish_user_id";
    private HomeCommentAdapter commentAdapter;
    private RecyclerView mRvComment;
    private EditText etComment;
    private TextView tvSend;
    private LinearLayout layoutBottom;
    private int publishId;
    private int position;
    private String publishUserId;
    /**
     * Comment being replied to, or null for a top-level comment. An item tap sets it, sendComment
     * reads it, and it goes back to null only after a successful send.
     */
    private MomentComment replyCommentInfo;

    /**
     * The same list instance is handed to the adapter and later passed back to setData, so loads
     * and sends change it in place instead of replacing it.
     */
    private List<MomentComment> comments=new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_comment;
    }

    /**
     * The caller must be an Activity because the enter animation is applied on it; the new screen
     * slides in from the bottom and the caller gets no exit animation.
     */
    public static void start(Activity c,int publishId,String publishUserId,int position){
        Intent intent=new Intent(c,CommentActivity.class);
        intent.putExtra(PARAM_ID,publishId);
        intent.putExtra(PARAM_POSITION,position);
        intent.putExtra(PARAM_USER_ID,publishUserId);
        c.startActivity(intent);
        c.overridePendingTransition(R.anim.slide_in_from_bottom,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE makes the visible display frame shrink when the keyboard opens, which is
        // what bindKeyboardListener measures; STATE_HIDDEN keeps the keyboard closed when the
        // screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.alpha = 1.0f;
        layoutParams.dimAmount = 0.5f;
        window.setAttributes(layoutParams);
        ImmersionBar.with(this)
                .transparentStatusBar()
                .fitsSystemWindows(false)
                .statusBarDarkFont(false)
                .init();
    }

    @Override
    protected void initView() {
        publishId = getIntent().getIntExtra(PARAM_ID, 0);
        position = getIntent().getIntExtra(PARAM_POSITION, 0);
        publishUserId=getIntent().getStringExtra(PARAM_USER_ID);
        mRvComment = findViewById(R.id.rv_comments);
        layoutBottom = findViewById(R.id.layout_bottom);
        etComment = findViewById(R.id.tv_comment);
        tvSend = findViewById(R.id.btn_send);
        // A tap on the root view, outside the comment content, closes the screen.
        findViewById(R.id.layout_root).setOnClickListener(view->finish());
        mRvComment.setLayoutManager(new LinearLayoutManager(CommentActivity.this));
        commentAdapter=new HomeCommentAdapter(CommentActivity.this,false, comments,position);
        commentAdapter.setOnItemClickListener(new HomeCommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MomentComment info) {
                // Remembered so the next send becomes a reply to this comment; the hint shows the
                // reply label followed by that author's nickname.
                replyCommentInfo=info;
                etComment.requestFocus();
                etComment.setHint(getText(R.string.reply)+info.userNickName+"：");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etComment, InputMethodManager.SHOW_FORCED);
            }
        });
        mRvComment.setAdapter(commentAdapter);

        bindKeyboardListener();

        initEditTextClick();
    }


    private void bindKeyboardListener() {
        // Runs on every layout pass of the view tree. Keyboard height is the root view height
        // minus the status bar and the visible frame. For example, a 2400 px root, an 80 px status
        // bar and a 1400 px visible frame give 920, so the bar moves up by 920 px. With the
        // keyboard closed the frame is about 2320 px, which gives 0.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            int statusBarHeight = AppUtils.getStatusBarHeight(CommentActivity.this);

            Rect r = new Rect();
            etComment.getWindowVisibleDisplayFrame(r);

            int screenHeight = etComment.getRootView().getHeight();
            int visibleHeight = r.bottom - r.top;
            int keyboardHeight = screenHeight - statusBarHeight - visibleHeight;

            // The 100 dp threshold ignores small differences such as a navigation bar, so only a
            // keyboard-sized gap lifts the bar.
            if (keyboardHeight > DisplayUtils.dp2px(CommentActivity.this, 100)) {
                layoutBottom.setTranslationY(-keyboardHeight);
            } else {
                layoutBottom.setTranslationY(0);
            }
        };
        etComment.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void initEditTextClick() {//输入框点击监听
        // Only the hint resets here; replyCommentInfo is left as it is, so a reply chosen earlier
        // is still the target of the next send.
        etComment.setOnClickListener(v -> {
            etComment.requestFocus();
            etComment.setHint(getText(R.string.comment_hint));
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etComment, InputMethodManager.SHOW_FORCED);
        });

        tvSend.setOnClickListener(v -> {
            String text = etComment.getText().toString().trim();

            // Input made only of whitespace trims to empty and is rejected with a toast before any
            // request is made.
            if(text.isEmpty()) {
                ToastUtils.showShort(CommentActivity.this,R.string.please_enter_comment);
                return;
            }


            // The keyboard is hidden before the request, so the layout listener brings the bar
            // back to translation 0.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);

            sendComment(text);
        });
    }

    private int getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    private void sendComment(String text) {
        MomentCommentReq info;
        // A top-level comment sends parent id 0 and an empty reply user id. A reply sends the
        // chosen comment's id, its publishId and its author's user id. publishUserId is the moment
        // owner in both cases.
        if(replyCommentInfo==null) {
            info = new MomentCommentReq(LoginManager.getUserInfo().userId, text, 0L, publishId, publishUserId,"");
        }else {
            info = new MomentCommentReq(LoginManager.getUserInfo().userId, text, replyCommentInfo.id, replyCommentInfo.publishId, publishUserId,replyCommentInfo.userId);
        }
        OkHttpManager.getInstance().postJson("https://app-api.example/homeboard/myCircle/comments/doComment", info, MomentComment.class, new OkHttpManager.ApiCallback<MomentComment>() {
            @Override
            public void onSuccess(MomentComment comment) {
                // The position taken from the intent tells subscribers which list row gained a
                // comment.
                EventBus.getDefault().post(new DoCommentEvent(position));
                runOnUiThread(() -> {
                    etComment.setText("");
                    etComment.setHint(getText(R.string.comment_hint));
                    //添加一条评论进列表刷新
                    MyUserInfo userInfo = LoginManager.getUserInfo();
                    // The returned comment gets the current user's nickname and avatar before
                    // display. replyToName is copied before replyCommentInfo is cleared, because
                    // clearing it first would lose the reply target's name.
                    comment.userNickName=userInfo.nickName;
                    comment.userHeadImg=userInfo.headImg;
                    if(replyCommentInfo!=null){
                        comment.replyToName=replyCommentInfo.userNickName;
                    }
                    replyCommentInfo=null;
                    comments.add(comment);
                    // An empty load may have hidden the list, so it is shown again once it holds a
                    // comment.
                    mRvComment.setVisibility(View.VISIBLE);
                    commentAdapter.setData(comments);
                });

            }

            @Override
            public void onFailure(ApiError e) {
                ToastUtils.showShort(CommentActivity.this,e.getMessage());
            }
        });
    }

    @Override
    protected void initData() {
        // Fetches the comments for publishId and replaces the list contents; an empty result hides
        // the RecyclerView instead of showing an empty adapter.
        OkHttpManager.getInstance().postJson("https://app-api.example/homeboard/myCircle/comments/getCommentListByPublishId", new GetCommentReq(LoginManager.getUserInfo().userId,publishId),
                new TypeToken<List<MomentComment>>() {}.getType(), new OkHttpManager.ApiCallback<List<MomentComment>>() {
                    @Override
                    public void onSuccess(List<MomentComment> list) {
                        comments.clear();
                        comments.addAll(list);
                        runOnUiThread(() -> {
                                if(comments.isEmpty()){
                                    mRvComment.setVisibility(View.GONE);
                                    return;
                                }else{
                                    mRvComment.setVisibility(View.VISIBLE);
                                    commentAdapter.setData(comments);
                                }

                        });
                    }

                    @Override
                    public void onFailure(ApiError e) {
                        ToastUtils.showShort(CommentActivity.this,e.getMessage());
                    }
                });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (etComment != null) {
            ViewTreeObserver observer = etComment.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(() -> {
                });
            }
        }
    }
}
