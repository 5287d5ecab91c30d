/*
 * Builds the "banner"/"check" request, using the caller's request id as its custom request id.
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;

public class EMMAInternalBannerRequest extends EMMATransmitObject {

    public EMMAInternalBannerRequest(final EMMADevice currentDevice, final String label, final String requestId) {
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
        setCustomRequestId(requestId);

        // A label is sent only when given; without one the request carries just the device, type,
        // action and request id.
        if (label != null) {
            setValue(EMMAKeysController.ServerKey.BANNER_LABEL, label);
        }
    }

    @Override
    public String getType() {
        return "banner";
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
