package com.solvalio.android;

/**
 * tabIndex is null when the promo gives none.
 */
@Deprecated
public interface eMMaPromoFragmentInterface {
    void onAddeMMaTab(String url, String tabName, String tabImage, Integer tabIndex);
}
