package com.sellevik.social.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 可折叠文本：超过 MAX_LINES 行时折叠并显示“展开”，点击切换展开/收起
 */
public class ExpandTextView extends AppCompatTextView {

    private static final int MAX_LINES = 2;
    private static final String EXPAND = "展开";
    private static final String COLLAPSE = "收起";

    private String mText = "";
    private boolean isExpanded;

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpandText(String text) {
        mText = text == null ? "" : text;
        isExpanded = false;
        if (getWidth() > 0) {
            updateText();
        } else {
            setText(mText);
            post(this::updateText);
        }
    }

    private void updateText() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            setText(mText);
            return;
        }
        StaticLayout layout = StaticLayout.Builder.obtain(mText, 0, mText.length(), getPaint(), width).build();
        if (layout.getLineCount() <= MAX_LINES) {
            // 不需要折叠时不拦截点击，交给外层
            setOnClickListener(null);
            setClickable(false);
            setText(mText);
            return;
        }
        setOnClickListener(v -> {
            isExpanded = !isExpanded;
            updateText();
        });
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String suffix;
        if (isExpanded) {
            builder.append(mText).append(" ");
            suffix = COLLAPSE;
        } else {
            // 最后一行留出“…展开”的位置
            int lineStart = layout.getLineStart(MAX_LINES - 1);
            int lineEnd = layout.getLineEnd(MAX_LINES - 1);
            float available = width - getPaint().measureText("…" + EXPAND);
            int count = getPaint().breakText(mText, lineStart, lineEnd, true, Math.max(available, 0), null);
            builder.append(mText.substring(0, lineStart + count).trim()).append("…");
            suffix = EXPAND;
        }
        int start = builder.length();
        builder.append(suffix);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#95989F")), start, builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(builder);
    }
}
