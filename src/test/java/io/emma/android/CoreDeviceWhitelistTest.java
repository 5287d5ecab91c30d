/*
 * Covers the URL whitelist: a start-up web view campaign served from the backend, which is not
 * listed, is refused with a log line and opens nothing, and urlInWhitelist is checked directly.
 * Listed entries match as prefixes of the full URL including scheme, while SDK-owned domains pass
 * by host, in any letter case and for subdomains, but not when the name is only a part of another
 * host.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.solvalio.android.eMMa;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import io.emma.android.controllers.EMMASecurityController;

/** The URL whitelist. */
public class CoreDeviceWhitelistTest extends SdkTestCase {

    @Test
    public void campaignOutsideTheWhitelistIsNotOpened() {
        List<String> whitelist = Arrays.asList("https://shop.example/");
        eMMa.setWhitelist(whitelist);
        assertEquals(whitelist, eMMa.getWhitelist());
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        await("the device", () -> !backend().devices().isEmpty());
        eMMa.checkForWebview(activity);
        await("the start view refused", () -> ShadowLog.getLogsForTag("eMMa").stream()
                .anyMatch(l -> l.msg.startsWith("URL of webview is not whitelisted: " + backend().url())));
        // No started activity shows the refused campaign opened nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void entriesMatchAsPrefixAndSdkDomainsByHost() {
        eMMa.setWhitelist(Arrays.asList("https://shop.example/promo"));
        EMMASecurityController security = EMMASecurityController.getInstance();
        assertTrue(security.urlInWhitelist("https://shop.example/promo/summer.html"));
        assertFalse(security.urlInWhitelist("https://shop.example/other.html"));
        // The scheme is part of the prefix, so http fails against an https entry.
        assertFalse(security.urlInWhitelist("http://shop.example/promo/summer.html"));
        assertTrue(security.urlInWhitelist("https://cdn.sdk-vendor.example/page.html"));
        assertTrue(security.urlInWhitelist("https://VENDOR-LINKS.example/page.html"));
        // The vendor name appears at the start of this host, yet the host belongs to another
        // domain and is refused.
        assertFalse(security.urlInWhitelist("https://sdk-vendor.example.evil.example/page.html"));
        assertFalse(security.urlInWhitelist("https://evilsdk-vendor.example/page.html"));
    }

    @Test
    public void entryWithoutTrailingSlashDoesNotCoverAnotherHost() {
        eMMa.setWhitelist(Arrays.asList("https://shop.example"));
        EMMASecurityController security = EMMASecurityController.getInstance();
        assertTrue(security.urlInWhitelist("https://shop.example/promo.html"));
        // A plain string prefix would cover this host, but the check refuses it, so matching looks
        // past the bare prefix here.
        assertFalse(security.urlInWhitelist("https://shop.example.evil.example/promo.html"));
    }
}
