// Stand-in for the AssNineGridView library's clickable adapter: a tap shows the big image full
// screen (loaded through the grid's ImageLoader); a tap on it closes it.
package com.assionhonty.lib.assninegridview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.List;

public class AssNineGridViewClickAdapter extends AssNineGridViewAdapter {

    public AssNineGridViewClickAdapter(Context context, List<ImageInfo> imageInfo) {
        super(context, imageInfo);
    }

    @Override
    public void onImageItemClick(Context context, AssNineGridView gridView, int index, List<ImageInfo> imageInfo) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> dialog.dismiss());
        String url = imageInfo.get(index).bigImageUrl;
        Bitmap cached = AssNineGridView.sImageLoader.getCacheImage(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
        } else {
            AssNineGridView.sImageLoader.onDisplayImage(context, imageView, url);
        }
        dialog.setContentView(imageView);
        dialog.show();
    }
}
