/*
 * Parses strip campaign replies and shows strips. parseStripResponse returns a campaign only for
 * status 200, error 0 and passing filter info. treatStripResponse hands the campaign to the main
 * controller's showCampaign. showStrip keeps at most one strip view at a time.
 */
package io.emma.android.controllers;

import io.emma.android.messaging.EMMAStripView;
import io.emma.android.model.EMMAStripCampaign;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMAStripController extends EMMABaseController {

    private EMMAStripView stripView;

    EMMAStripController(EMMAController controller) {
        super(controller);
    }

    @Deprecated
    public EMMAStripCampaign parseStripResponse(JSONObject info) throws JSONException {
        // getInt throws JSONException when either field is missing, so malformed replies propagate
        // to the caller.
        int status = info.getInt("status");
        int error = info.getInt("error");
        if (status == 200 && error == 0) {
            JSONObject response = info.getJSONObject("response");

            EMMAStripCampaign campaign = EMMAStripCampaign.fromJSONObject(response);

            // The campaign is built before the filter check; a failed check discards it and
            // returns null, the same as an error reply.
            if (getEMMAController().getWebServiceController().checkFilterInfo(response.optJSONObject("FILTER_INFO"))) {
                return campaign;
            }
        }
        return null;
    }

    public void treatStripResponse(EMMAStripCampaign stripCampaign) {
        getEMMAController().showCampaign(stripCampaign);
    }

    public void showStrip(EMMAStripCampaign stripCampaign) {
        // The previous strip is closed before a new one is created, so two strips are never held
        // at once.
        if (stripView != null) {
            stripView.closeStrip();
            stripView = null;
        }
        stripView = new EMMAStripView(getEMMAController(), getEMMAController().getCurrentActivity(), stripCampaign);
        stripView.show();
    }
}
