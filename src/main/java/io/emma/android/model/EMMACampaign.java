/*
 * Base campaign model extended by the banner and ad-ball classes: a URL, a closable flag, a
 * numeric id, a times limit and a Type tag. It implements Serializable, so instances can be passed
 * through Java serialization.
 */
package io.emma.android.model;

import java.io.Serializable;

public class EMMACampaign implements Serializable {

    public enum Type {
        STARTVIEW,
        BANNER,
        ADBALL,
        STRIP,
        PUSH,
        COUPON,
        REDEEM_COUPON,
        CANCEL_COUPON,
        COUPON_VALID_REDEEMS,
        PROMOTAB,
        NATIVEAD
    }

    private String campaignUrl;
    /**
     * The boxed fields may be null until set; getCanClose maps a null flag to false, but getTimes
     * and getCampaignID return null as is.
     */
    private Boolean canClose;
    private Integer campaignID;
    private Integer times;

    private Type type;

    public String getCampaignUrl() {
        return campaignUrl;
    }

    public void setCampaignUrl(String campaignUrl) {
        this.campaignUrl = campaignUrl;
    }

    public Boolean getCanClose(){
        return canClose == null ? false : canClose;
    }

    public void setCanClose(Boolean canClose) {
        this.canClose = canClose;
    }

    public Integer getCampaignID() {
        return campaignID;
    }

    public void setCampaignID(Integer campaignID) {
        this.campaignID = campaignID;
    }

    public Integer getTimes() {
        return times;
    }

    public void setTimes(Integer times) {
        this.times = times;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
