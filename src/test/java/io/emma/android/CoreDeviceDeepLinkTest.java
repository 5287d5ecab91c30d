/*
 * Tests that links opened through EMMADeepLinkActivity are forwarded to the activity named in the
 * manifest meta-data, and that only a link on a configured powlink domain leaves its entw value to
 * be sent with the next login. The setup fakes the manifest entry, starts a session against the
 * test backend and waits for device registration; open drives the deep-link activity and checks
 * the forwarded intent; login waits until the backend records a login with the given customer id
 * and returns that body.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.solvalio.android.eMMa;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import io.emma.android.activities.EMMADeepLinkActivity;

/** Deep links and powlinks opened through EMMADeepLinkActivity. */
@Config(application = SdkTestApp.NoSession.class)
public class CoreDeviceDeepLinkTest extends SdkTestCase {

    @Before
    public void appRunningWithPowlinkDomainAndDeepLinkActivity() {
        Bundle metaData = new Bundle();
        metaData.putString("io.emma.DEEPLINK_OPEN_ACTIVITY", AppActivity.class.getName());
        // Writes the meta-data straight into Robolectric's package info, so the manifest lookup
        // returns AppActivity as the deep-link target.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = metaData;
        EMMA.getInstance().startSession(new EMMA.Configuration.Builder(app()).setSessionKey(SdkTestApp.SESSION_KEY)
                .setUrlBase(backend().url()).setQueueTime(1).setPowlinkDomains("go.shop.example").build());
        Robolectric.buildActivity(AppActivity.class).setup();
        await("the device", () -> !backend().devices().isEmpty());
    }

    private void open(String link) {
        Activity activity = Robolectric.buildActivity(EMMADeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The deep-link activity finishes itself at once, and the forwarded intent keeps the full
        // link, query included, as its data.
        assertTrue(activity.isFinishing());
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getDataString());
    }

    private JsonObject login(String id) {
        eMMa.loginUser(id, id + "@shop.example");
        await("the login of " + id, () -> backend().logins().stream().anyMatch(j -> id.equals(j.get("customerid").getAsString())));
        return backend().logins().stream().filter(j -> id.equals(j.get("customerid").getAsString())).findFirst().get();
    }

    @Test
    public void powlinkCampaignGoesWithTheNextLoginOnce() {
        open("https://go.shop.example/summer?entw=h4sh");
        assertEquals("h4sh", login("pow1").get("entw").getAsString());
        // A second login carries no entw, so the stored campaign value is used by the first login
        // only.
        assertFalse(login("pow2").has("entw"));
    }

    @Test
    public void deepLinkOpensTheActivityAndStoresNoCampaign() {
        open("emmasdk://product/5?entw=h4sh");
        assertFalse(login("deep1").has("entw"));
    }
}
