package io.emma.android.net;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvalio.android.eMMaWebViewInterface;

import io.emma.android.controllers.EMMADeepLinkController;
import io.emma.android.utils.EMMAUrlUtils;

/**
 * Keeps http(s) links inside the web view and opens every other scheme, the configured deep-link
 * schemes among them, as a deep link.
 */
public abstract class EMMAWebViewClient extends WebViewClient {

    private final Context context;
    private final eMMaWebViewInterface delegate;

    public EMMAWebViewClient(Context context) {
        this(context, null);
    }

    public EMMAWebViewClient(Context context, eMMaWebViewInterface delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    /**
     * Called after a link has been opened as a deep link.
     */
    public abstract void onDeepLinkOpened();

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (EMMAUrlUtils.isWebAddress(url)) {
            return false;
        }
        new EMMADeepLinkController(context).execute(url);
        if (delegate != null) {
            delegate.oneMMaWebviewClick(url);
        }
        onDeepLinkOpened();
        return true;
    }
}
