package io.emma.android.model;

/**
 * Request for the native ads of one template, one ad or a batch.
 */
public class EMMANativeAdRequest extends EMMAInAppRequest {

    private boolean batch;

    public EMMANativeAdRequest() {}

    public String getTemplateId() {
        return nativeAdTemplateId;
    }

    public void setTemplateId(final String templateId) {
        this.nativeAdTemplateId = templateId;
    }

    public boolean isBatch() {
        return batch;
    }

    public void setBatch(final boolean batch) {
        this.batch = batch;
    }
}
