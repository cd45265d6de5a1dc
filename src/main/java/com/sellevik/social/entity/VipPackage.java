/*
 * One VIP plan with a duration, a price held as a double, and whether it starts out selected.
 */
package com.sellevik.social.entity;

public class VipPackage {

    public boolean isSelected;
    public long duration;
    public double price;

    public VipPackage(long duration, double price, boolean isSelected) {
        this.duration = duration;
        this.price = price;
        this.isSelected = isSelected;
    }

}
