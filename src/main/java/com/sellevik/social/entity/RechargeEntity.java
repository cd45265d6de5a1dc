/*
 * One recharge option with a display name, a long value and a selection flag.
 */
package com.sellevik.social.entity;

public class RechargeEntity {

    public boolean isSelected;
    public String chargeName;
    public long chargeValue;
}
