/*
 * Shows the users who liked a post as a grid of square avatars loaded by Glide with rounded
 * corners. The owner calls calculateItemSize with the RecyclerView. It waits for a laid-out width
 * if needed, divides it by SPAN_COUNT into itemSize and rebinds every row. onBindViewHolder then
 * forces each avatar view to that square size, and Glide decodes the image at the same size.
 */
package com.sellevik.social.moment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.sellevik.social.R;
import com.sellevik.social.entity.LikeEntity;
import com.sellevik.social.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.ViewHolder> {

    /**
     * Divisor for the available width: 1000 px gives 100 px items, and 1005 px also gives 100 px
     * because the integer division truncates.
     */
    private static final int SPAN_COUNT = 10;           // 固定列数
    private static final int SPACING_DP = 4;            // 间距dp
    private static final int ROUND_DP = 4;              // 圆角dp

    /**
     * Held by reference: setData and the two-argument constructor keep the caller's list itself,
     * not a copy.
     */
    private List<LikeEntity> data = new ArrayList<>();
    private Context context;

    public LikesAdapter(Context context) {
        this.context=context;
    }

    public LikesAdapter(Context context, List<LikeEntity> dataList) {
        this.context=context;
        this.data = dataList == null ? new ArrayList<>() : dataList;
    }

    /**
     * 更新数据
     */
    public void setData(List<LikeEntity> dataList) {
        data = dataList == null ? new ArrayList<>() : dataList;
        // Rebinds every row because the whole list may have changed.
        notifyDataSetChanged();
    }

    /**
     * Stays 0 until calculateItemSize sees a laid-out width; rows bound while it is 0 keep the size
     * from the item layout.
     */
    private int itemSize; // 存储计算出的item尺寸

    // 初始化方法中计算尺寸
    public void calculateItemSize(RecyclerView recyclerView) {
        if (recyclerView == null) return;

        // 获取RecyclerView的可用宽度（排除内边距）
        int availableWidth = recyclerView.getWidth()
                - recyclerView.getPaddingLeft()
                - recyclerView.getPaddingRight();

        // 如果宽度还未计算完成，添加回调
        if (availableWidth <= 0) {
            // Before the first layout the width is 0, so the calculation is retried after layout;
            // if the width is still not positive then, a new listener is registered and it tries
            // again.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed before recalculating so this listener fires once; otherwise
                            // every later layout pass would recompute and rebind all rows.
                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            calculateItemSize(recyclerView);
                        }
                    }
            );
        } else {
            // 计算item尺寸（10等分）
            itemSize = availableWidth / SPAN_COUNT;
            // Rows bound before the size was known still have the layout's size, so all of them
            // are rebound to pick up itemSize.
            notifyDataSetChanged(); // 重新绑定视图
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_likes_head, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LikeEntity item = data.get(position);
        String imgUrl = item.likesUserHeadImg;

        // 确保尺寸已计算
        if (itemSize > 0) {
            // Sized on every bind, so holders created before calculateItemSize are squared too.
            ViewGroup.LayoutParams params = holder.ivHeader.getLayoutParams();
            params.width = itemSize;
            params.height = itemSize;
            holder.ivHeader.setLayoutParams(params);
        }

        // 传递itemSize给加载方法
        loadRoundImage(holder.ivHeader, imgUrl, ROUND_DP, itemSize);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * 加载圆角图片（无边框）
     */
    private void loadRoundImage(ImageView imageView, String url, int radiusDp, int itemSize) {
        // RoundedCorners takes pixels, so the dp radius is converted first.
        int radiusPx = DisplayUtils.dp2px(context, radiusDp);
        // Glide decodes at itemSize by itemSize, so once the size is known the image comes out at
        // the cell's pixel size rather than its full resolution.
        RequestOptions options = new RequestOptions()
                .transform(new RoundedCorners(radiusPx))
                .override(itemSize, itemSize) // 使用实际尺寸加载
                .centerCrop()
                .skipMemoryCache(false);

        Glide.with(context)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * Looks up the avatar view once per inflated item so that binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivHeader;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivHeader = itemView.findViewById(R.id.iv_header);
        }
    }
}
