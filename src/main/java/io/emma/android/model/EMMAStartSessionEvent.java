/*
 * Builds the internal start-session event for a device under the START_SESSION server key, and
 * sets RETRIEVE_CONFIG to "1" on it.
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;

public class EMMAStartSessionEvent extends EMMAInternalEventRequest {
    public EMMAStartSessionEvent(EMMADevice device) {
        super(device, EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.START_SESSION), true);
        setValue(EMMAKeysController.ServerKey.RETRIEVE_CONFIG, "1");
    }
}
