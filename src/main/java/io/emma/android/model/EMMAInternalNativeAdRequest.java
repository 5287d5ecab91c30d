/*
 * Builds the "native_ad"/"check" request from an EMMANativeAdRequest. The template id serves as
 * both the custom request id and a sent value, the label is added when present, and the batch flag
 * is added only when true.
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;

public class EMMAInternalNativeAdRequest extends EMMATransmitObject {

    public EMMAInternalNativeAdRequest(final EMMADevice currentDevice, final EMMANativeAdRequest params) {
        init(currentDevice, params);
    }

    private void init(final EMMADevice currentDevice, final EMMANativeAdRequest params) {
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
        // params must be non-null; because its template id is also the custom request id, two
        // requests for the same template share that id.
        setCustomRequestId(params.getTemplateId());
        setValue(EMMAKeysController.ServerKey.NATIVEAD_TEMPLATE_ID, params.getTemplateId());
        if (params.getLabel() != null) {
            setValue(EMMAKeysController.ServerKey.NATIVEAD_LABEL, params.getLabel());
        }
        // A false batch flag is left out rather than sent as false.
        if (params.isBatch()) {
            setValue(EMMAKeysController.ServerKey.NATIVEAD_BATCH, true);
        }
    }

    @Override
    public String getType() {
        return "native_ad";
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
