/*
 * Coupon as read from JSON by Gson, whose SerializedName annotations map upper-case keys such as
 * ID and MAX_REDEEM onto these fields. The getters and setters read and write the fields directly,
 * with no checks.
 */
package io.emma.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class EMMACoupon {

    /**
     * A key absent from the JSON leaves the int fields at 0 and the Date and String fields null.
     */
    @SerializedName("ID")
    private int couponId;
    /**
     * CURRENT_REDEEMS and MAX_REDEEM are kept as separate counts, and nothing here keeps the
     * current count at or below the maximum.
     */
    @SerializedName("CURRENT_REDEEMS")
    private int currentRedemms;
    @SerializedName("BEGIN")
    private Date dateBegin;
    @SerializedName("END")
    private Date dateEnd;
    @SerializedName("IMAGE_URL")
    private String imageUrl;
    @SerializedName("DESCRIPTION")
    private String description;
    @SerializedName("TITLE")
    private String title;
    @SerializedName("MAX_REDEEM")
    private int maxRedeem;
    @SerializedName("OFFER_CODE")
    private String offerCode;

    public int getCouponId() {
        return couponId;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public int getCurrentRedemms() {
        return currentRedemms;
    }

    public void setCurrentRedemms(int currentRedemms) {
        this.currentRedemms = currentRedemms;
    }

    public Date getDateBegin() {
        return dateBegin;
    }

    public void setDateBegin(Date dateBegin) {
        this.dateBegin = dateBegin;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMaxRedeem() {
        return maxRedeem;
    }

    public void setMaxRedeem(int maxRedeem) {
        this.maxRedeem = maxRedeem;
    }

    public String getOfferCode() {
        return offerCode;
    }

    public void setOfferCode(String offerCode) {
        this.offerCode = offerCode;
    }
}
