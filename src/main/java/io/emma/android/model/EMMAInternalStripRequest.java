/*
 * Builds an immediate strip check operation that carries the caller's request id, with a label
 * only when one is given.
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;

/**
 * Immediate check for a strip, optionally filtered by label.
 */
public class EMMAInternalStripRequest extends EMMATransmitObject {

    public EMMAInternalStripRequest(final EMMADevice currentDevice, final String label, final String requestId) {
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
        setCustomRequestId(requestId);

        // A null label leaves STRIP_LABEL out, which gives an unfiltered check.
        if (label != null) {
            setValue(EMMAKeysController.ServerKey.STRIP_LABEL, label);
        }
    }

    @Override
    public String getType() {
        return "strip";
    }

    @Override
    public String getAction() {
        return "check";
    }

    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    /**
     * Returns true, so a failed check is removed on error instead of kept.
     */
    @Override
    public boolean removeOnError() {
        return true;
    }
}
