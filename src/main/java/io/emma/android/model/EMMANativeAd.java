package io.emma.android.model;

import java.util.Map;

/**
 * Native ad content for the app to render; the CTA is the campaign URL.
 */
public class EMMANativeAd extends EMMACampaign {

    private String templateId;
    private int showOn;
    private String tag;
    private Map<String, EMMANativeAdField> nativeAdContent;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setShowOn(int showOn) {
        this.showOn = showOn;
    }

    /**
     * Same rule as banners: showOn 0 or negative opens the CTA in the in-app web view.
     */
    public boolean showOnWebView() {
        return showOn <= 0;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getCta() {
        return getCampaignUrl();
    }

    public Map<String, EMMANativeAdField> getNativeAdContent() {
        return nativeAdContent;
    }

    public void setNativeAdContent(Map<String, EMMANativeAdField> nativeAdContent) {
        this.nativeAdContent = nativeAdContent;
    }
}
