/*
 * Tracks a purchase order through the SDK and checks what backend() stores: the customer, the
 * currency and the product lines, then the cancel that sets the order's "estado". A second test
 * gives a currency that backend() replaces with EUR. It then restarts the process with newProcess
 * and checks that the order was sent once only.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvalio.android.eMMa;

import org.junit.Test;

/** Orders with products, their cancel, and a currency the backend does not take. */
public class CoreUserOrderTest extends CoreUserTestCase {

    @Test
    public void orderWithTwoProductsReachesAddpurchaseAndCancelReachesUpdatepurchase() {
        eMMa.loginUser("buyer-1", "buyer1@example.org");
        // Waits for the login to be stored so the order picks up buyer-1 as its customer id.
        await("the user stored", () -> prefs().contains("eMMa_UserID"));
        eMMa.startOrder("order-1", 25f);
        eMMa.addProduct("p-1", "Tea", 2f, 5f);
        eMMa.addProduct("p-2", "Cake", 1f, 15f);
        eMMa.setCurrency("USD");
        eMMa.trackOrder();
        await("the order", () -> backend().orders().containsKey("order-1"));
        JsonObject order = backend().orders().get("order-1");
        assertEquals("buyer-1", order.get("customerid").getAsString());
        assertEquals("USD", order.get("currency").getAsString());
        JsonArray products = order.getAsJsonArray("products");
        assertEquals(2, products.size());
        assertEquals("p-1", products.get(0).getAsJsonObject().get("product_id").getAsString());
        assertEquals("Cake", products.get(1).getAsJsonObject().get("product_name").getAsString());

        eMMa.cancelOrder("order-1");
        // Polls the same JsonObject read earlier, so backend() must update the stored order in
        // place for "estado" to appear.
        await("the cancel", () -> order.has("estado"));
        assertEquals("1", order.get("estado").getAsString());
        await("the answer handled", () -> finished(Constants.kUpdatePurchase));
    }

    @Test
    public void currencyNotTakenIsAnsweredWith299AndTheOrderIsNotSentAgain() throws Exception {
        await("the session's first update answered", () -> finished(Constants.kUpdateUser));
        eMMa.startOrder("order-2", "buyer-2", 10f, "JPY", null);
        eMMa.trackOrder();
        await("the order", () -> backend().orders().containsKey("order-2"));
        // The order was given JPY, yet backend() records it with EUR.
        assertEquals("EUR", backend().orders().get("order-2").get("currency").getAsString());
        await("the answer handled", () -> finished(Constants.kAddPurchase));

        // Counting updates before the restart lets the next wait spot the new session's own
        // updateuser request.
        int updates = backend().requests("updateuser").size();
        newProcess(SdkTestApp.SESSION_KEY);
        await("the next session", () -> backend().requests("updateuser").size() > updates);
        // Gives the new session time to send anything still queued before the addpurchase requests
        // are counted.
        idleFor(500);
        assertEquals(1, backend().requests("addpurchase").size());
    }
}
