package io.emma.android.net;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvalio.android.eMMaWebViewInterface;

import io.emma.android.EMMA;
import io.emma.android.controllers.EMMADeepLinkController;
import io.emma.android.utils.EMMAUrlUtils;

import java.util.List;

/**
 * Keeps http(s) links inside the web view and opens the configured deep-link schemes (every other
 * scheme when none is configured) as a deep link; links of other schemes are dropped.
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
        List<String> schemes = EMMA.getInstance().getUrlSchemesForWebView();
        if (schemes != null && !schemes.contains(Uri.parse(url).getScheme())) {
            return true;
        }
        new EMMADeepLinkController(context).execute(url);
        if (delegate != null) {
            delegate.oneMMaWebviewClick(url);
        }
        onDeepLinkOpened();
        return true;
    }
}
