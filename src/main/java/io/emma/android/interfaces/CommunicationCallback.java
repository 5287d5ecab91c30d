package io.emma.android.interfaces;

import io.emma.android.model.EMMACampaign;

/**
 * Click and impression tracking plus in-app listener dispatch for screens that show campaigns.
 */
public interface CommunicationCallback {
    public void onClick(int communicationId, String campaignId);

    public void onImpression(int communicationId, String campaignId);

    public void invokeShownListeners(EMMACampaign campaign);

    public void invokeHideListeners(EMMACampaign campaign);

    public void invokeCloseListener(EMMACampaign campaign);
}
