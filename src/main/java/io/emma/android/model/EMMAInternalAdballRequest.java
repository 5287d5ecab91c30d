/*
 * Builds the "adball"/"check" request to fetch an ad-ball, tagged with the caller's request id and
 * reported as an immediate operation.
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;

public class EMMAInternalAdballRequest extends EMMATransmitObject {

    public EMMAInternalAdballRequest(final EMMADevice currentDevice, final String label, final String requestId) {
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
        // The caller's request id becomes the custom request id; a null label is simply left out.
        setCustomRequestId(requestId);

        if (label != null) {
            setValue(EMMAKeysController.ServerKey.ADBALL_LABEL, label);
        }
    }

    @Override
    public String getType() {
        return "adball";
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
