/*
 * Builds start-view campaigns from either a rule response or an in-app response, copying the URL,
 * id, close flag and times into a new campaign.
 */
package io.emma.android.model;

public class EMMAStartViewCampaign extends EMMACampaign {

    public static EMMAStartViewCampaign fromRuleResponse(EMMARuleResponse ruleResponse) {
        EMMAStartViewCampaign startViewCampaign = new EMMAStartViewCampaign();
        startViewCampaign.setCampaignUrl(ruleResponse.URL);
        startViewCampaign.setCampaignID(ruleResponse.id);
        // canClose is an Integer, so only the value 1 enables closing; 0 or 2 disable it, and null
        // throws NullPointerException on unboxing.
        startViewCampaign.setCanClose(ruleResponse.canClose == 1);
        startViewCampaign.setTimes(ruleResponse.times);
        return startViewCampaign;
    }

    public static EMMAStartViewCampaign fromResponse(EMMAInAppResponse emmaInAppResponse) {
        EMMAStartViewCampaign startViewCampaign = new EMMAStartViewCampaign();
        startViewCampaign.setCampaignUrl(emmaInAppResponse.URL);
        startViewCampaign.setCampaignID(Integer.valueOf(emmaInAppResponse.id));
        startViewCampaign.setCanClose(emmaInAppResponse.canClose == 1);
        startViewCampaign.setTimes(emmaInAppResponse.times);
        return startViewCampaign;
    }
}
