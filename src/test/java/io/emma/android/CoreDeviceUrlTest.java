/*
 * Checks that a backend URL set before startEMMASession without its trailing slash is returned
 * with the slash by both URL getters and serves the session's first user update and start-session
 * event.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;

import com.solvalio.android.eMMa;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The backend URL set before the session starts. */
@Config(application = SdkTestApp.NoSession.class)
public class CoreDeviceUrlTest extends SdkTestCase {

    @Test
    public void urlSetBeforeStartTakesEveryRequest() {
        String url = backend().url();
        // Removes the last character, the trailing slash.
        eMMa.setAPIeMMaURL(url.substring(0, url.length() - 1));
        eMMa.startEMMASession(app(), SdkTestApp.SESSION_KEY);
        assertEquals(url, eMMa.getAPIeMMaURL());
        assertEquals(url, eMMa.getWebServiceURL());
        Robolectric.buildActivity(AppActivity.class).setup();
        await("the user update", () -> !backend().requests("updateuser").isEmpty());
        await("the start-session event", () -> backend().events().stream()
                .anyMatch(e -> "emma_start_session".equals(e.get("eventName").getAsString())));
    }
}
