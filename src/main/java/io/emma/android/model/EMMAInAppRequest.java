/*
 * Carries optional parameters for requesting an in-app message: an id, a label and a native ad
 * template id.
 */
package io.emma.android.model;

/** Provides a specific in-app message id to be displayed. */
@SuppressWarnings("unused")
public class EMMAInAppRequest {

    private String inAppMessageId;
    private String label;
    /**
     * Protected, so subclasses can read and set the template id directly while the public
     * accessors stay deprecated.
     */
    protected String nativeAdTemplateId;

    public EMMAInAppRequest() {}

    public String getInAppMessageId() {
        return inAppMessageId;
    }

    public void setInAppMessageId(final String inAppMessageId) {
        this.inAppMessageId = inAppMessageId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    @Deprecated
    public String getNativeAdTemplateId() {
        return nativeAdTemplateId;
    }

    @Deprecated
    public void setNativeAdTemplateId(final String nativeAdTemplateId) {
        this.nativeAdTemplateId = nativeAdTemplateId;
    }
}
