/*
 * Builds the "coupon"/"cancel" request for a coupon and a customer, adding each id only when it is
 * non-null.
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;

public class EMMAInternalCancelCouponRequest extends EMMATransmitObject {

    public EMMAInternalCancelCouponRequest(final EMMADevice currentDevice, final String couponId, final String customerId) {
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());

        if (couponId != null) {
            setValue(EMMAKeysController.ServerKey.COUPON_ID, couponId);
        }
        if (customerId != null) {
            setValue(EMMAKeysController.ServerKey.CUSTOMER_ID, customerId);
        }
    }

    @Override
    public String getType() {
        return "coupon";
    }

    @Override
    public String getAction() {
        return "cancel";
    }

    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    @Override
    public boolean removeOnError() {
        // Returns false, unlike the coupon check and validredeems requests, which share its
        // "coupon" type but return true.
        return false;
    }
}
