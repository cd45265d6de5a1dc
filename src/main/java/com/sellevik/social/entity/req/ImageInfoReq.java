/*
 * Describes one image: its URL, int sort and type values, and its width and height as ints.
 */
package com.sellevik.social.entity.req;

public class ImageInfoReq {

    public String url;
    public int sort;
    public int type;
    public int width;
    public int height;
    public ImageInfoReq(String url, int sort, int type, int width, int height) {
        this.url = url;
        this.sort = sort;
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
