/*
 * Sends coupon requests through getInAppMessage and checks what the listener registered with
 * addCouponsCallback hears. Coupons turns each callback into a string, and ask waits for the first
 * string after its own request, so each assertion reads the answer to exactly one call. Tests
 * cover the list, redeem, cancel and valid-redeem counts, and adding and removing the listener.
 * They also cover refused redeems and cancels.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;

import com.solvalio.android.eMMa;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.emma.android.interfaces.EMMACouponsInterface;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMACoupon;

/** Coupons through getInAppMessage with listeners from addCouponsCallback. */
public class InAppMessageCouponTest extends InAppMessageTestCase {

    static class Coupons implements EMMACouponsInterface {
        /**
         * A CopyOnWriteArrayList lets await's polls read the list while callbacks append to it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onCouponsReceived(List<EMMACoupon> coupons) {
            StringBuilder s = new StringBuilder("coupons");
            // Each coupon adds ":id/redemptions", so three unredeemed coupons give
            // "coupons:1/0:2/0:3/0".
            for (EMMACoupon c : coupons) s.append(':').append(c.getCouponId()).append('/').append(c.getCurrentRedemms());
            calls.add(s.toString());
        }

        @Override
        public void onCouponsFailure() {
            calls.add("failure");
        }

        @Override
        public void onCouponRedemption(boolean success) {
            calls.add("redeemed:" + success);
        }

        @Override
        public void onCouponCancelled(boolean success) {
            calls.add("cancelled:" + success);
        }

        @Override
        public void onCouponValidRedeemsReceived(int validRedeems) {
            calls.add("valid:" + validRedeems);
        }
    }

    private final Coupons listener = new Coupons();

    private String ask(EMMACampaign.Type type, String couponId) {
        // The size before the request marks the position its answer will take.
        int n = listener.calls.size();
        EMMA.getInstance().getInAppMessage(type, InAppMessageShowTest.request(couponId, null));
        await(type + " " + couponId, () -> listener.calls.size() > n);
        return listener.calls.get(n);
    }

    @Test
    public void couponsListRedeemCancelAndValidRedeemsReachTheListener() {
        Robolectric.buildActivity(Screen.class).setup();
        EMMA.getInstance().addCouponsCallback(listener);
        assertEquals("coupons:1/0:2/0:3/0", ask(EMMACampaign.Type.COUPON, null));
        assertEquals("redeemed:true", ask(EMMACampaign.Type.REDEEM_COUPON, "1"));
        // Asking with coupon id 1 returns only that coupon, now at one redemption.
        assertEquals("coupons:1/1", ask(EMMACampaign.Type.COUPON, "1"));
        // Valid redeems drop to 2 after one redemption and are back at 3 after the cancel.
        assertEquals("valid:2", ask(EMMACampaign.Type.COUPON_VALID_REDEEMS, "1"));
        assertEquals("cancelled:true", ask(EMMACampaign.Type.CANCEL_COUPON, "1"));
        assertEquals("valid:3", ask(EMMACampaign.Type.COUPON_VALID_REDEEMS, "1"));
    }

    @Test
    public void listenerAddedTwiceHearsOnceAndOnceRemovedLeavesTheAnswersToTheLegacyCallback() {
        InAppLegacyJobsTest.Screen screen = InAppLegacyJobsTest.screen();
        EMMA.getInstance().addCouponsCallback(listener);
        // The second add is ignored: one request yields one call.
        EMMA.getInstance().addCouponsCallback(listener);
        ask(EMMACampaign.Type.COUPON, null);
        assertEquals(1, listener.calls.size());
        EMMA.getInstance().removeCouponsCallback(listener);
        // After removal, the legacy call answers the screen and the listener hears nothing more.
        eMMa.getCoupons(screen);
        await("the legacy coupon list", () -> !screen.answers.isEmpty());
        assertEquals(1, listener.calls.size());
    }

    /** The backend answers 409 for an exhausted redeem and for a cancel with nothing redeemed; 211 and 2xx mean success. */
    @Test
    public void refusedRedeemAndCancelReportFailure() {
        Robolectric.buildActivity(Screen.class).setup();
        EMMA.getInstance().addCouponsCallback(listener);
        assertEquals("redeemed:true", ask(EMMACampaign.Type.REDEEM_COUPON, "2"));
        // A second redeem of coupon 2 is refused, and cancelling coupon 1, which was never
        // redeemed, fails as well.
        assertEquals("redeemed:false", ask(EMMACampaign.Type.REDEEM_COUPON, "2"));
        assertEquals("cancelled:false", ask(EMMACampaign.Type.CANCEL_COUPON, "1"));
        // backend() keeps only the first redemption of coupon 2.
        assertEquals(1, backend().redemptions("udid:" + backend().devices().keySet().iterator().next(), "2"));
    }
}
