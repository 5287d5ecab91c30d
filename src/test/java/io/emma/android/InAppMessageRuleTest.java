package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.emma.android.model.EMMACampaign;

/** Campaigns triggered by the backend's rules on events. */
public class InAppMessageRuleTest extends InAppMessageTestCase {

    @Test
    public void screenEventMatchedByARuleShowsTheRulesCampaign() {
        Activity activity = Robolectric.buildActivity(Screen.class).setup().get();
        // The app tracks its screen each time it shows; the event is a rule once the session's config has arrived.
        long[] next = {0};
        await("the rule's start view", () -> {
            if (System.currentTimeMillis() > next[0]) {
                EMMA.getInstance().trackEvent("screen_home");
                next[0] = System.currentTimeMillis() + 500;
            }
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(21, (int) ((EMMACampaign) intent.getSerializableExtra("campaign")).getCampaignID());
        assertEquals("1", backend().events().stream().filter(e -> "screen_home".equals(e.get("eventName").getAsString()))
                .reduce((a, b) -> b).get().get("emma_rules").getAsString());
    }
}
