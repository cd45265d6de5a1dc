// Stand-in for the AssNineGridView library's adapter: holds the images; a tap on one calls
// onImageItemClick, which does nothing here.
package com.assionhonty.lib.assninegridview;

import android.content.Context;

import java.util.List;

public class AssNineGridViewAdapter {

    final List<ImageInfo> imageInfo;

    public AssNineGridViewAdapter(Context context, List<ImageInfo> imageInfo) {
        this.imageInfo = imageInfo;
    }

    public void onImageItemClick(Context context, AssNineGridView gridView, int index, List<ImageInfo> imageInfo) {
    }
}
