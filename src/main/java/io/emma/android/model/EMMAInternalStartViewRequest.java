/*
 * Builds an immediate startview check operation that carries the caller's request id, adding the
 * label only when one is given.
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;

/**
 * Immediate check for a start view, optionally filtered by label.
 */
public class EMMAInternalStartViewRequest extends EMMATransmitObject {

    public EMMAInternalStartViewRequest(final EMMADevice currentDevice, final String label, final String requestId) {
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
        setCustomRequestId(requestId);

        // A null label leaves WEBVIEW_LABEL out, so the check goes without a label filter.
        if (label != null) {
            setValue(EMMAKeysController.ServerKey.WEBVIEW_LABEL, label);
        }
    }

    @Override
    public String getType() {
        return "startview";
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
