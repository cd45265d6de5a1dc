/*
 * Shows a full-screen dialog that lists share targets in a two-column grid and reports taps to a
 * listener. The inner adapter reads the caller's list both for the item count and for each bound
 * cell. onCreate inflates the layout and sets up the grid, and showDialog shows the dialog only if
 * the owning Activity is not finishing. Tapping a cell passes its entity, view and position to
 * OnShareItemClickListener; the close icon dismisses the dialog.
 */
package com.sellevik.social.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevik.social.R;
import com.sellevik.social.entity.ShareItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 *  分享dialog
 */

public class ShareAppDialog extends Dialog {

    /**
     * Replaced by the constructor's argument, so the adapter reads the caller's list directly;
     * changes made to it later show only after the adapter rebinds.
     */
    private List<ShareItemEntity> mShareItemEntities = new ArrayList<>();

    /**
     * Kept so showDialog can cast it to Activity, which means the dialog must be built with an
     * Activity context.
     */
    private Context mContext;
    private OnShareItemClickListener shareItemClickListener;

    public ShareAppDialog(@NonNull Context context,List<ShareItemEntity> shareItemEntities, OnShareItemClickListener listener) {
        super(context, R.style.dialogCustom);
        mShareItemEntities = shareItemEntities;
        mContext = context;
        shareItemClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_share_file);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
        initViews();
    }

    public void showDialog() {
        // A finishing Activity can no longer host a new window, so nothing is shown then; the
        // isShowing check stops a second call from showing the dialog again.
        if (!((Activity) mContext).isFinishing()) {
            if (!this.isShowing()) {
                show();
                WindowManager.LayoutParams p = this.getWindow().getAttributes();
                // The size is set after show() so the window fills the screen in both directions.
                p.height = ViewGroup.LayoutParams.MATCH_PARENT;
                p.width = ViewGroup.LayoutParams.MATCH_PARENT;
                this.getWindow().setAttributes(p);
            }
        }
    }


    private void initViews() {
        ImageView ivClose = findViewById(R.id.dialog_select_file_tv);
        RecyclerView recyclerView = findViewById(R.id.dialog_select_file_recycler);

        ivClose.setOnClickListener(view -> dismiss());

        // Two columns: for five items the grid has three rows, and the last row holds one cell.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setAdapter(new MyAdapter());
    }


    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyHolder> {
        private MyAdapter() {
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_share_type, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            // The click listener below captures position from this bind and reads the entity again
            // with it when tapped.
            final ShareItemEntity shareEntity = mShareItemEntities.get(position);
            holder.ivCover.setImageResource(shareEntity.resId);
            holder.tvName.setText(shareEntity.des);

            
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shareItemClickListener != null) {
                        shareItemClickListener.onItemClick(mShareItemEntities.get(position),v,position,"123456");
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return mShareItemEntities.size();
        }

        public class MyHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            ImageView ivCover;

            MyHolder(View itemView) {
                super(itemView);
                // Looks up the name and icon views once per holder so every later bind reuses
                // them.
                tvName = itemView.findViewById(R.id.item_mj_type_tv);
                ivCover = itemView.findViewById(R.id.item_mj_type_iv);
            }
        }
    }

    /**
     *  设定好share事件回调的方法
     */

    public interface OnShareItemClickListener {
        /**
         * pid receives whatever string the caller passes; this dialog passes a fixed literal.
         */
        void onItemClick(ShareItemEntity entity, View view, int position, String pid);
    }

}
