/*
 * In-app message listener that also receives a single native ad.
 */
package io.emma.android.interfaces;

import io.emma.android.model.EMMANativeAd;

public interface EMMANativeAdInterface extends EMMAInAppMessageInterface {
    public void onReceived(EMMANativeAd nativeAd);
}
