/*
 * Requests native ads for template tpl1 through the SDK facade, first singly and then as a batch,
 * and checks what reaches the app's screen. AdScreen acts as the listener for both kinds of
 * answer: it appends single ads to a list and keeps the last batch. The test polls those fields
 * with await until the asynchronous answers land. It then opens the first single ad, which must
 * start the web-view activity on the ad's page and report exactly one click for its campaign to
 * the backend.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.interfaces.EMMABatchNativeAdInterface;
import io.emma.android.interfaces.EMMANativeAdInterface;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMANativeAd;
import io.emma.android.model.EMMANativeAdRequest;

/** Native ads, single and batch, and opening one. */
public class InAppMessageNativeAdTest extends InAppMessageTestCase {

    /** The app's screen that renders native ads. */
    static class AdScreen extends Screen implements EMMANativeAdInterface, EMMABatchNativeAdInterface {
        /**
         * Appended on each onReceived; the test reads index 0 only after awaiting a non-empty
         * list.
         */
        final List<EMMANativeAd> ads = new ArrayList<>();
        /**
         * Stays null until the first batch answer, which is the condition the batch await polls
         * for; a later batch would replace it.
         */
        List<EMMANativeAd> batch;

        @Override
        public void onReceived(EMMANativeAd nativeAd) {
            ads.add(nativeAd);
        }

        @Override
        public void onBatchReceived(List<EMMANativeAd> nativeAds) {
            batch = nativeAds;
        }

        @Override
        public void onShown(EMMACampaign campaign) {
        }

        @Override
        public void onHide(EMMACampaign campaign) {
        }

        @Override
        public void onClose(EMMACampaign campaign) {
        }
    }

    /**
     * The batch flag chooses the callback: false answers through onReceived and true through
     * onBatchReceived, as the two calls in the test show.
     */
    private static EMMANativeAdRequest request(String templateId, boolean batch) {
        EMMANativeAdRequest r = new EMMANativeAdRequest();
        r.setTemplateId(templateId);
        r.setBatch(batch);
        return r;
    }

    @Test
    public void nativeAdsReachTheAppAndOpeningOneOpensItsLinkAndSendsAClick() {
        AdScreen screen = Robolectric.buildActivity(AdScreen.class).setup().get();
        // The screen itself is passed as the receiver of the answer, so the ads land in its
        // fields.
        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.NATIVEAD, request("tpl1", false), screen);
        await("the native ad", () -> !screen.ads.isEmpty());
        EMMANativeAd ad = screen.ads.get(0);
        assertEquals(31, (int) ad.getCampaignID());
        assertEquals("tpl1", ad.getTemplateId());
        assertEquals("summer", ad.getTag());
        assertEquals("Summer sale", ad.getNativeAdContent().get("Title").getValue());
        // The expected URL is built from backend().url(), so the check holds for whatever address
        // the backend was given.
        assertEquals(backend().url() + "static/native.png", ad.getNativeAdContent().get("Main picture").getValue());

        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.NATIVEAD, request("tpl1", true), screen);
        await("the batch", () -> screen.batch != null);
        // anyMatch keeps the check independent of the order of the two ads; only campaign 32 is
        // checked field by field.
        assertEquals(2, screen.batch.size());
        assertTrue(screen.batch.stream().anyMatch(a -> a.getCampaignID() == 32 && "winter".equals(a.getTag())
                && "Winter sale".equals(a.getNativeAdContent().get("Title").getValue())));

        // The opened ad comes from the single request (campaign 31), so the page and the click
        // checked below belong to that campaign.
        EMMA.getInstance().openNativeAd(ad);
        Intent page = shadowOf((Activity) screen).getNextStartedActivity();
        assertEquals(EMMAWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(backend().url() + "static/native.html", page.getStringExtra("url"));
        // The click reaches the backend asynchronously, so the count is awaited rather than read
        // once.
        await("the click", () -> backend().campaignStat("31", "e_click") == 1);
    }
}
