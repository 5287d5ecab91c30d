/*
 * Checks the rules the legacy in-app calls apply before showing anything: the URL whitelist,
 * campaign filters, the per-device times cap and where a banner is placed. It also covers how
 * coupon answers without a status map to failures, and that a missing campaign shows nothing. It
 * reuses the screens and view helpers of InAppLegacyJobsTest and adds two screens, one of them
 * with a toolbar. One test reaches into the SDK by reflection to test the filter check directly.
 */
package io.emma.android;

import static io.emma.android.InAppLegacyJobsTest.awaitView;
import static io.emma.android.InAppLegacyJobsTest.find;
import static io.emma.android.InAppLegacyJobsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import com.solvalio.android.eMMa;
import com.solvalio.android.eMMaBannerInterface;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import io.emma.android.InAppLegacyJobsTest.Screen;
import io.emma.android.InAppLegacyJobsTest.TabScreen;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMAWebServiceController;
import io.emma.android.messaging.EMMAAdBallView;
import io.emma.android.messaging.EMMABannerView;
import io.emma.android.messaging.EMMAStripView;
import io.emma.android.stub.StandInBackend;
import io.emma.android.utils.EMMAUtils;

/** The rules and branches under the legacy in-app calls: whitelist, times cap, banner placement, coupon statuses, no campaign. */
public class InAppLegacyRulesTest extends SdkTestCase {

    /** A screen without the window's action bar. */
    public static class BarlessScreen extends Screen {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be set before super.onCreate builds the window, or the default action
            // bar is already in place.
            setTheme(android.R.style.Theme_Material_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /** A screen with its own toolbar over its content. */
    public static class BarScreen extends BarlessScreen {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            // The 120 px toolbar sits above the app's layout, and this column becomes the content
            // root's first child.
            column.addView(new Toolbar(this), ViewGroup.LayoutParams.MATCH_PARENT, 120);
            setContentView(column);
        }
    }

    @Test
    public void whitelistRefusesCampaignUrlsOutsideIt() {
        // None of the campaign URLs starts with this prefix, so the web view and promo tab are
        // refused.
        eMMa.setWhitelist(List.of("https://trusted.example/"));
        Screen a = screen();
        eMMa.checkForWebview(a);
        TabScreen t = Robolectric.buildActivity(TabScreen.class).setup().get();
        eMMa.checkForPromoOnTabHost(t, t.host);
        eMMa.checkForStrip(a);
        // Legacy requests are answered in order: once the strip (never whitelisted) shows, both were refused.
        awaitView(a, EMMAStripView.class, v -> true);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(t.host).getSpecByTag("TAG_PROMO_EMMA"));

        // Once the backend's static prefix is allowed, the same web view call starts its page.
        eMMa.setWhitelist(List.of(backend().url() + "static/"));
        eMMa.checkForWebview(a);
        await("the whitelisted page", () -> shadowOf(a).getNextStartedActivity() != null);
    }

    @Test
    public void promoAndWebviewFilterWithAndFalseShowsThemOnADeviceOutsideIt() throws Exception {
        Path data = Files.createTempFile("promo", ".json");
        // With "AND" false, both campaigns are expected to show although this device is outside
        // the OS_VERSION list.
        String filter = " \"FILTER_INFO\": {\"AND\": false, \"OS_VERSION\": [\"Android 19\"]}}";
        Files.writeString(data, "{\"campaigns\": [{\"kind\": \"promotab\", \"id\": 17, \"URL\": \"{base}static/tab.html\"," + filter
                + ", {\"kind\": \"startview\", \"id\": 18, \"times\": 0, \"canClose\": 1, \"URL\": \"{base}static/startview.html\"," + filter + "]}");
        // A second backend started with port 0 serves only these two campaigns; finally stops it
        // whatever the outcome.
        StandInBackend other = StandInBackend.start(0, data.toString());
        try {
            eMMa.setWebServiceUrl(other.url());
            Screen a = screen();
            List<String> tabs = new ArrayList<>();
            eMMa.checkForPromoFragment((url, name, image, index) -> tabs.add(url));
            await("the promo", () -> !tabs.isEmpty());
            eMMa.checkForWebview(a);
            await("the web view", () -> shadowOf(a).getNextStartedActivity() != null);
        } finally {
            other.stop();
        }
    }

    @Test
    public void webviewTimesCapIsKeptOnTheDevice() {
        Screen a = screen();
        eMMa.checkForWebview(a, "home");
        await("the capped page shown once", () -> shadowOf(a).getNextStartedActivity() != null);
        // The times cap is counted in the SDK's preferences under eMMa_promoview_12.
        assertEquals(1, app().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).getInt("eMMa_promoview_12", 0));
        // After the reset, the count is still kept on the device, so the next "home" check has to
        // be held back there.
        backend().reset();
        eMMa.checkForWebview(a, "home");
        eMMa.checkForWebview(a);
        await("the next page", () -> shadowOf(a).peekNextStartedActivity() != null);
        // Both checks reach the backend, yet only the default page starts and no second intent is
        // queued.
        assertEquals(2, backend().requests("checkwebview").size());
        assertEquals(backend().url() + "static/startview.html", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void bannerGoesTopIntoTheContentRootOrUnderTheBarAndBottomIntoTheAppLayout() {
        Screen plain = Robolectric.buildActivity(BarlessScreen.class).setup().get();
        // The cast picks the overload that takes a banner interface.
        eMMa.checkForBanner(plain, "rule-only", (eMMaBannerInterface) null);
        EMMABannerView top = awaitView(plain, EMMABannerView.class, v -> v.getParent() != null);
        assertSame(plain.findViewById(android.R.id.content), top.getParent());

        BarScreen barred = Robolectric.buildActivity(BarScreen.class).setup().get();
        ViewGroup appLayout = (ViewGroup) ((ViewGroup) barred.findViewById(android.R.id.content)).getChildAt(0);
        // A top offset of 30 puts the banner in the app layout under the toolbar, with 30 px of
        // top padding.
        eMMa.checkForBanner(barred, null, "rule-only", 30, 0, null);
        EMMABannerView underBar = awaitView(barred, EMMABannerView.class, v -> v.getParent() != null);
        assertSame(appLayout, underBar.getParent());
        assertEquals(30, underBar.getPaddingTop());

        Screen other = screen();
        // A bottom offset of 40 places the banner in the app layout, padded down from its top.
        eMMa.checkForBanner(other, null, (String) null, 0, 40, null);
        EMMABannerView bottom = awaitView(other, EMMABannerView.class, v -> v.getParent() != null);
        assertSame(((ViewGroup) other.findViewById(android.R.id.content)).getChildAt(0), bottom.getParent());
        int statusBar = app().getResources().getDimensionPixelSize(
                app().getResources().getIdentifier("status_bar_height", "dimen", "android"));
        int image = bottom.getChildAt(0).getLayoutParams().height;
        // The expected padding is screen height less image height, status bar and offset: an 800
        // px screen with a 50 px image and a 24 px bar gives 800 - 50 - 24 - 40 = 686, checked to
        // within one pixel.
        assertEquals(EMMAUtils.getScreenHeight(other) - image - statusBar - 40, bottom.getPaddingTop(), 1);
    }

    @Test
    public void countryOrCityFilterMatchesNothingWhileNoLocationIsKnown() throws Exception {
        // Reads EMMA's private controller field by reflection so checkFilterInfo can be called
        // directly.
        Field controller = EMMA.class.getDeclaredField("controller");
        controller.setAccessible(true);
        EMMAWebServiceController webService = ((EMMAController) controller.get(EMMA.getInstance())).getWebServiceController();
        // While no location is known, a COUNTRY filter and a CITY filter both fail.
        assertFalse(webService.checkFilterInfo(new JSONObject("{\"COUNTRY\":{\"NAME\":\"Spain\"}}")));
        assertFalse(webService.checkFilterInfo(new JSONObject("{\"CITY\":{\"NAME\":\"Madrid\"}}")));
    }

    @Test
    public void couponAnswersWithoutTheirStatusCodeReportNothingFound() {
        Screen a = screen();
        // Coupon 99 is unknown: it comes back as null and its valid redeems as -1.
        eMMa.getCoupon(a, 99);
        await("the unknown coupon", () -> a.answers.size() >= 1);
        eMMa.getCouponValidRedeems(a, 99);
        await("its valid redeems", () -> a.answers.size() >= 2);
        // This redeem passes no activity, yet its answer still lands on the screen.
        eMMa.redeemCoupon(99);
        await("its redemption", () -> a.answers.size() >= 3);
        eMMa.cancelCoupon(a, 1);
        await("a cancel with nothing redeemed", () -> a.answers.size() >= 4);
        // Arrays.asList is needed because List.of refuses the null entry.
        assertEquals(Arrays.asList(null, -1, "redeemed false", "cancelled false"), a.answers);
    }

    @Test
    public void noCampaignFoundShowsNothing() {
        Screen a = screen();
        List<Boolean> shown = new ArrayList<>();
        eMMa.checkForWebview(a, "none");
        eMMa.checkForAdBall(a, "none");
        eMMa.checkForStrip(a, "none");
        // All four calls name the "none" rule.
        eMMa.checkForBanner(a, "none", shown::add);
        // Legacy requests are answered in order: the banner's answer comes last.
        await("onBannerShow", () -> !shown.isEmpty());
        // The banner interface hears false, and no activity or view was added.
        assertEquals(List.of(false), shown);
        assertNull(shadowOf(a).getNextStartedActivity());
        View content = a.findViewById(android.R.id.content);
        assertNull(find(content, EMMAAdBallView.class));
        assertNull(find(content, EMMABannerView.class));
        assertNull(find(content, EMMAStripView.class));
    }
}
