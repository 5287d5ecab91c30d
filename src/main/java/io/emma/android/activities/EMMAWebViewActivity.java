/*
 * Full-screen activity that shows a page in an EMMAWebView with an optional close button. It is
 * started by a makeIntent variant: one carries a campaign, whose URL is shown and for which
 * impression, click, shown and close are reported, and the deprecated one carries a plain URL and
 * a delegate. onCreate reads the extras, lets a campaign's URL override the "url" extra, installs
 * an inner client that closes the activity when a deep link opens, and loads the page.
 */
package io.emma.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageButton;

import com.solvalio.android.eMMaWebViewInterface;

import io.emma.android.R;
import io.emma.android.messaging.EMMAWebView;
import io.emma.android.model.EMMACampaign;
import io.emma.android.net.EMMAWebViewClient;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

/**
 * WebView optimized for the emma library
 */
public class EMMAWebViewActivity extends CommunicationActivity {

    /**
     * Passed as the communication id in every click and impression event sent from this activity.
     */
    private static final int communicationId = 2;

    /**
     * Make an Intent setting the parameters, builder style.
     *
     * @param context for context creation
     * @param campaign {@link EMMACampaign} contains information to be shown in this campaign.
     * @param canClose with a X button
     * @return The webView Intent
     */
    @Nullable
    public static Intent makeIntent(@NonNull Context context,
                                    @Nullable EMMACampaign campaign, final boolean canClose) {
        Intent intent = new Intent(context, EMMAWebViewActivity.class);
        intent.putExtra("campaign", campaign);
        intent.putExtra("can_close", canClose);
        return intent;
    }

    /**
     * @deprecated
     * Make an Intent setting the parameters, builder style.
     *
     * @param context for context creation
     * @param url to show
     * @param canClose with a X button
     * @return The webView Intent
     */
    @Deprecated
    @Nullable
    public static Intent makeIntent(@NonNull Context context,
                                    @Nullable String url,
                                    final boolean canClose,
                                    final eMMaWebViewInterface eMMaWebViewInterface) {
        Intent intent = new Intent(context, EMMAWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("can_close", canClose);
        // The delegate is read back with getSerializableExtra in onCreate.
        intent.putExtra("delegate", eMMaWebViewInterface);
        return intent;
    }

    private EMMAWebViewClient client;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emma_activity_webview);
        final EMMAWebView webView = (EMMAWebView) findViewById(R.id.emma_main_webview);

        String url;
        //noinspection ConstantConditions
        final EMMACampaign campaign = (EMMACampaign) getIntent().getExtras().get("campaign");

        url = getIntent().getStringExtra("url");
        // A missing extra defaults to true, so the close button shows unless a caller turns it
        // off.
        final boolean canClose = getIntent().getBooleanExtra("can_close", true);
        eMMaWebViewInterface webViewInterface =
                (eMMaWebViewInterface) getIntent().getSerializableExtra("delegate");
        // Neither makeIntent adds "webViewClient", so this stays null unless the caller puts that
        // extra on the intent.
        client = (EMMAWebViewClient)getIntent().getSerializableExtra("webViewClient");

        // With a campaign, its URL replaces any "url" extra; for example an intent with both shows
        // the campaign's page.
        if (campaign != null) {
            treatStartView(webView, campaign);
            url = campaign.getCampaignUrl();
            EMMALog.d("Showing startView with url:" + campaign.getCampaignUrl()
                    + " and id "
                    + campaign.getCampaignID());
        } else {
            EMMALog.d("Showing webView with url:" + url);
        }

        webView.setEMMAWebViewClient(new WebViewClient(this, webViewInterface));

        final ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        ViewCompat.setElevation(closeButton, EMMAUtils.convertDpToPx(this, 3));
        // INVISIBLE hides the button but keeps its space in the layout.
        closeButton.setVisibility(canClose ? View.VISIBLE : View.INVISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close listeners run only for campaign pages, before the activity finishes.
                if (campaign != null) {
                    invokeCloseListener(campaign);
                }
                closeWebView(closeButton);
            }
        });

        webView.update(url, true);
    }

    private void treatStartView(final EMMAWebView webView, final EMMACampaign campaign) {

        // The click handler is set before the impression is sent, so it is in place for the
        // campaign's first click.
        webView.setInteractionClick(new EMMAWebView.Interaction() {

            @Override
            public void onClick() {
                EMMAWebViewActivity.this.onClick(communicationId, String.valueOf(campaign.getCampaignID()));
            }

        });
        // The impression and shown listeners fire once, during onCreate, before the page is
        // loaded.
        onImpression(communicationId, String.valueOf(campaign.getCampaignID()));
        invokeShownListeners(campaign);
    }

    public void closeWebView(View v) {
        // Fade animations are set for leaving this screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private class WebViewClient extends EMMAWebViewClient {

        WebViewClient(Context context, eMMaWebViewInterface delegate) {
            super(context, delegate);
        }

        @Override
        public void onDeepLinkOpened() {
            // The activity is closed first, then an optional client from the intent is told; null
            // is passed because closeWebView ignores its view.
            closeWebView(null);
            if(client != null) {
                client.onDeepLinkOpened();
            }
        }
    }
}
