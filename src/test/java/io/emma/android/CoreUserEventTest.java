/*
 * Tracks one event with attributes through the eMMa facade and one without through EMMA directly,
 * then waits for each by name on the backend; event returns the first body whose eventName
 * matches.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.solvalio.android.eMMa;

import java.util.Map;

import org.junit.Test;

/** Events with and without attributes reach /ws/tracker. */
public class CoreUserEventTest extends SdkTestCase {

    private JsonObject event(String name) {
        await("event " + name, () -> backend().events().stream().anyMatch(e -> name.equals(e.get("eventName").getAsString())));
        return backend().events().stream().filter(e -> name.equals(e.get("eventName").getAsString())).findFirst().get();
    }

    @Test
    public void eventsWithAndWithoutAttributesReachTheTracker() {
        eMMa.trackEvent("purchase_done", Map.of("amount", "3", "shop", "north"));
        EMMA.getInstance().trackEvent("app_opened");
        JsonObject withAttributes = event("purchase_done");
        // Attribute values stay strings, so amount 3 arrives as the text "3".
        assertEquals("3", withAttributes.getAsJsonObject("attributes").get("amount").getAsString());
        assertEquals("north", withAttributes.getAsJsonObject("attributes").get("shop").getAsString());
        JsonObject plain = event("app_opened");
        // An event sent without attributes passes whether the key is missing or holds an empty
        // object.
        assertTrue(!plain.has("attributes") || plain.getAsJsonObject("attributes").size() == 0);
    }
}
