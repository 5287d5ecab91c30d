/*
 * Recognises powlinks by matching the URI host against the domains given to setPowlinkDomains,
 * then sorts them. A retargeting link needs the ecid parameter and a numeric aw window, and a
 * basic link needs entw. The treat methods store a campaign through the data controller, and
 * addAttributionCampaignIfNeeded later reads it back for an outgoing request.
 */
package io.emma.android.controllers;

import android.net.Uri;
import android.text.format.DateUtils;

import io.emma.android.model.AttributionCampaign;
import io.emma.android.model.EMMATransmitObject;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * Keeps the campaign of a powlink in a file, so whichever controller builds the next login,
 * register, order or event attaches it once, under the link's own parameter name.
 */
public class EMMAAttributionController extends EMMABaseController {

    private static final String RETARGETING_KEY = "ecid";
    private static final String WINDOW_KEY = "aw";
    private static final String BASIC_KEY = "entw";
    private String[] powlinkDomains;

    public EMMAAttributionController(EMMAController emmaController) {
        super(emmaController);
    }

    public void setPowlinkDomains(String[] powlinkDomains) {
        this.powlinkDomains = powlinkDomains;
    }

    private boolean isPowlink(Uri uri) {
        // With no domains set, no URI counts as a powlink; the host must equal a listed domain
        // exactly, since List.contains uses equals.
        return powlinkDomains != null && Arrays.asList(powlinkDomains).contains(uri.getHost());
    }

    public boolean isReTargetingUrl(Uri uri) {
        // Example: a listed host with ecid=abc and aw=24 passes, while aw=soon fails even with
        // ecid present.
        return isPowlink(uri) && uri.getQueryParameter(RETARGETING_KEY) != null
                && EMMAUtils.isNumeric(uri.getQueryParameter(WINDOW_KEY));
    }

    public boolean isBasicUrl(Uri uri) {
        return isPowlink(uri) && uri.getQueryParameter(BASIC_KEY) != null;
    }

    /**
     * The attribution window is in hours from now.
     */
    public void treatReTargetingAttr(String hashSource, String attributionWindow) {
        // Hours become milliseconds: aw=1.5 gives 1.5 × 3,600,000 = 5,400,000 ms, and the cast
        // drops any fraction of a millisecond; a non-numeric string throws NumberFormatException.
        long window = (long) (Double.parseDouble(attributionWindow) * DateUtils.HOUR_IN_MILLIS);
        saveCampaign(new AttributionCampaign(hashSource, true, new Date(System.currentTimeMillis() + window)));
    }

    public void treatBasicAttr(String hashSource) {
        // Basic campaigns get a null expiry, so they never expire and stay stored until read.
        saveCampaign(new AttributionCampaign(hashSource, false, null));
    }

    private void saveCampaign(AttributionCampaign campaign) {
        EMMALog.d("Saving attribution campaign " + campaign.getHashSource());
        getEMMAController().getDataController().saveAttributionCampaign(campaign);
    }

    /**
     * A stored campaign is removed once read; an expired one is dropped without being added.
     */
    public void addAttributionCampaignIfNeeded(Map<String, Object> params) {
        AttributionCampaign campaign = getEMMAController().getDataController().getAttributionCampaign();
        if (campaign != null) {
            if (!campaign.isExpired()) {
                // The stored flag picks the parameter name: ecid for retargeting and entw for
                // basic.
                params.put(campaign.isReTargeting() ? RETARGETING_KEY : BASIC_KEY, campaign.getHashSource());
            }
            getEMMAController().getDataController().removeAttributionCampaign();
        }
    }

    public void addAttributionCampaignIfNeeded(EMMATransmitObject transmitObject) {
        addAttributionCampaignIfNeeded(transmitObject.getParams());
    }
}
