package io.emma.android.model;

import java.util.List;

/**
 * Payload of one tracker result; inAppResponse is read through InAppResponseAdapter.
 */
public class EMMAResponse {
    public String status;
    public EMMARuleResponse rule;
    public EMMAInAppResponse inAppResponse;
    public EMMANativeAdResponse nativeAdResponse;
    public List<EMMANativeAdResponse> nativeAdsResponse;
    public EMMASessionConfigResponse config;
}
