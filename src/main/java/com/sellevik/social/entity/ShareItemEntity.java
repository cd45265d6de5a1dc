/*
 * One share target with an icon resource id and a description; the constructor does not set isApp,
 * so it starts false, and toString leaves it out.
 */
package com.sellevik.social.entity;

public class ShareItemEntity {
    public int resId;
    public boolean isApp;
    public String des;

    public ShareItemEntity(int resId, String des) {
        this.resId = resId;
        this.des = des;
    }

    @Override
    public String toString() {
        return "ShareItem{" +
                "resId=" + resId +
                ", des='" + des + '\'' +
                '}';
    }
}
