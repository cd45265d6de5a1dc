/*
 * Loads a local image, or a video's cover frame, into an ImageView with Glide. loadMedia shows
 * only the placeholder when the file is missing. Otherwise it dispatches by extension: .mp4, .avi,
 * .mov and .mkv go to loadVideoCoverByGlide, and everything else goes to loadImage.
 * loadVideoCoverByRetriever is another cover loader: it grabs the first frame on a background
 * thread and posts it back to the view.
 */
package com.sellevik.social.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class GlideMediaLoader {

    /**
     * 判断文件是否为视频
     */
    private static boolean isVideoFile(String filePath) {
        // Suffix check on the lowercased path, so VIDEO.MP4 also counts as a video.
        if (filePath == null) {
            return false;
        }
        String lowerCasePath = filePath.toLowerCase();
        return lowerCasePath.endsWith(".mp4") ||
                lowerCasePath.endsWith(".avi") ||
                lowerCasePath.endsWith(".mov") ||
                lowerCasePath.endsWith(".mkv");
    }

    /**
     * 加载图片或视频封面
     *
     * @param context 上下文
     * @param path 文件路径
     * @param imageView 目标ImageView
     * @param placeholderResId 占位图资源ID
     */
    public static void loadMedia(Context context, String path, ImageView imageView, int placeholderResId) {
        // path must not be null; new File(null) throws NullPointerException.
        File file = new File(path);

        // 文件不存在时使用占位图
        if (!file.exists()) {
            // A zero resource id means no placeholder, so the view is left unchanged.
            if (placeholderResId != 0) {
                Glide.with(context)
                        .load(placeholderResId)
                        .into(imageView);
            }
            return;
        }

        // 判断文件类型并分别处理
        if (isVideoFile(path)) {
            loadVideoCoverByGlide(context, path, imageView, placeholderResId);
        } else {
            loadImage(context, path, imageView, placeholderResId);
        }
    }

    /**
     * 使用Glide加载图片
     */
    private static void loadImage(Context context, String path, ImageView imageView, int placeholderResId) {
        // The same id serves as the loading placeholder and the error image; DiskCacheStrategy.ALL
        // caches both the source and the transformed result.
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(context)
                .load(new File(path))
                .apply(options)
                .into(imageView);
    }

    /**
     * 使用Glide加载视频封面
     */
    private static void loadVideoCoverByGlide(Context context, String path, ImageView imageView, int placeholderResId) {
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        // asBitmap with a file Uri makes Glide decode a single frame of the video as a still
        // image.
        Glide.with(context)
                .asBitmap()
                .load(Uri.fromFile(new File(path)))
                .apply(options)
                .into(imageView);
    }

    /**
     * 使用MediaMetadataRetriever加载视频封面
     */
    private static void loadVideoCoverByRetriever(Context context, String path, ImageView imageView, int placeholderResId) {
        // 先设置占位图
        Glide.with(context)
                .load(placeholderResId)
                .into(imageView);

        // 异步加载视频封面
        new Thread(() -> {
            // The frame is extracted on this new thread; the bitmap is handed back through
            // imageView.post so Glide and the view are touched on the main thread.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap bitmap = null;

            try {
                retriever.setDataSource(path, new HashMap<>());
                // 获取第一帧
                bitmap = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // release runs even when setDataSource or getFrameAtTime failed; an
                    // IOException from release is rethrown unchecked on this worker thread.
                    retriever.release();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            // When no frame was obtained, the placeholder set at the start stays in place.
            if (bitmap != null) {
                Bitmap finalBitmap = bitmap;
                imageView.post(() -> {
                    Glide.with(context)
                            .load(finalBitmap)
                            .placeholder(placeholderResId)
                            .into(imageView);
                });
            }
        }).start();
    }
}
