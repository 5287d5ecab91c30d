/*
 * Builds strip campaigns from three sources: a JSON object, a rule response or an in-app response.
 * Each fills message, colors, shown time and id, and the two response forms also copy times. Every
 * path multiplies the source shown time by 1000 before storing it in shownTime.
 */
package io.emma.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMAStripCampaign extends EMMACampaign {
    public String message;
    public String backgroundColor;
    public String textColor;

    public long shownTime;

    public static EMMAStripCampaign fromJSONObject(JSONObject jsonObject) throws JSONException {
        EMMAStripCampaign stripCampaign = new EMMAStripCampaign();
        // getInt, getString and getLong throw JSONException when a key is missing.
        stripCampaign.setCampaignID(jsonObject.getInt("id"));
        stripCampaign.message = jsonObject.getString("emma_message");
        // Unlike the other two factories, colors read from JSON keep their original case.
        stripCampaign.backgroundColor = jsonObject.getString("emma_background_color");
        stripCampaign.textColor = jsonObject.getString("emma_text_color");
        stripCampaign.shownTime = jsonObject.getLong("emma_shown_time") * 1000;
        return stripCampaign;
    }


    public static EMMAStripCampaign fromRuleResponse(EMMARuleResponse ruleResponse) {
        EMMAStripCampaign stripCampaign = new EMMAStripCampaign();
        stripCampaign.message = ruleResponse.emma_message;
        // Colors are upper-cased, e.g. "#ff00aa" becomes "#FF00AA", so colors from both response
        // forms compare equal regardless of source case; a null color throws NullPointerException
        // here.
        stripCampaign.backgroundColor = ruleResponse.emma_background_color.toUpperCase();
        stripCampaign.textColor = ruleResponse.emma_text_color.toUpperCase();
        // getStripShownTime already applies the factor of 1000, so it must not be multiplied again
        // here.
        stripCampaign.shownTime = ruleResponse.getStripShownTime();
        stripCampaign.setCampaignID(ruleResponse.id);
        stripCampaign.setTimes(ruleResponse.times);

        return stripCampaign;
    }


    public static EMMAStripCampaign fromResponse(EMMAInAppResponse emmaInAppResponse) {
        EMMAStripCampaign stripCampaign = new EMMAStripCampaign();
        stripCampaign.message = emmaInAppResponse.message;
        stripCampaign.backgroundColor = emmaInAppResponse.backgrounColor.toUpperCase();
        stripCampaign.textColor = emmaInAppResponse.textColor.toUpperCase();
        stripCampaign.shownTime = emmaInAppResponse.showTime * 1000;
        stripCampaign.setCampaignID(Integer.valueOf(emmaInAppResponse.id));
        stripCampaign.setTimes(emmaInAppResponse.times);
        return stripCampaign;
    }
}
