/*
 * Builds an event request that carries a name capped at 255 characters and an attribute map.
 * isImmediateOperation is true for rule events or when any attribute value equals "e_click", while
 * removeOnError follows the rule flag alone.
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;

import java.util.HashMap;
import java.util.Map;

public class EMMAInternalEventRequest extends EMMATransmitObject {

    private boolean isRule = false;

    public EMMAInternalEventRequest() {
        // Only the constructor that takes a device and a name can build an instance.
        throw new UnsupportedOperationException();
    }

    public EMMAInternalEventRequest(final EMMADevice device, final String name, final boolean isRule) {
        // The private setter is used here, so the EMMA_RULES value is not written; only
        // setRule(true) adds it.
        setIsRule(isRule);
        // Every instance starts with an empty attribute map.
        setAttributes(new HashMap<String, String>());

        setDevice(device);

        setValue(EMMAKeysController.ServerKey.EVENT_NAME, cleanName(name));
        setType("event");
        setAction("none");
    }

    private void setIsRule(boolean isRule) {
        this.isRule = isRule;
    }

    @Override
    public String getType() {
        return "event";
    }

    @Override
    public String getAction() {
        return "none";
    }

    @Override
    public boolean isImmediateOperation() {
        return isRule() || hasImmediateAttributes();
    }

    @Override
    public boolean removeOnError() {
        return isRule();
    }

    private boolean hasImmediateAttributes() {
        Map<String, String> attributes = getAttributtes();
        // Checks values, not keys: any attribute whose value is "e_click" makes the request
        // immediate.
        return attributes.values().contains("e_click");
    }

    /**
     * A null name throws NullPointerException, and a 300-character name is cut to its first 255.
     */
    private String cleanName(final String name) {
        // Keep at most the first 255 characters
        return name.length() > 255 ? name.substring(0, 255) : name;
    }

    public boolean isRule() {
        return isRule;
    }

    public void setRule(boolean rule) {
        if (rule) {
            setValue(EMMAKeysController.ServerKey.EMMA_RULES, "1");
        }
        isRule = rule;
    }
}
