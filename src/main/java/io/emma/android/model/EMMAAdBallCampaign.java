/*
 * Models an ad-ball campaign and counts how often it has been shown on this device. Setting the
 * campaign id also fixes the storage key, so the counter methods (getTimesShowed, setTimesShowed,
 * incTimesShowed, checkTimes) only reach the right entry after the id is set. checkTimes compares
 * the stored count with the campaign's times limit and can raise the count in the same call. The
 * static factories build instances from a rule response, a JSON object or an in-app response.
 */
package io.emma.android.model;

import android.content.Context;

import io.emma.android.controllers.EMMADataController;
import io.emma.android.utils.EMMALog;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMAAdBallCampaign extends EMMACampaign {

    private String imageURL;
    /**
     * Prefix of the per-campaign storage key; setKeyStored appends the id, e.g. id 42 gives
     * "EMMA_adball_42".
     */
    private String keyStored = "EMMA_adball_";

    private int horizontalLocation;
    private int verticalLocation;

    public EMMAAdBallCampaign() {
        super();
        // Defaults are a closable campaign and a times limit of 0, which checkTimes treats as no
        // limit.
        super.setCanClose(true);
        super.setTimes(0);
    }

    @Override
    public void setCampaignID(Integer campaignID) {
        super.setCampaignID(campaignID);
        setKeyStored(campaignID);
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * Appends rather than replaces, so the key names one campaign only if the id is set once per
     * instance; a second call appends to the first id.
     */
    public void setKeyStored(Integer adballId) {
        this.keyStored = this.keyStored + adballId;
    }

    public Integer getTimesShowed(Context context){
        EMMADataController emmaDataController = new EMMADataController(context);
        // Reads the stored count as a string, passing "0" as the default, and parses it; a stored
        // non-numeric value makes parseInt throw NumberFormatException.
        return Integer.parseInt(emmaDataController.getStringValueFromKey(keyStored, "0"));
    }

    public void setTimesShowed(Context context, Integer timesShowed){
        EMMADataController emmaDataController = new EMMADataController(context);
        emmaDataController.commitValueToKey(keyStored, timesShowed.toString());
    }

    public Integer incTimesShowed(Context context){
        // Reads the count, adds one, writes it back and returns the new count, e.g. stored 2
        // becomes 3.
        Integer timesShowed = getTimesShowed(context);
        timesShowed = timesShowed + 1;
        setTimesShowed(context, timesShowed);

        return timesShowed;
    }

    public Boolean checkTimes(Context context, Boolean increaseTimesSeen){
        Integer maxTimes = getTimes();
        Integer timesShowed = getTimesShowed(context);

        // A limit of 0 means unlimited. With limit 3, a count of 3 returns false without
        // incrementing, while a count of 2 with increaseTimesSeen true stores 3 and returns true.
        if ((maxTimes != 0) && (timesShowed >= maxTimes)) {
            EMMALog.d("AdBall " + getCampaignID() + " reached max times to be shown: " + timesShowed);
            return false;
        }else{
            if (increaseTimesSeen){
                timesShowed = incTimesShowed(context);
                EMMALog.d("AdBall " + getCampaignID() + " shown " + timesShowed + " times.");
            }
        }

        return true;
    }

    public static EMMAAdBallCampaign fromRuleResponse(EMMARuleResponse ruleResponse){
        EMMAAdBallCampaign campaign = new EMMAAdBallCampaign();

        campaign.setCampaignID(ruleResponse.id);
        campaign.setCampaignUrl(ruleResponse.URL);
        campaign.setImageURL(ruleResponse.IMAGE_URL);
        campaign.setCanClose(ruleResponse.canClose == 1);
        campaign.setTimes(ruleResponse.times);
        campaign.setHorizontalLocation(ruleResponse.horizontalLocation);
        campaign.setVerticalLocation(ruleResponse.verticalLocation);

        return campaign;
    }

    public static EMMAAdBallCampaign fromJSONObject(JSONObject json) throws JSONException {
        EMMAAdBallCampaign campaign = new EMMAAdBallCampaign();

        campaign.setCampaignID(json.getInt("id"));
        campaign.setCampaignUrl(json.getString("URL"));
        campaign.setImageURL(json.getString("IMAGE_URL"));
        // canClose is optional and defaults to 0, giving a non-closable campaign; id, URL and
        // IMAGE_URL are required, and getInt/getString throw JSONException when they are absent.
        int canclose = json.optInt("canClose",0);
        campaign.setCanClose(canclose == 1);
        // Location fields are not read here, so they keep their int default of 0.
        campaign.setTimes(json.optInt("times",0));

        return campaign;
    }

    public int getHorizontalLocation() {
        return horizontalLocation;
    }

    public void setHorizontalLocation(int horizontalLocation) {
        this.horizontalLocation = horizontalLocation;
    }

    public int getVerticalLocation() {
        return verticalLocation;
    }

    public void setVerticalLocation(int verticalLocation) {
        this.verticalLocation = verticalLocation;
    }

    public static EMMAAdBallCampaign fromResponse(EMMAInAppResponse response) {
        EMMAAdBallCampaign adBallCampaign = new EMMAAdBallCampaign();
        // The response id is a string, so a non-numeric id throws NumberFormatException here.
        adBallCampaign.setCampaignID(Integer.valueOf(response.id));
        adBallCampaign.setCanClose(response.canClose == 1);
        adBallCampaign.setTimes(response.times);
        adBallCampaign.setCampaignUrl(response.URL);
        adBallCampaign.setImageURL(response.IMAGE_URL);

        adBallCampaign.setHorizontalLocation(response.horizontalLocation);
        adBallCampaign.setVerticalLocation(response.verticalLocation);
        return adBallCampaign;
    }
}
