/*
 * Native ad listener that receives the ads together as one list.
 */
package io.emma.android.interfaces;

import io.emma.android.model.EMMANativeAd;

import java.util.List;

public interface EMMABatchNativeAdInterface extends EMMAInAppMessageInterface {
    public void onBatchReceived(List<EMMANativeAd> nativeAds);
}
