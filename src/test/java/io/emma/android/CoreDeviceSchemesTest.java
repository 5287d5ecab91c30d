/*
 * Checks which links clicked in the SDK's web view leave it as an ACTION_VIEW intent: only those
 * whose scheme is listed, either through setUrlSchemeForWebView or the session configuration's
 * deep-link schemes. sdkWebView opens EMMAWebViewActivity on a backend page and returns its web
 * view; opensApp calls the view's client directly and reports whether an activity was started.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvalio.android.eMMa;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import io.emma.android.activities.EMMAWebViewActivity;

/** URL schemes that an SDK web view opens as the app. */
public class CoreDeviceSchemesTest extends SdkTestCase {

    private WebView sdkWebView() {
        Intent intent = EMMAWebViewActivity.makeIntent(app(), backend().url() + "static/page.html", true, null);
        return Robolectric.buildActivity(EMMAWebViewActivity.class, intent).setup().get().findViewById(R.id.emma_webview);
    }

    private boolean opensApp(WebView webView, String link) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Called directly instead of loading the link, so the decision is taken without any page
        // load.
        boolean handled = client.shouldOverrideUrlLoading(webView, link);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        // No started activity means the link stayed in the view or was dropped; the returned flag
        // is not checked in that case.
        if (opened == null) return false;
        assertTrue(handled);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());
        return true;
    }

    @Test
    public void onlyTheAppsSchemesOpenTheApp() {
        eMMa.setUrlSchemeForWebView("shopapp");
        WebView webView = sdkWebView();
        // An http page on the backend stays inside the web view.
        assertFalse(opensApp(webView, backend().url() + "static/other.html"));
        // otherapp is not a listed scheme, so it opens nothing.
        assertFalse(opensApp(webView, "otherapp://cart"));
        assertTrue(opensApp(webView, "shopapp://cart"));
    }

    @Test
    @Config(application = SdkTestApp.NoSession.class)
    public void configurationSchemesOpenTheApp() {
        EMMA.getInstance().startSession(new EMMA.Configuration.Builder(app()).setSessionKey(SdkTestApp.SESSION_KEY)
                .setUrlBase(backend().url()).setDeepLinkSchemes("shopapp").build());
        WebView webView = sdkWebView();
        assertFalse(opensApp(webView, "otherapp://cart"));
        assertTrue(opensApp(webView, "shopapp://cart"));
    }
}
