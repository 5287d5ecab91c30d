package io.emma.android.model;

/**
 * Wraps one campaign whose concrete type is picked from the rule's type string in
 * createFromResponse.
 */
public class EMMARule<T extends EMMACampaign> {
    private T campaign;

    public void setCampaign(T campaign) {
        this.campaign = campaign;
    }

    public T getCampaign() {
        return campaign;
    }


    /**
     * A null type yields a null rule; any type other than the four listed throws
     * UnsupportedOperationException.
     */
    public static EMMARule createFromResponse(EMMARuleResponse ruleResponse){
        EMMARule rule;

        if(ruleResponse.type == null){
            rule = null;
        } else {
            switch (ruleResponse.type) {
                case "startview": {
                    EMMAStartViewCampaign em = EMMAStartViewCampaign.fromRuleResponse(ruleResponse);
                    rule = new EMMARule<EMMAStartViewCampaign>();
                    rule.setCampaign(em);
                    break;
                }
                case "banner": {
                    EMMABannerCampaign em = EMMABannerCampaign.fromRuleResponse(ruleResponse);
                    rule = new EMMARule<EMMABannerCampaign>();
                    rule.setCampaign(em);
                    break;
                }
                case "strip": {
                    EMMAStripCampaign em = EMMAStripCampaign.fromRuleResponse(ruleResponse);
                    rule = new EMMARule<EMMAStripCampaign>();
                    rule.setCampaign(em);
                    break;
                }
                case "adball": {
                    EMMAAdBallCampaign em = EMMAAdBallCampaign.fromRuleResponse(ruleResponse);
                    rule = new EMMARule<EMMAAdBallCampaign>();
                    rule.setCampaign(em);
                    break;
                }
                default:
                    throw new UnsupportedOperationException();
            }
        }
        return rule;
    }
}
