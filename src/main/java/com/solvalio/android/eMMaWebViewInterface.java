package com.solvalio.android;

import java.io.Serializable;

/**
 * Serializable because it travels in the web view activity's intent.
 */
@Deprecated
public interface eMMaWebViewInterface extends Serializable {
    void oneMMaWebviewClick(String url);
}
