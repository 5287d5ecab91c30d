/*
 * Base activity for in-app messages that reports click and impression statistics and relays shown,
 * hide and close events to the in-app listeners held by the EMMA singleton. onClick and
 * onImpression both go through sendInAppAutoEvent, which packs the event type, communication id
 * and campaign id into one attribute map tracked under a single event name. The three invoke
 * methods walk the singleton's listener set and skip null entries. Subclasses supply the
 * communication id and campaign.
 */
package io.emma.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import io.emma.android.EMMA;
import io.emma.android.interfaces.CommunicationCallback;
import io.emma.android.interfaces.EMMAInAppMessageInterface;
import io.emma.android.model.EMMACampaign;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link CommunicationActivity} represents any {@link android.app.Activity}
 * that would need to send "Impressed" and "Click" statics.
 */
class CommunicationActivity extends Activity implements CommunicationCallback {


    /**
     * Lifecycle overrides only call super; they exist so subclasses have a common place to extend.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(final int communicationId, final String campaignId) {
        sendInAppAutoEvent("e_click", communicationId, campaignId);
    }

    @Override
    public void onImpression(final int communicationId, final String campaignId) {
        sendInAppAutoEvent("e_impression", communicationId, campaignId);
    }


    @Override
    public void invokeShownListeners(final EMMACampaign emmaCampaign) {
        Set<EMMAInAppMessageInterface> listeners = EMMA.getInstance().getInAppListeners();
        // Listeners are read from the singleton on every call, so ones added after this activity
        // started are still notified.
        for (EMMAInAppMessageInterface listener : listeners) {
            if (listener != null) {
                listener.onShown(emmaCampaign);
            }
        }
    }

    @Override
    public void invokeHideListeners(final EMMACampaign emmaCampaign) {
        Set<EMMAInAppMessageInterface> listeners = EMMA.getInstance().getInAppListeners();
        for (EMMAInAppMessageInterface listener : listeners) {
            if (listener != null) {
                listener.onHide(emmaCampaign);
            }
        }
    }

    @Override
    public void invokeCloseListener(final EMMACampaign emmaCampaign) {
        Set<EMMAInAppMessageInterface> listeners = EMMA.getInstance().getInAppListeners();
        for (EMMAInAppMessageInterface listener : listeners) {
            if (listener != null) {
                listener.onClose(emmaCampaign);
            }
        }
    }

    private void sendInAppAutoEvent(final String type, final int communicationId, final String
            campaignId) {
        // For example onClick(2, "45") tracks "emma_auto_event" with e_inapp_type "e_click",
        // e_inapp_communication_id "2" and e_inapp_campaign_id "45".
        Map<String, String> attributes = new HashMap<>();
        attributes.put("e_inapp_type", type);
        attributes.put("e_inapp_communication_id", String.valueOf(communicationId));
        attributes.put("e_inapp_campaign_id", campaignId);
        EMMA.getInstance().trackEvent("emma_auto_event", attributes);
    }
}
