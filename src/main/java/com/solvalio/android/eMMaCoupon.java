/*
 * Mutable holder for one coupon in the legacy shape, with plain getters and setters over its ID,
 * redemption counts, offer code, title, description, image URL and validity dates; convertToLegacy
 * builds one by copying each field from an EMMACoupon.
 */
package com.solvalio.android;

import io.emma.android.model.EMMACoupon;

import java.util.Date;

@Deprecated
public class eMMaCoupon {
	private int couponId;
	/**
	 * currentRedemms and maxRedeem are separate counts; nothing in this class compares them or
	 * keeps one below the other.
	 */
	private int currentRedemms;
	
	private String offerCode;
	private String title;
	private String description;
	
	private int maxRedeem;
	private String imageUrl;
	
	/**
	 * The dates start null and stay null unless set or copied in.
	 */
	private Date dateBegin;
	private Date dateEnd;
	
	public int getCouponId() { return couponId; }
	public void setCouponId(int couponId) { this.couponId = couponId;}
		
	public String getOfferCode() { 
		return offerCode; 
	}

	public void setOfferCode(String offerCode) { 
		this.offerCode = offerCode;
	}

	public int getMaxRedeem() {
		return maxRedeem;
	}

	public void setMaxRedeem(int maxRedeem) {
		this.maxRedeem = maxRedeem;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public Date getDateEnd() {
		return dateEnd;
	}
	
	public void setDateEnd(Date dateEnd) {
		this.dateEnd = dateEnd;
	}
	
	public Date getDateBegin() {
		return dateBegin;
	}
	
	public void setDateBegin(Date dateBegin) {
		this.dateBegin = dateBegin;
	}
	
	public int getCurrentRedemms() {
		return currentRedemms;
	}
	
	public void setCurrentRedemms(int currentRedemms) {
		this.currentRedemms = currentRedemms;
	}

	/**
	 * Copies field by field through the setters, storing whatever Date references EMMACoupon's
	 * getters return without copying them here; a null object throws NullPointerException at the
	 * first getter call.
	 */
	public static eMMaCoupon convertToLegacy(final EMMACoupon object) {
		eMMaCoupon legacyObject = new eMMaCoupon();
		legacyObject.setCouponId(object.getCouponId());
		legacyObject.setCurrentRedemms(object.getCurrentRedemms());
		legacyObject.setDateBegin(object.getDateBegin());
		legacyObject.setDateEnd(object.getDateEnd());
		legacyObject.setDescription(object.getDescription());
		legacyObject.setImageUrl(object.getImageUrl());
		legacyObject.setMaxRedeem(object.getMaxRedeem());
		legacyObject.setOfferCode(object.getOfferCode());
		legacyObject.setTitle(object.getTitle());
		return legacyObject;
	}
}
