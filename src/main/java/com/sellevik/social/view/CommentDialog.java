package com.sellevik.social.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.sellevik.social.R;
import com.sellevik.social.utils.ToastUtils;

/**
 * 底部评论输入框。nickName 为空时是评论，否则是回复该用户
 */
public class CommentDialog extends AppCompatDialog {

    private final String mNickName;
    private OnSendCommentListener mListener;

    public interface OnSendCommentListener {
        void sendComment(String content);
    }

    public CommentDialog(Context context, String nickName) {
        super(context, R.style.BottomDialogStyle);
        mNickName = nickName;
    }

    public void setOnSendCommentListener(OnSendCommentListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_comment_input);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // 弹出时直接显示软键盘
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        EditText etComment = findViewById(R.id.et_comment_input);
        TextView tvSend = findViewById(R.id.tv_comment_send);
        if (TextUtils.isEmpty(mNickName)) {
            etComment.setHint(R.string.comment_hint);
        } else {
            etComment.setHint(getContext().getString(R.string.reply) + mNickName + "：");
        }
        etComment.requestFocus();
        tvSend.setOnClickListener(v -> {
            String content = etComment.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastUtils.showShort(getContext(), R.string.please_enter_comment);
                return;
            }
            if (mListener != null) {
                mListener.sendComment(content);
            }
            dismiss();
        });
    }
}
