/*
 * Opens an internal push through EMMAInternalPushActivity, waits for the backend to record it as
 * viewed, then calls syncWithSdkWeb and checks that the web address gets one cookie string holding
 * the device udid and the opened push id.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.CookieManager;

import com.solvalio.android.eMMa;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.emma.android.activities.EMMAInternalPushActivity;
import io.emma.android.model.EMMANotification;
import io.emma.android.utils.EMMAParcelableUtils;

/** Cookies for the web SDK. */
public class CoreDeviceWebSyncTest extends SdkTestCase {

    @Test
    public void syncSetsUdidAndOpenedPushCookies() {
        await("the device", () -> !backend().devices().isEmpty());
        EMMANotification push = new EMMANotification.Builder("4242", null, "Hello", "tag-1", null, null)
                .activityForOpen(AppActivity.class).build();
        Robolectric.buildActivity(EMMAInternalPushActivity.class, new Intent()
                .putExtra(Constants.kEMMANotification, EMMAParcelableUtils.marshall(push))).setup();
        await("the push viewed", () -> backend().viewedPushes().contains("4242"));
        String web = "https://web.shop.example/";
        eMMa.syncWithSdkWeb(web);
        String udid = backend().devices().keySet().iterator().next();
        // Waits until any cookie exists for the address before comparing the exact string, since
        // syncing may finish later.
        await("the cookies", () -> CookieManager.getInstance().getCookie(web) != null);
        assertEquals("emma_udid=" + udid + "; push_id=4242", CookieManager.getInstance().getCookie(web));
    }
}
