/*
 * Path helpers. isVideo compares a path's extension, trimmed and lowercased, with
 * Constant.VIDEO_SUFFIX_ARRAY. getImageSizeFromFile reads an image's width and height from its
 * header without decoding the pixels.
 */
package com.sellevik.social.utils;

import android.graphics.BitmapFactory;

import com.sellevik.social.constant.Constant;

import java.io.File;

public class FileUtils {

    public static boolean isVideo(String path) {
        String fileSuffix = getFileSuffix(path);
        if (fileSuffix.trim().isEmpty()) {
            return false;
        }
        fileSuffix = fileSuffix.trim().toLowerCase();
        for (String string : Constant.VIDEO_SUFFIX_ARRAY) {
            if (string.equals(fileSuffix)) {
                return true;
            }
        }
        return false;
    }

    private static String getFileSuffix(String path) {
        // A null path or one without a dot gives an empty suffix, which isVideo treats as not a
        // video.
        if (path != null) {
            if (path.contains(".")) {
                return path.substring(path.lastIndexOf(".") + 1);
            }
        }
        return "";
    }

    /**
     * 获取图片的宽高尺寸
     *
     * @param imagePath 图片文件路径
     * @return 包含宽高的一维整型数组，0为宽度，1为高度；
     *         如果路径无效返回null，无法获取尺寸返回{0, 0}
     */
    public static int[] getImageSizeFromFile(String imagePath) {
        if (imagePath == null || imagePath.isEmpty()) {
            return null;
        }

        File imageFile = new File(imagePath);
        if (!imageFile.exists() || !imageFile.isFile()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight and return no
        // bitmap, so large images cost no pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int width = options.outWidth;
        int height = options.outHeight;

        if (width > 0 && height > 0) {
            return new int[]{width, height};
        }

        // Non-positive dimensions mean the header could not be read as an image; the result is
        // then {0, 0}.
        return new int[]{0, 0};
    }
}
