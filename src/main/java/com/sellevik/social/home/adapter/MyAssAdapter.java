/*
 * Grid adapter that keeps the full-size image URLs in the same order as the ImageInfo list, and on
 * tap opens ImagePreviewActivity at the tapped index after the base handling has run.
 */
package com.sellevik.social.home.adapter;

import android.content.Context;

import com.assionhonty.lib.assninegridview.AssNineGridView;
import com.assionhonty.lib.assninegridview.AssNineGridViewAdapter;
import com.assionhonty.lib.assninegridview.ImageInfo;
import com.sellevik.social.home.ImagePreviewActivity;

import java.util.ArrayList;
import java.util.List;

public class MyAssAdapter extends AssNineGridViewAdapter {

    private Context mContext;
    /**
     * Filled in constructor order, so an index into the grid maps straight to the same index here.
     */
    private List<String> imgList = new ArrayList<>();
    public MyAssAdapter(Context context, List<ImageInfo> imageInfo) {
        super(context, imageInfo);
        mContext = context;
        initList(imageInfo);
    }

    @Override
    public void onImageItemClick(Context context, AssNineGridView gridView, int index, List<ImageInfo> imageInfo) {
        // The base click handling runs before the preview activity is started.
        super.onImageItemClick(context, gridView, index, imageInfo);
        ImagePreviewActivity.start(context, imgList, index);
    }

    private void initList(List<ImageInfo> imageInfo) {
        for (ImageInfo info : imageInfo) {
            imgList.add(info.bigImageUrl);
        }
    }
}
