/*
 * Covers the legacy eMMa.startEMMASession entry points and the activity lifecycle. The legacy
 * tests run without an automatic session, point the SDK at backend() and read the api user and key
 * off the recorded requests. The lifecycle test drives an app activity and the SDK's own push
 * activity through Robolectric. It then checks which one is current, the end-session events, and
 * the session count and average time in preferences. It also checks that the start-session event
 * goes out once.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.eMMa;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.emma.android.activities.EMMAInternalPushActivity;
import io.emma.android.interfaces.EMMAUserInfoInterface;
import io.emma.android.stub.StandInBackend;

/** Legacy session starts (key split) and the lifecycle (current activity, session time, start event). */
public class CoreUserSessionTest extends CoreUserTestCase {

    private boolean startEvents(int n) {
        // Tests exact equality, so a second start-session event makes this false even after it was
        // once true.
        return backend().events().stream().filter(e -> "emma_start_session".equals(e.get("eventName").getAsString())).count() == n;
    }

    @Test
    @Config(application = SdkTestApp.NoSession.class)
    public void legacyStartWithKeySplitsItIntoUserAndKeyForBothTransports() {
        eMMa.setAPIeMMaURL(backend().url());
        // The combined string is split into "AnotherApp" as api user and "987654321" as api key,
        // as the asserts below expect of both request kinds.
        eMMa.startEMMASession(app(), "AnotherApp987654321");
        await("updateuser", () -> !backend().requests("updateuser").isEmpty());
        StandInBackend.Request update = backend().requests("updateuser").get(0);
        assertEquals("AnotherApp", update.apiUser);
        assertEquals("987654321", update.apiKey);
        // The tracker call is awaited only after an app activity is set up, and must carry the
        // same split credentials.
        Robolectric.buildActivity(AppActivity.class).setup();
        await("the tracker call", () -> !backend().requests("ws/tracker").isEmpty());
        assertEquals("AnotherApp", backend().requests("ws/tracker").get(0).apiUser);
        assertEquals("987654321", backend().requests("ws/tracker").get(0).apiKey);
    }

    @Test
    @Config(application = SdkTestApp.NoSession.class)
    public void legacyStartWithoutKeyUsesTheStoredOneOrStartsNothing() {
        eMMa.setAPIeMMaURL(backend().url());
        eMMa.startEMMASession(app());
        // With no key passed and none stored, 300 ms pass without a single request.
        idleFor(300);
        assertTrue(backend().requests().isEmpty());

        // commit() writes synchronously, so the next start reads this user and key.
        prefs().edit().putString("eMMa_Api_User", "StandInApp").putString("eMMa_Api_Key", "123456789").commit();
        eMMa.startEMMASession(app());
        await("updateuser", () -> !backend().requests("updateuser").isEmpty());
        assertEquals("StandInApp", backend().requests("updateuser").get(0).apiUser);
        assertEquals("123456789", backend().requests("updateuser").get(0).apiKey);
    }

    @Test
    public void lifecycleKeepsCurrentActivitySessionTimeAndStartEventOnce() throws Exception {
        ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class).setup();
        ActivityController<EMMAInternalPushActivity> sdkScreen = Robolectric.buildActivity(EMMAInternalPushActivity.class).setup();
        // The id lands on the app screen: the SDK activity set up after it must not have taken its
        // place as current activity.
        eMMa.getUserID();
        sdkScreen.pause().stop().destroy();
        // the SDK's own activity did not replace the app's screen as current activity
        assertEquals(1, screen.get().ids.size());
        await("the start-session event", () -> startEvents(1));

        // Real time passes so the session lasts over one second, which the session-time check
        // below needs.
        Thread.sleep(1100);
        screen.pause().stop();
        await("the end-session event", () -> backend().events().stream()
                .anyMatch(e -> "emma_end_session".equals(e.get("eventName").getAsString())));
        assertEquals(1, prefs().getInt("kNumSessions_1", 0));
        await("the session time sent", () -> backend().requests("updateuser").stream()
                .anyMatch(r -> r.json.get("emma_session_time").getAsDouble() > 1));

        // Restarting and resuming the same screen opens a second session; kNumSessions_1 goes to
        // 2, and with both sessions over 1100 ms the stored average stays above 1000.
        screen.restart().resume();
        Thread.sleep(1100);
        screen.pause().stop();
        await("the second session counted", () -> prefs().getInt("kNumSessions_1", 0) == 2);
        assertTrue(prefs().getFloat("kAverageSessionTime_1", 0) > 1000);
        await("both end-session events", () -> backend().events().stream()
                .filter(e -> "emma_end_session".equals(e.get("eventName").getAsString())).count() == 2);
        // Two sessions have run, but the start-session event must still have been sent only once.
        assertTrue("start-session event sent once", startEvents(1));
    }

    /** An app screen that takes the SDK's user id callback. */
    public static class UserInfoActivity extends AppActivity implements EMMAUserInfoInterface {
        /**
         * Only ids are kept; this screen ignores user info.
         */
        final List<Integer> ids = new ArrayList<>();

        @Override
        public void OnGetUserID(int id) {
            ids.add(id);
        }

        @Override
        public void OnGetUserInfo(JSONObject userInfo) {
        }
    }
}
