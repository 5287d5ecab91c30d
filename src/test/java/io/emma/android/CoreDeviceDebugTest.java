/*
 * Checks that turning debugger output on yields debug-level lines under the eMMa tag, and that
 * this still holds after EMMADeepLinkActivity has handled a deep link.
 */
package io.emma.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.solvalio.android.eMMa;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import io.emma.android.activities.EMMADeepLinkActivity;

/** The SDK's debug output. */
public class CoreDeviceDebugTest extends SdkTestCase {

    private boolean logsDebug() {
        // Clears captured logs so only lines from this single user-info update are inspected.
        ShadowLog.clear();
        eMMa.trackExtraUserInfo(Map.of("step", "1"));
        return ShadowLog.getLogsForTag("eMMa").stream().anyMatch(l -> l.type == Log.DEBUG);
    }

    @Test
    public void debugOutputSurvivesATemporaryController() {
        eMMa.setDebuggerOutput(false);
        assertFalse(logsDebug());
        eMMa.setDebuggerOutput(true);
        // Runs the deep-link activity between the flag change and the second check, so the test
        // fails if that path turns debug output off.
        Robolectric.buildActivity(EMMADeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("emmasdk://home"))).setup();
        assertTrue(logsDebug());
    }
}
