/*
 * Sends the Play Store INSTALL_REFERRER broadcast and checks what the SDK keeps from its referrer
 * string: parsed utm values go on the next updateuser request only, and a value with a bare
 * percent sign is stored as written. update sends a step marker and returns the request carrying
 * it.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.solvalio.android.eMMa;

import java.util.Map;

import org.junit.Test;

import io.emma.android.referral.EMMAReferralReceiver;

/** The install referrer broadcast. */
public class CoreDeviceReferralTest extends SdkTestCase {

    private JsonObject update(String step) {
        eMMa.trackExtraUserInfo(Map.of("step", step));
        // Matching on the step value picks this call's request out of every updateuser the session
        // has sent.
        await("the update " + step, () -> backend().requests("updateuser").stream().anyMatch(r -> r.json.has("step")
                && step.equals(r.json.get("step").getAsString())));
        return backend().requests("updateuser").stream().filter(r -> r.json.has("step")
                && step.equals(r.json.get("step").getAsString())).findFirst().get().json;
    }

    @Test
    public void referrerValuesGoWithTheNextRequestOnce() {
        // Waits for the session's own user update so the referrer broadcast arrives after it.
        await("the session's user update", () -> !backend().requests("updateuser").isEmpty());
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "utm_source%3Dstore%26utm_medium%3Demma%26utm_term%3Dshoes%26utm_content%3Dad1%26utm_campaign%3D77"));
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject first = update("1");
        // The campaign value 77 reaches the backend as emma_referrer_id.
        assertEquals("77", first.get("emma_referrer_id").getAsString());
        assertEquals("shoes", first.get("emma_utm_term").getAsString());
        assertEquals("ad1", first.get("emma_utm_content").getAsString());
        assertFalse(update("2").has("emma_referrer_id"));
    }

    @Test
    public void referrerWithAStrayPercentIsStillStored() {
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "utm_medium=emma&utm_term=50%off&utm_campaign=78"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50%off", EMMAReferralReceiver.getReferrerTerm(app()));
    }
}
