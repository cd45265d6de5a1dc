/*
 * One media item by size, URL and type; isVertical is true only when height is greater than width,
 * so a square counts as not vertical.
 */
package com.sellevik.social.entity;

public class MomentMedia {

    public int width;
    public int height;
    public String url;
    public String type;


    public boolean isVertical(){
        return height > width;
    }
}
