/*
 * Builds the coupon redeem operation: type coupon and action redeem, with the coupon and customer
 * ids as values when they are given.
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;

/**
 * Redeems a coupon for a customer.
 */
public class EMMAInternalRedeemCouponRequest extends EMMATransmitObject {

    public EMMAInternalRedeemCouponRequest(final EMMADevice currentDevice, final String couponId, final String customerId) {
        setDevice(currentDevice);
        // The type and action fields are set from the overridable getters, so they carry the
        // constants those getters return below.
        setType(getType());
        setAction(getAction());

        // A null id is left out of the values rather than sent.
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
        return "redeem";
    }

    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    /**
     * Returns false, unlike the check requests, so a failed redeem is not removed on error.
     */
    @Override
    public boolean removeOnError() {
        return false;
    }
}
