/*
 * Builds the intents for the four push events: enabled, disabled, message and error. Each intent
 * gets its own action and the default category. Only the message intent carries data, the payload
 * string under a fixed extra key.
 */
package io.emma.android.push;

import android.content.Intent;

/**
 * Push notification feature broadcast data.
 *
 */

public class EMMABroadcast {

    /**
     * Action strings are package-private so code in this package can build and match the same
     * actions.
     */
    static final String PUSH_ENABLED = "com.solvalio.android.PUSH_ENABLED";
    static final String PUSH_DISABLED = "com.solvalio.android.PUSH_DISABLED";
    static final String PUSH_MESSAGE = "com.solvalio.android.PUSH_MESSAGE";
    static final String PUSH_ERROR = "com.solvalio.android.PUSH_ERROR";

    private static final String INTENT_EXTRA_PAYLOAD = "Payload";

    static Intent broadcastPushEnabled() {
        Intent intent = new Intent();
        intent.setAction(PUSH_ENABLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    static Intent broadcastPushDisabled() {
        Intent intent = new Intent();
        intent.setAction(PUSH_DISABLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    static Intent broadcastPushMessage(String payload) {
        Intent intent = new Intent();
        intent.setAction(PUSH_MESSAGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the payload back with the same key, "Payload".
        intent.putExtra(INTENT_EXTRA_PAYLOAD, payload);
        return intent;
    }

    static Intent broadcastPushError() {
        Intent intent = new Intent();
        intent.setAction(PUSH_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

}
