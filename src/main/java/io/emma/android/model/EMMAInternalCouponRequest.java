/*
 * Builds the "coupon"/"check" request; unlike the cancel and validredeems requests, it takes the
 * coupon id as an Integer.
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;

public class EMMAInternalCouponRequest extends EMMATransmitObject {

    public EMMAInternalCouponRequest(final EMMADevice currentDevice, final Integer couponId, final String customerId) {
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());

        // Either id may be null, and then that key is omitted from the request.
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
        return "check";
    }

    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    @Override
    public boolean removeOnError() {
        return true;
    }
}
