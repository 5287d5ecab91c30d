/*
 * Legacy coupon callbacks, one method per outcome: list, failure, redemption, cancellation, single
 * coupon and valid redeem count.
 */
package com.solvalio.android;

import java.util.List;

@Deprecated
public interface eMMaCouponsInterface {
	void onCouponsReceived(List<eMMaCoupon> coupons);
	void onCouponsFailure();
	void onCouponRedemption(boolean success);
	void onCouponCancelled(boolean success);
	void onSingleCouponReceived(eMMaCoupon coupon);
	void onCouponValidRedeemsReceived(int validRedeems);
}
