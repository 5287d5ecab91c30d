package com.solvalio.android;

import android.app.Activity;

import java.io.Serializable;

/**
 * Serializable because it travels in the promo tab activity's intent.
 */
@Deprecated
public interface eMMaOnBackInterface extends Serializable {
    void onBack(Activity activity);
}
