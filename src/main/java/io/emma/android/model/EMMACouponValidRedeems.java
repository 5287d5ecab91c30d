/*
 * Builds the transmit request that asks for a coupon's valid redeems, with type "coupon" and
 * action "validredeems".
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;

public class EMMACouponValidRedeems extends EMMATransmitObject {

    public EMMACouponValidRedeems(final EMMADevice currentDevice, final String couponId, final String customerId) {
        setDevice(currentDevice);
        // getType and getAction are overridden below to return constants, and calling them here is
        // how the type and action get set.
        setType(getType());
        setAction(getAction());

        // A null id is left out of the request rather than sent as null.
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
        return "validredeems";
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
