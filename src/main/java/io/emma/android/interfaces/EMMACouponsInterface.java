package io.emma.android.interfaces;

import io.emma.android.model.EMMACoupon;

import java.util.List;

/**
 * A single coupon arrives as a one-element list in onCouponsReceived.
 */
public interface EMMACouponsInterface {
    public void onCouponsReceived(List<EMMACoupon> coupons);

    public void onCouponsFailure();

    public void onCouponRedemption(boolean success);

    public void onCouponCancelled(boolean success);

    public void onCouponValidRedeemsReceived(int validRedeems);
}
