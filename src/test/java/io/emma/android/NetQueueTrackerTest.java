/*
 * Checks how the tracker queue sends operations. Events tracked in a row go out together in one
 * ws/tracker batch. An operation the backend leaves unacknowledged is resent with the same id,
 * while one answered with a server error is sent once. A batch refused with HTTP 500 is posted
 * only a few times within 2 s. The test also calls the API client's Retrofit service by reflection
 * to read the event it serializes as the request body, and checks the begin date of a coupon as
 * the app's callback receives it. sent() filters the operations the backend recorded by event
 * name.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import okio.Buffer;

import org.junit.Test;

import io.emma.android.controllers.EMMAController;
import io.emma.android.interfaces.EMMACouponsInterface;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMACoupon;
import io.emma.android.model.EMMAInAppRequest;
import io.emma.android.model.EMMAInternalEventRequest;
import io.emma.android.net.EMMAApiClient;
import io.emma.android.stub.StandInBackend;

/** Tracker queue: batches, per-operation acknowledgement, and dates read by the SDK's Gson. */
public class NetQueueTrackerTest extends SdkTestCase {

    /**
     * Compares the JSON text of eventName, quotes included. An operation without eventName prints
     * as null and never matches.
     */
    private List<JsonObject> sent(String eventName) {
        return backend().trackerOperations().stream()
                .filter(o -> String.valueOf(o.getAsJsonObject("params").get("eventName")).equals("\"" + eventName + "\""))
                .collect(Collectors.toList());
    }

    @Test
    public void eventsTrackedInARowGoOutInOneBatch() {
        EMMA.getInstance().trackEvent("net_a");
        EMMA.getInstance().trackEvent("net_b");
        EMMA.getInstance().trackEvent("net_c");
        await("the events", () -> sent("net_c").size() == 1);
        // The batch is the tracker request whose JSON mentions net_a; its operations must also
        // hold net_b and net_c.
        StandInBackend.Request batch = backend().requests("ws/tracker").stream()
                .filter(r -> r.json.toString().contains("net_a")).findFirst().get();
        List<String> names = new ArrayList<>();
        for (JsonElement e : batch.json.getAsJsonArray("operations")) {
            names.add(e.getAsJsonObject().getAsJsonObject("params").get("eventName").getAsString());
        }
        assertTrue(names.toString(), names.containsAll(List.of("net_a", "net_b", "net_c")));
        // net_a went out once, so it was not also sent in a separate request.
        assertEquals(1, sent("net_a").size());
    }

    @Test
    public void unacknowledgedOperationIsResentAndServerErrorIsDropped() throws InterruptedException {
        // The backend answers the next net_unacked with 0 and net_rejected with 500; the first
        // must be resent and the second must not be.
        backend().answerNextEvent("net_unacked", 0);
        backend().answerNextEvent("net_rejected", 500);
        EMMA.getInstance().trackEvent("net_unacked");
        EMMA.getInstance().trackEvent("net_rejected");
        await("the resend", () -> sent("net_unacked").size() == 2);
        // The 2.5 s pause after the resend shows that no third send follows.
        Thread.sleep(2500);
        assertEquals(2, sent("net_unacked").size());
        // Both sends carry the same operation id, and the backend recorded the event only once.
        assertEquals(sent("net_unacked").get(0).get("id"), sent("net_unacked").get(1).get("id"));
        assertEquals(1, sent("net_rejected").size());
        assertEquals(1, backend().events().stream().filter(e -> "net_unacked".equals(e.get("eventName").getAsString())).count());
    }

    @Test
    public void batchAnsweredWithAnHttpErrorWaitsForTheNextSend() throws Exception {
        // Waiting for the session first keeps its start-up requests out of the posts counted
        // below.
        await("the updateuser answer", () -> app().getSharedPreferences("kEMMAFilesName", 0).getInt("eMMa_Internal_ID", 0) != 0);
        backend().stop();
        AtomicInteger posts = new AtomicInteger();
        // A plain JDK server is bound to the loopback port the backend freed. The SDK keeps its
        // base URL, and every request gets 500 with no body.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), backend().port()), 0);
        down.createContext("/", ex -> {
            posts.incrementAndGet();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        down.start();
        try {
            EMMAInAppRequest request = new EMMAInAppRequest();
            request.setInAppMessageId("1");
            EMMA.getInstance().getInAppMessage(EMMACampaign.Type.CANCEL_COUPON, request);
            Thread.sleep(2000);
        } finally {
            down.stop(0);
        }
        // At least one post shows the refused batch was sent. No more than 5 in 2 s shows it waits
        // for a later send instead of being posted again at once.
        assertTrue("sends in 2 s: " + posts.get(), posts.get() >= 1 && posts.get() <= 5);
    }

    @Test
    public void trackEventCallCarriesTheEventAsItsBody() throws Exception {
        await("the session", () -> !backend().devices().isEmpty());
        Field controller = EMMA.class.getDeclaredField("controller");
        controller.setAccessible(true);
        // A separate client is built against the backend URL; only the request it would make is
        // inspected, and nothing is sent.
        EMMAInternalEventRequest event = new EMMAInternalEventRequest(((EMMAController) controller.get(EMMA.getInstance())).getDevice(), "net_direct", false);
        EMMAApiClient client = new EMMAApiClient(app(), backend().url(), "user", "key");
        Field service = EMMAApiClient.class.getDeclaredField("service");
        service.setAccessible(true);
        // trackEvent is looked up on the service field's declared type and invoked on its value to
        // obtain a Call.
        Method trackEvent = service.getType().getDeclaredMethod("trackEvent", EMMAInternalEventRequest.class);
        trackEvent.setAccessible(true);
        Buffer body = new Buffer();
        ((retrofit2.Call<?>) trackEvent.invoke(service.get(client), event)).request().body().writeTo(body);
        assertTrue(body.readUtf8().contains("\"eventName\":\"net_direct\""));
    }

    @Test
    public void couponDateAtHalfPastTwelveReachesTheAppAsNoon() {
        AtomicReference<List<EMMACoupon>> received = new AtomicReference<>();
        // Only onCouponsReceived records anything; the other callbacks are left empty.
        EMMA.getInstance().addCouponsCallback(new EMMACouponsInterface() {
            public void onCouponsReceived(List<EMMACoupon> coupons) { received.set(coupons); }
            public void onCouponsFailure() { }
            public void onCouponRedemption(boolean success) { }
            public void onCouponCancelled(boolean success) { }
            public void onCouponValidRedeemsReceived(int validRedeems) { }
        });
        await("the session", () -> !backend().devices().isEmpty());
        EMMAInAppRequest request = new EMMAInAppRequest();
        request.setInAppMessageId("2");
        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.COUPON, request);
        await("the coupon", () -> received.get() != null);
        // Calendar.getInstance uses the default time zone, so the hour and minute read back are
        // those of that zone.
        Calendar begin = Calendar.getInstance();
        begin.setTime(received.get().get(0).getDateBegin());
        assertEquals(12, begin.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, begin.get(Calendar.MINUTE));
    }
}
