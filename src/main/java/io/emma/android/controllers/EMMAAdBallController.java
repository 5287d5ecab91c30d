/*
 * Shows ad ball campaigns, keeping at most one ad ball view at a time. A legacy server reply goes
 * through parseLegacyAdballResponse. That method builds the campaign, appends any web view
 * parameters to its URL and, if the filter check passes, hands the campaign to
 * treatAdBallResponse. treatAdBallResponse asks the owning controller to show the campaign when
 * its times check passes. show replaces any current ball with a new view on the current activity,
 * using the web view interface set last.
 */
package io.emma.android.controllers;

import com.solvalio.android.eMMaWebViewInterface;

import io.emma.android.messaging.EMMAAdBallView;
import io.emma.android.model.EMMAAdBallCampaign;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMAAdBallController extends EMMABaseController {

    private EMMAAdBallView adBallView;
    private eMMaWebViewInterface webViewInterface;

    EMMAAdBallController(EMMAController controller) {
        super(controller);
    }

    public void setWebviewInterface(eMMaWebViewInterface webViewInterface) {
        this.webViewInterface = webViewInterface;
    }

    /**
     * Always returns true, so the request is not retried even when nothing is shown.
     */
    @Deprecated
    public boolean parseLegacyAdballResponse(JSONObject info, Map<String, Object> userInfo) throws JSONException {
        // getInt throws JSONException when status or error is missing or not a number, so such a
        // reply propagates out instead of returning true.
        if (info.getInt("status") == 200 && info.getInt("error") == 0) {
            JSONObject response = info.getJSONObject("response");
            EMMAAdBallCampaign campaign = EMMAAdBallCampaign.fromJSONObject(response);
            String webviewParams = (String) userInfo.get(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.WEBVIEWPARAMS));
            if (webviewParams != null) {
                String url = campaign.getCampaignUrl();
                // Joins with & when the URL already has a query and with ? otherwise: a URL ending
                // in ?a=1 with params b=2 becomes ?a=1&b=2, while one with no query becomes ?b=2.
                campaign.setCampaignUrl(url + (url.contains("?") ? "&" : "?") + webviewParams);
            }
            if (getEMMAController().getWebServiceController().checkFilterInfo(response.optJSONObject("FILTER_INFO"))) {
                treatAdBallResponse(campaign);
            }
        }
        return true;
    }

    public void treatAdBallResponse(EMMAAdBallCampaign campaign) {
        if (campaign.checkTimes(getEMMAController().getApplicationContext(), true)) {
            getEMMAController().showCampaign(campaign);
        }
    }

    public void show(EMMAAdBallCampaign campaign) {
        closeAdBall();
        // The view is built on whichever activity is current at this moment; webViewInterface is
        // still null if setWebviewInterface was never called.
        adBallView = new EMMAAdBallView(getEMMAController(), getEMMAController().getCurrentActivity(), campaign, webViewInterface);
        adBallView.show();
    }

    /**
     * Only a ball still on screen is closed, so a ball the user already closed reports no second close.
     */
    public void closeAdBall() {
        if (adBallView != null && adBallView.getParent() != null) {
            adBallView.close();
        }
        // Cleared even when the view was already off screen, so the next show starts from no ball.
        adBallView = null;
    }
}
