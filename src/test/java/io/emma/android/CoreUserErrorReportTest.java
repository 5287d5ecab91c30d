/*
 * Takes the device offline and stops the backend, logs in, then restarts the process up to four
 * times until a log line starting with Sending error (ID=8) appears; that report must end with a
 * pipe followed by the session key and a closing brace.
 */
package io.emma.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.solvalio.android.eMMa;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** A request that fails all its retries while offline is reported with the api user and key. */
public class CoreUserErrorReportTest extends CoreUserTestCase {

    private static String report() {
        return ShadowLog.getLogs().stream().map(l -> l.msg)
                .filter(m -> m.startsWith("Sending error (ID=8)")).findFirst().orElse(null);
    }

    @Test
    public void requestFailingEveryRetryOfflineIsReportedWithApiUserAndKey() throws Exception {
        await("the internal id", () -> prefs().getInt("eMMa_Internal_ID", 0) != 0);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        backend().stop();
        eMMa.loginUser("user-3", "user3@example.org");
        // Each new process retries the queued login, so restarts use up its retries; the loop ends
        // as soon as the report appears.
        for (int i = 0; i < 4 && report() == null; i++) {
            idleFor(300);
            newProcess(SdkTestApp.SESSION_KEY);
        }
        await("the error report", () -> report() != null);
        assertTrue(report(), report().endsWith("|" + SdkTestApp.SESSION_KEY + "}"));
    }
}
