/*
 * Wraps one campaign of a chosen subtype and builds it from a rule response. createFromResponse
 * picks the campaign factory by the response's type string, stores the built campaign in a new
 * rule and returns that rule.
 */
package io.emma.android.model;

public class EMMARule<T extends EMMACampaign> {
    private T campaign;

    public void setCampaign(T campaign) {
        this.campaign = campaign;
    }

    public T getCampaign() {
        return campaign;
    }


    /**
     * Returns a raw EMMARule, so callers get no compile-time campaign type. For example, type
     * "banner" gives a rule whose campaign was built by EMMABannerCampaign.fromRuleResponse. A
     * null type yields null instead of a rule.
     */
    public static EMMARule createFromResponse(EMMARuleResponse ruleResponse){
        EMMARule rule;

        if(ruleResponse.type == null){
            rule = null;
        } else {
            switch (ruleResponse.type) {
                case "startview": {
                    EMMAStartViewCampaign campaign = EMMAStartViewCampaign.fromRuleResponse(ruleResponse);
                    rule = new EMMARule<EMMAStartViewCampaign>();
                    rule.setCampaign(campaign);
                    break;
                }
                case "banner": {
                    EMMABannerCampaign campaign = EMMABannerCampaign.fromRuleResponse(ruleResponse);
                    rule = new EMMARule<EMMABannerCampaign>();
                    rule.setCampaign(campaign);
                    break;
                }
                case "strip": {
                    EMMAStripCampaign campaign = EMMAStripCampaign.fromRuleResponse(ruleResponse);
                    rule = new EMMARule<EMMAStripCampaign>();
                    rule.setCampaign(campaign);
                    break;
                }
                case "adball": {
                    EMMAAdBallCampaign campaign = EMMAAdBallCampaign.fromRuleResponse(ruleResponse);
                    rule = new EMMARule<EMMAAdBallCampaign>();
                    rule.setCampaign(campaign);
                    break;
                }
                // The match is exact and case-sensitive, so "Banner" or any other unlisted type
                // throws UnsupportedOperationException rather than returning null.
                default:
                    throw new UnsupportedOperationException();
            }
        }
        return rule;
    }
}
