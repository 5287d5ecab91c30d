/*
 * Hosts a WebView, inflated from a layout, for in-app message content. update either loads a web
 * address with preset settings or hands a non-web URL to the deep link controller. A client set
 * beforehand through setEMMAWebViewClient is attached to the web view or told that a deep link
 * opened. Touches are only observed, never intercepted, and a press that ends without moving
 * counts as a click for the Interaction callback.
 */
package io.emma.android.messaging;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import io.emma.android.R;
import io.emma.android.controllers.EMMADeepLinkController;
import io.emma.android.net.EMMAWebViewClient;
import io.emma.android.utils.EMMAUrlUtils;

/**
 * Custom view that shows a webview for in-app messages.
 * Links that are not web addresses are opened as deep links instead.
 */
public class EMMAWebView extends RelativeLayout {

    public interface Interaction {
        /**
         * Called when the user taps the visible part of the layout.
         */
        void onClick();
    }

    /* UI Components */
    private WebView webview;

    /* Controllers */
    private EMMAWebViewClient webViewClient;

    /* Layout interactions */
    private Interaction interactionClick;

    /**
     * A movement limit in pixels, checked on each axis: moving farther than this from the press
     * point stops the touch from counting as a click.
     */
    private final float SCROLL_THRESHOLD = 10;
    private boolean isOnClick;
    private float mDownX;
    private float mDownY;

    /**
     * Static, so a single value is shared by every instance.
     */
    public static String campaignId;

    public EMMAWebView(Context context) {
        super(context);
        init();
    }

    public EMMAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /** @noinspection unused*/
    public EMMAWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EMMAWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /** @noinspection ConstantConditions*/
    private void init() {
        inflate(getContext(), R.layout.emma_webview, this);
        webview = this.findViewById(R.id.emma_webview);
        webview.setWebChromeClient(new WebChromeClient());
    }

    public void setInteractionClick(Interaction interactionClick) {
        this.interactionClick = interactionClick;
    }

    /**
     * Zoom settings are only ever switched on. A call with withZoom false does not turn off zoom
     * enabled by an earlier call. The client must be set before this call, because it is attached
     * or notified here.
     */
    public void update(String url, boolean withZoom) {
        if (!EMMAUrlUtils.isWebAddress(url)) {
            EMMADeepLinkController deeplinkController = new EMMADeepLinkController(getContext());
            deeplinkController.execute(url);
            if (webViewClient != null){
                webViewClient.onDeepLinkOpened();
            }
        } else {
            if (withZoom) {
                webview.getSettings().setBuiltInZoomControls(true);
                webview.getSettings().setSupportZoom(true);
                webview.getSettings().setLoadWithOverviewMode(true);
                webview.getSettings().setUseWideViewPort(true);
            }
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webview.setVerticalScrollBarEnabled(true);
            // Whatever client is set at this point is attached, so setEMMAWebViewClient must come
            // first.
            webview.setWebViewClient(webViewClient);
            webview.loadUrl(url);
            webview.requestFocus(View.FOCUS_DOWN);
        }
    }

    public void setEMMAWebViewClient(EMMAWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case android.view.MotionEvent.ACTION_DOWN: {
                mDownX = ev.getX();
                mDownY = ev.getY();
                isOnClick = true;
                break;
            }
            case android.view.MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture is no click.
                isOnClick = false;
                break;
            }
            case android.view.MotionEvent.ACTION_UP: {
                if (isOnClick) {
                    if (interactionClick != null) {
                        interactionClick.onClick();
                    }
                }
                break;
            }
            case android.view.MotionEvent.ACTION_MOVE: {
                // For example, a press at (100,100) followed by a move to (105,112) exceeds the
                // limit on the y axis, so the release does not fire onClick.
                if (isOnClick && (Math.abs(mDownX - ev.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - ev.getY()) > SCROLL_THRESHOLD)) {
                    isOnClick = false;
                }
                break;
            }
        }
        return false;
    }
}
