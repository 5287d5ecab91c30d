package com.solvalio.android;

/**
 * onBannerShow receives false when the banner was not shown.
 */
@Deprecated
public interface eMMaBannerInterface {
	
	/**
	 * After the banner has loaded, this method is called
	 * 
	 * @param shown 	If the banner was shown.
	 */
	void onBannerShow(boolean shown);
}
