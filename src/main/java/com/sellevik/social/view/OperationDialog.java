/*
 * Shows a bottom-aligned, full-width dialog with an optional title and a column of action buttons
 * added at run time. onCreate inflates the layout, sets up the window and finds the title and the
 * button container. addOperationButton then appends an optional divider and a button to that
 * container. Each button runs its listener, if any, and then dismisses the dialog.
 */
package com.sellevik.social.view;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.sellevik.social.R;

public class OperationDialog extends AppCompatDialog {

    private Context mContext;
    private String mTitle;
    /**
     * Assigned only in initView during onCreate, so addOperationButton must be called after the
     * dialog has been created, for example after show().
     */
    private LinearLayout llOperationButtons;

    public OperationDialog(Context context) {
        super(context, R.style.BottomDialogStyle);
        mContext = context;
    }

    public OperationDialog(Context context, String title) {
        super(context, R.style.BottomDialogStyle);
        mContext = context;
        mTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_operation);

        initWindow();
        initView();
    }

    private void initWindow() {
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            // A transparent window background lets the layout's own drawable show instead of the
            // theme's default.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void initView() {
        TextView tvDialogTitle = findViewById(R.id.tv_dialog_title);
        // Without a title, the title view keeps the text the layout gives it.
        if (mTitle != null) {
            tvDialogTitle.setText(mTitle);
        }
        llOperationButtons = findViewById(R.id.ll_operation_buttons);
    }

    public void addOperationButton(String text, int textColor, boolean isShowSepratorLine, View.OnClickListener clickListener) {


        // 分隔线
        if (isShowSepratorLine) {
            // The divider is 8dp tall and full width, and goes in before the button it separates.
            View line = new View(mContext);
            line.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dip2px(8)
            ));
            line.setBackgroundColor(ContextCompat.getColor(mContext,R.color.divider_line));
            llOperationButtons.addView(line);
        }

        // 按钮
        TextView button = new TextView(mContext);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dip2px(56)
        ));
        button.setText(text);
        button.setTextColor(textColor);
        button.setTextSize(18);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.dialog_button_style);

        button.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            // Dismissal follows the listener on the same click, so every button closes the dialog
            // whether or not a listener was given.
            dismiss();
        });

        llOperationButtons.addView(button);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 8dp at density 1.33 is 10.64,
     * which becomes 11.
     */
    private int dip2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
