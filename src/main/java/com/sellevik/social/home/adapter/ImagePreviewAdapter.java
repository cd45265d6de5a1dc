/*
 * Shows a list of image URLs as full-page, zoomable PhotoViews in a RecyclerView.
 * onCreateViewHolder builds each item in code, a FrameLayout wrapping a PhotoView that the holder
 * keeps, and onBindViewHolder loads the URL into it with Glide, scaled down to the screen size,
 * and makes a tap close the page. The context must be an ImagePreviewActivity, because the tap
 * handler casts it. getImageRotateDegree maps an EXIF orientation tag to a rotation in degrees.
 */
package com.sellevik.social.home.adapter;

import android.content.Context;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.sellevik.social.home.ImagePreviewActivity;

import java.io.IOException;
import java.util.List;

/**
 * 图片预览适配器
 */
public class ImagePreviewAdapter extends RecyclerView.Adapter<ImagePreviewAdapter.PreviewViewHolder> {
    /**
     * Used for building views, for Glide and for finishing the page on tap.
     */
    private final Context mContext;
    /**
     * Kept by reference, so later changes to the caller's list show up only after the adapter is
     * notified; null gives zero items.
     */
    private final List<String> mImageUrls;

    public ImagePreviewAdapter(Context context, List<String> imageUrls) {
        this.mContext = context;
        this.mImageUrls = imageUrls;
    }

    @Override
    public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建根布局
        FrameLayout rootLayout = new FrameLayout(mContext);
        // Both dimensions match the parent, so each item fills the whole page.
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // 创建PhotoView（用于显示图片，支持缩放）
        PhotoView photoView = new PhotoView(mContext);
        photoView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // FIT_CENTER keeps the whole image visible, letterboxed, before any zoom.
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rootLayout.addView(photoView);

        return new PreviewViewHolder(rootLayout, photoView);
    }

    @Override
    public void onBindViewHolder(PreviewViewHolder holder, int position) {
        String imageUrl = mImageUrls.get(position);
        PhotoView photoView = holder.mPhotoView;

        // 点击退出预览
        photoView.setOnClickListener(v -> ((ImagePreviewActivity) mContext).finish());

        // 加载图片
        Glide.with(mContext)
                .load(imageUrl)
                .apply(new RequestOptions()
                        .fitCenter() // 居中适配
                        .override(mContext.getResources().getDisplayMetrics().widthPixels,
                                mContext.getResources().getDisplayMetrics().heightPixels) // 压缩尺寸到屏幕大小
                        .error(android.R.drawable.ic_menu_report_image)
                        .diskCacheStrategy(DiskCacheStrategy.ALL) // 缓存原图和处理后的图
                )
                .into(photoView);
    }

    @Override
    public int getItemCount() {
        return mImageUrls == null ? 0 : mImageUrls.size();
    }

    /**
     * 获取图片旋转角度
     */
    private int getImageRotateDegree(String imagePath) {
        // Stays 0 for normal or any other orientation value, and when the file can't be read.
        int degree = 0;
        try {
            // Reads the EXIF tags of a local file path; if the file can't be opened, an
            // IOException is thrown and caught below.
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * ViewHolder类
     */
    static class PreviewViewHolder extends RecyclerView.ViewHolder {
        /**
         * Kept so binding reaches the PhotoView without searching inside the FrameLayout.
         */
        PhotoView mPhotoView;

        public PreviewViewHolder(View itemView, PhotoView photoView) {
            super(itemView);
            this.mPhotoView = photoView;
        }
    }
}
