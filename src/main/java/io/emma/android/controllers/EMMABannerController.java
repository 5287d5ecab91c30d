/*
 * A legacy server reply goes through parseLegacyBannerResponse, which builds the banner and
 * appends any web view parameters. It shows the banner directly only when both the filter check
 * and the times check pass. treatBannerResponse instead hands a banner that passes its times check
 * to the owning controller's showCampaign. showBanner closes any banner still on screen and builds
 * a new view on the current activity with the campaign controller's banner delegate. It then shows
 * that view and reports success.
 */
package io.emma.android.controllers;

import io.emma.android.messaging.EMMABannerView;
import io.emma.android.model.EMMABannerCampaign;
import io.emma.android.model.EMMABannerParams;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one banner at a time and reports each outcome to the legacy banner listeners.
 */
public class EMMABannerController extends EMMABaseController {

    private EMMABannerView bannerView;

    EMMABannerController(EMMAController controller) {
        super(controller);
    }

    /**
     * Always returns true, so the request is not retried even when nothing is shown. The legacy
     * margins become the banner's top and bottom offsets.
     */
    @Deprecated
    public boolean parseLegacyBannerResponse(JSONObject info, Map<String, Object> userInfo) throws JSONException {
        // Set only after showBanner runs, so every other outcome (bad status, failed filter or
        // used-up times) reports one onBannerShow(false) below.
        boolean shown = false;
        if (info.getInt("status") == 200 && info.getInt("error") == 0) {
            JSONObject response = info.getJSONObject("response");
            EMMABannerCampaign banner = EMMABannerCampaign.fromJSONObject(response);
            String webviewParams = (String) userInfo.get(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.WEBVIEWPARAMS));
            if (webviewParams != null) {
                String url = banner.getCampaignUrl();
                banner.setCampaignUrl(url + (url.contains("?") ? "&" : "?") + webviewParams);
            }
            // The && stops early, so checkTimes is not called when the filter check fails.
            if (getEMMAController().getWebServiceController().checkFilterInfo(response.optJSONObject("FILTER_INFO"))
                    && banner.checkTimes(getEMMAController().getApplicationContext(), true)) {
                // The margin values are cast to Integer, so a userInfo value of another type
                // throws ClassCastException here.
                showBanner(banner, new EMMABannerParams.Builder()
                        .setOffsetTop((Integer) userInfo.get(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TOPMARGINY)))
                        .setOffsetBottom((Integer) userInfo.get(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.BOTTOMMARGINY)))
                        .build());
                shown = true;
            }
        }
        if (!shown) {
            getEMMAController().getCampaignController().onBannerShow(false);
        }
        return true;
    }

    /**
     * Unlike the legacy path, this runs no filter check and reports failure only when the times
     * check fails.
     */
    public void treatBannerResponse(EMMABannerCampaign banner) {
        if (banner.checkTimes(getEMMAController().getApplicationContext(), true)) {
            getEMMAController().showCampaign(banner);
        } else {
            getEMMAController().getCampaignController().onBannerShow(false);
        }
    }

    public void showBanner(EMMABannerCampaign banner) {
        // An empty builder gives the default params.
        showBanner(banner, new EMMABannerParams.Builder().build());
    }

    private void showBanner(EMMABannerCampaign banner, EMMABannerParams params) {
        // Only a banner still on screen is closed, so one already hidden reports no second hide.
        if (bannerView != null && bannerView.getParent() != null) {
            bannerView.closeBanner();
        }
        bannerView = new EMMABannerView(getEMMAController().getCurrentActivity(), getEMMAController(), banner, params, getEMMAController().getCampaignController().getBannerDelegate(), null);
        bannerView.show();
        // Success is reported as soon as show() returns.
        getEMMAController().getCampaignController().onBannerShow(true);
    }
}
