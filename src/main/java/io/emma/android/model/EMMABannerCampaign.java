/*
 * Models a banner campaign: its image, display timing, position and webview option, plus a
 * per-device count of how often it has been shown. The count is stored under a key that
 * setCampaignID builds by appending the id to "EMMA_banner_", so the id must be set before any
 * counter method runs. checkTimes tests the count against the times limit and can increment it.
 * The factories fill the fields from a rule response, a JSON object or an in-app response, each
 * reading differently named sources.
 */
package io.emma.android.model;

import android.content.Context;

import io.emma.android.controllers.EMMADataController;
import io.emma.android.utils.EMMALog;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMABannerCampaign extends EMMACampaign{

    private String imageURL;
    private String keyStored = "EMMA_banner_";
    /**
     * Timing values default to 0 and the position to 1, which keeps showOnTop false until a value
     * of 0 or less is set.
     */
    private Integer bannerTime = 0;
    private Integer bannerTimeLapse = 0;
    private Integer showOn = 0;
    private Integer position = 1;

    public EMMABannerCampaign(){
        // Unlike the ad-ball, no closable flag or times limit is set here, so getCanClose falls
        // back to false and getTimes stays null until a factory or setTimes fills it.
        super();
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

    public void setBannerTime(Integer t){
        bannerTime = t;
    }

    public Integer getBannerTime(){
        return bannerTime;
    }

    public void setShowOn(Integer show){
        showOn = show;
    }

    public Boolean showOnWebview(){
        // True when showOn is 0 or negative, so the default of 0 gives true.
        return showOn > 0 ? false : true;
    }

    public void setPosition(Integer position){
        this.position = position;
    }

    public Integer getPosition(){
        return position;
    }

    public void setBannerTimeLapse(Integer t){
        bannerTimeLapse = t;
    }

    public Integer getBannerTimeLapse(){
        return bannerTimeLapse;
    }

    public Boolean showOnTop(){
        // True only when position is 0 or negative.
        return position > 0 ? false : true;
    }

    public void setKeyStored(Integer bannerId) {
        // Each call appends, e.g. id 9 gives "EMMA_banner_9", and a second call with 9 gives
        // "EMMA_banner_99".
        this.keyStored = this.keyStored + bannerId;
    }

    public Integer getTimesShowed(Context context){
        EMMADataController emmaDataController = new EMMADataController(context);
        // Parses the stored string, with "0" passed as the default; a non-numeric stored value
        // makes parseInt throw.
        return Integer.parseInt(emmaDataController.getStringValueFromKey(keyStored, "0"));
    }

    public void setTimesShowed(Context context, Integer timesShowed){
        EMMADataController emmaDataController = new EMMADataController(context);
        emmaDataController.commitValueToKey(keyStored,timesShowed.toString());

    }

    public Integer incTimesShowed(Context context){
        Integer timesShowed = this.getTimesShowed(context);
        timesShowed = timesShowed + 1;
        this.setTimesShowed(context,timesShowed);
        return timesShowed;
    }

    public Boolean checkTimes(Context context, Boolean increaseTimesSeen){
        Integer maxTimes = getTimes();
        Integer timesShowed = getTimesShowed(context);

        // maxTimes must be non-null because comparing it with 0 unboxes it; each factory sets it.
        // 0 means no limit. With limit 5, a count of 5 returns false, and a count of 4 with
        // increaseTimesSeen true stores 5 and returns true.
        if ((maxTimes != 0) && (timesShowed >= maxTimes)) {
            EMMALog.d("Banner " + getCampaignID() + " reached max times to be shown: " + timesShowed);
            return false;
        }else{
            if (increaseTimesSeen){
                timesShowed = incTimesShowed(context);
                EMMALog.d("Banner " + getCampaignID() + " shown " + timesShowed + " times.");
            }
        }

        return true;
    }

    public static EMMABannerCampaign fromRuleResponse(EMMARuleResponse ruleResponse) {


        EMMABannerCampaign emmaBannerCampaign = new EMMABannerCampaign();

        emmaBannerCampaign.setCampaignID(ruleResponse.id);
        emmaBannerCampaign.setCampaignUrl(ruleResponse.URL);
        emmaBannerCampaign.setCanClose(ruleResponse.canClose == 1);
        // The times limit comes from emma_banner_max, not from a times field as in the ad-ball.
        emmaBannerCampaign.setTimes(ruleResponse.emma_banner_max);
        emmaBannerCampaign.setImageURL(ruleResponse.emma_url_banner_sp);
        emmaBannerCampaign.setBannerTime(ruleResponse.emma_banner_time);
        emmaBannerCampaign.setBannerTimeLapse(ruleResponse.emma_banner_poll);
        emmaBannerCampaign.setShowOn(ruleResponse.emma_show_on);
        emmaBannerCampaign.setPosition(ruleResponse.emma_position);

        return emmaBannerCampaign;
    }

    public static EMMABannerCampaign fromJSONObject(JSONObject bannerObject) throws JSONException{

        EMMABannerCampaign banner = new EMMABannerCampaign();
        // optInt gives 0 when id is missing, while a missing URL makes getString throw
        // JSONException; the image falls back to null and the other ints to 0.
        banner.setCampaignID(bannerObject.optInt("id"));
        banner.setCampaignUrl(bannerObject.getString("URL"));
        banner.setImageURL(bannerObject.optString("emma_url_banner_sp", null));
        banner.setBannerTime(bannerObject.optInt("emma_banner_time"));
        banner.setBannerTimeLapse(bannerObject.optInt("emma_banner_poll"));
        banner.setPosition(bannerObject.optInt("emma_position"));
        banner.setShowOn(bannerObject.optInt("emma_show_on"));
        banner.setTimes(bannerObject.optInt("emma_banner_max"));
        return banner;
    }

    public static EMMABannerCampaign fromResponse(EMMAInAppResponse response){
        EMMABannerCampaign bannerCampaign = new EMMABannerCampaign();
        // Integer.valueOf parses the string id and throws NumberFormatException on non-numeric
        // input; canClose is not copied from the response.
        bannerCampaign.setCampaignID(Integer.valueOf(response.id));
        bannerCampaign.setCampaignUrl(response.URL);
        bannerCampaign.setImageURL(response.bannerUrl);
        bannerCampaign.setBannerTime(response.bannerTime);
        bannerCampaign.setBannerTimeLapse(response.bannerPoll);
        bannerCampaign.setPosition(response.position);
        bannerCampaign.setShowOn(response.showOn);
        bannerCampaign.setTimes(response.bannerMax);
        return bannerCampaign;
    }
}
