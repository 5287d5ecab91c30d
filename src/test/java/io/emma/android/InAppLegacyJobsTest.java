/*
 * Runs each legacy in-app call of eMMa with a real activity and checks the visible result: the
 * activity started, the view added, the URL loaded, the callbacks made and the campaign stats
 * backend() counts. screen() builds a resumed Screen; find and awaitView search the view tree
 * depth first and poll until the SDK's view appears in the wanted state. loadedUrl reads the last
 * URL given to the first WebView found. InAppLegacyRulesTest reuses these helpers and screens.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.solvalio.android.eMMa;
import com.solvalio.android.eMMaCoupon;
import com.solvalio.android.eMMaCouponsInterface;
import com.solvalio.android.eMMaWebViewInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.messaging.EMMAAdBallView;
import io.emma.android.messaging.EMMABannerView;
import io.emma.android.messaging.EMMAStripView;
import io.emma.android.model.EMMATabWebView;

/** The legacy in-app calls of eMMa with an activity, against the stand-in backend. */
public class InAppLegacyJobsTest extends SdkTestCase {

    /** The app's screen: a layout of its own, and the legacy coupon callbacks. */
    public static class Screen extends Activity implements eMMaCouponsInterface {
        /**
         * Every callback appends here in arrival order, each with a value of its own kind (list,
         * text, coupon or number), so a test can tell which callback answered at which position.
         */
        final List<Object> answers = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Gives the content root a child layout of the app's own, which is where
            // InAppLegacyRulesTest expects bottom banners to be placed.
            setContentView(new FrameLayout(this));
        }

        /**
         * The coupon list itself is stored, so a test reads its codes from that position.
         */
        public void onCouponsReceived(List<eMMaCoupon> coupons) {
            answers.add(coupons);
        }

        public void onCouponsFailure() {
            answers.add("failure");
        }

        public void onCouponRedemption(boolean success) {
            answers.add("redeemed " + success);
        }

        public void onCouponCancelled(boolean success) {
            answers.add("cancelled " + success);
        }

        public void onSingleCouponReceived(eMMaCoupon coupon) {
            answers.add(coupon);
        }

        public void onCouponValidRedeemsReceived(int validRedeems) {
            answers.add(validRedeems);
        }
    }

    /** A tab screen as legacy apps build it: a TabHost with its tab widget and content. */
    public static class TabScreen extends Activity {
        TabHost host;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // TabHost finds its tab widget and content by the framework ids android.R.id.tabs and
            // android.R.id.tabcontent, so both are set before the SDK adds a promo tab.
            host = new TabHost(this, null);
            LinearLayout column = new LinearLayout(this);
            TabWidget tabs = new TabWidget(this);
            tabs.setId(android.R.id.tabs);
            FrameLayout content = new FrameLayout(this);
            content.setId(android.R.id.tabcontent);
            column.addView(tabs);
            column.addView(content);
            host.addView(column);
            setContentView(host);
        }
    }

    static Screen screen() {
        // setup() runs create, start and resume, so each call yields the newest resumed activity.
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    /**
     * Depth-first, pre-order search: the root itself is tested first, the first match is returned,
     * and null means no view of that type lies under root.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T awaitView(Activity a, Class<T> type, Predicate<T> ready) {
        // The content root is read once; the poll searches it again each time, since the SDK adds
        // its views later.
        View content = a.findViewById(android.R.id.content);
        // The predicate runs only once a view is found, so it never gets null.
        await(type.getSimpleName(), () -> find(content, type) != null && ready.test(find(content, type)));
        return find(content, type);
    }

    static String loadedUrl(View root) {
        // Robolectric's WebView shadow keeps the last URL loaded, which is read from the first
        // WebView under root.
        return shadowOf(find(root, WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void checkForWebviewOpensTheCampaignPageInTheGivenActivity() {
        Screen given = screen();
        // A later screen becomes the newest activity; the page must still start from the activity
        // that was passed in.
        Screen later = screen();
        eMMa.checkForWebview(given);
        // peek leaves the intent queued so the next line can take it.
        await("the web view started", () -> shadowOf(given).peekNextStartedActivity() != null);
        Intent intent = shadowOf(given).getNextStartedActivity();
        assertNull(shadowOf(later).getNextStartedActivity());
        assertEquals(EMMAWebViewActivity.class.getName(), intent.getComponent().getClassName());
        String page = backend().url() + "static/startview.html";
        // Building the web activity from that intent shows which URL it actually loads.
        EMMAWebViewActivity web = Robolectric.buildActivity(EMMAWebViewActivity.class, intent).setup().get();
        assertEquals(page, loadedUrl(web.getWindow().getDecorView()));
    }

    @Test
    public void checkForAdBallShowsTheBallAndATapOpensItsPage() {
        Screen a = screen();
        eMMa.checkForAdBall(a);
        EMMAAdBallView ball = awaitView(a, EMMAAdBallView.class, v -> v.getVisibility() == View.VISIBLE);
        View image = null;
        for (int i = 0; i < ball.getChildCount(); i++) {
            // Keeps the last ImageView child of the ball, which receives the touches.
            if (ball.getChildAt(i) instanceof android.widget.ImageView) image = ball.getChildAt(i);
        }
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart count as a tap, which loads the ball's
        // page and records one click for campaign "13".
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(backend().url() + "static/adball.html", loadedUrl(ball));
        await("the click", () -> backend().campaignStat("13", "e_click") == 1);
    }

    @Test
    public void draggedBallMovesByTheFingersPath() {
        Screen a = screen();
        eMMa.checkForAdBall(a);
        EMMAAdBallView ball = awaitView(a, EMMAAdBallView.class, v -> v.getVisibility() == View.VISIBLE);
        View image = find(ball, ImageView.class);
        float x = image.getX(), y = image.getY();
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Moving from (5,5) to (25,35) shifts the finger by 20 and 30 pixels, so the image must
        // move by those amounts, within one pixel.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 25, 35, 0));
        assertEquals(x + 20, image.getX(), 1);
        assertEquals(y + 30, image.getY(), 1);
    }

    @Test
    public void checkForBannerAddsTheBannerAndTellsTheBannerInterface() {
        Screen a = screen();
        List<Boolean> shown = new ArrayList<>();
        // shown::add serves as the banner interface and records each onBannerShow value.
        eMMa.checkForBanner(a, shown::add);
        EMMABannerView banner = awaitView(a, EMMABannerView.class, v -> true);
        await("onBannerShow", () -> !shown.isEmpty());
        assertEquals(List.of(true), shown);
        // A parent shows the banner was attached to the screen's view tree.
        assertNotNull(banner.getParent());
    }

    @Test
    public void bannerCheckOnALaterScreenTellsOnlyThatScreensInterface() {
        List<Boolean> first = new ArrayList<>(), later = new ArrayList<>();
        eMMa.checkForBanner(screen(), first::add);
        await("the first screen's banner", () -> !first.isEmpty());
        // The second check runs on a newer screen with its own listener.
        eMMa.checkForBanner(screen(), later::add);
        await("the later screen's banner", () -> !later.isEmpty());
        // The first list still holds a single true: the later banner's answer did not reach the
        // earlier listener.
        assertEquals(List.of(true), first);
    }

    /** The app's web-view listener, handed on to the page that a tap on the banner opens. */
    public static class WebViewClicks implements eMMaWebViewInterface {
        public void oneMMaWebviewClick(String url) {
        }
    }

    @Test
    public void tapOnBannerOpensItsPageWithTheAppsWebViewListener() {
        Screen a = screen();
        WebViewClicks listener = new WebViewClicks();
        // The app's listener goes in as the fifth argument; the other options are left null or
        // zero.
        eMMa.checkForBanner(a, null, null, null, listener, 0, 0);
        // Waits for the banner's image, the tap target, to be in place.
        EMMABannerView banner = awaitView(a, EMMABannerView.class, v -> find(v, ImageView.class) != null);
        find(banner, ImageView.class).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(EMMAWebViewActivity.class.getName(), web.getComponent().getClassName());
        // assertSame needs the very listener object in the intent's "delegate" extra, not an equal
        // one.
        assertSame(listener, web.getSerializableExtra("delegate"));
    }

    @Test
    public void checkForStripShowsItsText() {
        Screen a = screen();
        eMMa.checkForStrip(a);
        EMMAStripView strip = awaitView(a, EMMAStripView.class, v -> true);
        assertEquals("Stand-in strip", find(strip, TextView.class).getText().toString());
        // The strip's impression is counted against campaign "15".
        await("the impression with the strip's id", () -> backend().campaignStat("15", "e_impression") == 1);
    }

    @Test
    public void checkForPromoOnTabHostAddsThePromoTab() {
        TabScreen a = Robolectric.buildActivity(TabScreen.class).setup().get();
        // The SDK is handed the host to add its tab to.
        eMMa.checkForPromoOnTabHost(a, a.host);
        await("the promo tab", () -> shadowOf(a.host).getSpecByTag("TAG_PROMO_EMMA") != null);
        TabHost.TabSpec tab = shadowOf(a.host).getSpecByTag("TAG_PROMO_EMMA");
        // The indicator label and the content intent come from the promo campaign; the intent
        // opens EMMATabWebView, which loads the tab page.
        assertEquals("Promo", shadowOf(tab).getIndicatorLabel());
        Intent content = shadowOf(tab).getContentAsIntent();
        assertEquals(EMMATabWebView.class.getName(), content.getComponent().getClassName());
        EMMATabWebView page = Robolectric.buildActivity(EMMATabWebView.class, content).setup().get();
        assertEquals(backend().url() + "static/tab.html", loadedUrl(page.getWindow().getDecorView()));
    }

    @Test
    public void checkForPromoFragmentHandsTheTabToTheApp() {
        // Only sets up a current activity; the promo call itself takes none.
        screen();
        List<Object> tab = new ArrayList<>();
        eMMa.checkForPromoFragment((url, name, image, index) -> tab.addAll(List.of(url, name, image, index)));
        await("onAddeMMaTab", () -> !tab.isEmpty());
        // The callback's four arguments arrive as page URL, tab name, image URL and index 1.
        assertEquals(List.of(backend().url() + "static/tab.html", "Promo", backend().url() + "static/tab.png", 1), tab);
    }

    @Test
    public void legacyCouponCallsReachTheCurrentActivity() {
        Screen a = screen();
        eMMa.getCoupons(a);
        // Each step waits for the answers list to grow before the next call, so positions follow
        // call order.
        await("the coupon list", () -> a.answers.size() >= 1);
        List<String> codes = new ArrayList<>();
        for (Object c : (List<?>) a.answers.get(0)) codes.add(((eMMaCoupon) c).getOfferCode());
        // Of the coupons backend() offers, only TEN and SHIP are expected, in that order.
        assertEquals("the coupon that the device's OS filters out is left out", List.of("TEN", "SHIP"), codes);
        eMMa.getCoupon(a, 1);
        await("coupon 1", () -> a.answers.size() >= 2);
        assertEquals("TEN", ((eMMaCoupon) a.answers.get(1)).getOfferCode());
        // Redeeming coupon 2 succeeds once; its valid redeems then read 0, a second redeem fails,
        // and the cancel succeeds.
        eMMa.reedemCoupon(a, 2);
        await("the redemption", () -> a.answers.size() >= 3);
        eMMa.getCouponValidRedeems(a, 2);
        await("valid redeems", () -> a.answers.size() >= 4);
        eMMa.reedemCoupon(a, 2);
        await("the exhausted redemption", () -> a.answers.size() >= 5);
        eMMa.cancelCoupon(a, 2);
        await("the cancel", () -> a.answers.size() >= 6);
        assertEquals(List.of("redeemed true", 0, "redeemed false", "cancelled true"), a.answers.subList(2, a.answers.size()));
        // The cancel undoes the one redemption, so backend() ends with 0 for coupon 2 under this
        // device's udid key.
        assertEquals(0, backend().redemptions("udid:" + backend().devices().keySet().iterator().next(), "2"));
    }
}
