/*
 * Holds the lowercase, dot-free file extensions treated as video.
 */
package com.sellevik.social.constant;

public class Constant {

    /**
     * 视频文件后缀（小写，不带点）
     */
    public static final String[] VIDEO_SUFFIX_ARRAY = {"mp4", "3gp", "mov", "avi", "mkv", "flv", "wmv", "m4v", "mpeg", "mpg", "rmvb", "rm", "webm", "ts"};
}
