/*
 * Checks how the SDK registers a device for push under Robolectric. It should fetch the sender id
 * from the backend, get a token, report it in an updateuser and hand it to whichever registration
 * interface the current activity implements. Each test drives EMMA (or the legacy eMMa facade),
 * then polls the backend and the SDK's preferences with await until the expected request, token or
 * started activity shows up. ShadowPlayServices lets a test choose the availability answer.
 * resetPush restores that answer and clears the push controller's static listeners before and
 * after each test, so nothing leaks from one test to the next.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solvalio.android.eMMa;
import com.solvalio.android.eMMaGCMRegistrationInterface;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import io.emma.android.controllers.EMMADataController;
import io.emma.android.controllers.EMMAPushController;
import io.emma.android.controllers.EMMAWebServiceController;
import io.emma.android.push.EMMAGCMRegistrationInterface;
import io.emma.android.push.EMMAInstanceIDListenerService;
import io.emma.android.stub.StandInBackend;

/** Registering for push, with Play services made available by a shadow. */
@Config(shadows = PushRegistrationTest.ShadowPlayServices.class)
public class PushRegistrationTest extends SdkTestCase {

    /** Play services as Robolectric lets a test have them: the availability answer is shadowed. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        /**
         * Volatile so a value the test thread writes is seen by any thread that calls the shadowed
         * method. SUCCESS is the default, and resetPush puts it back.
         */
        static volatile int result = ConnectionResult.SUCCESS;

        /**
         * Under this class's config, every call to
         * GoogleApiAvailability.isGooglePlayServicesAvailable lands here: the context is ignored
         * and result is returned.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return result;
        }
    }

    /**
     * Keeps the token it is handed so a test can compare it with the token the backend holds for
     * the device.
     */
    public static class RegisteringActivity extends Activity implements EMMAGCMRegistrationInterface {
        /**
         * Null until onGCMRegister runs. It is read from the test thread inside await, which idles
         * the main looper between checks.
         */
        String token;

        @Override
        public void onGCMRegister(String token) {
            this.token = token;
        }
    }

    /**
     * Same as RegisteringActivity, but for the legacy interface that is used with the eMMa facade.
     */
    public static class LegacyRegisteringActivity extends Activity implements eMMaGCMRegistrationInterface {
        String token;

        @Override
        public void onGCMRegister(String token) {
            this.token = token;
        }
    }

    /**
     * A real system drawable id, so the icon kept by startPushSystem can be compared exactly.
     */
    static final int ICON = android.R.drawable.ic_dialog_info;

    /** A new process: the registration listeners the push controller keeps go with it. */
    @Before
    @After
    public void resetPush() throws Exception {
        // Some tests switch Play services to an error code, so each test starts and ends with them
        // available.
        ShadowPlayServices.result = ConnectionResult.SUCCESS;
        // The field names must match EMMAPushController's declared fields, or getDeclaredField
        // throws NoSuchFieldException and every test fails in setup.
        for (String f : new String[]{"registrationInterface", "legacyRegistrationInterface"}) {
            java.lang.reflect.Field field = EMMAPushController.class.getDeclaredField(f);
            field.setAccessible(true);
            // A null receiver works here because both fields are static.
            field.set(null, null);
        }
    }

    private SharedPreferences prefs() {
        // The SDK's own preferences file; the tests read the stored sender id, the token and the
        // registration flag from it.
        return app().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
    }

    /** The session has its device id: requests go out at once rather than through the retry queue. */
    private void awaitSession() {
        // The backend creates a device on the first request that carries a udid, so any entry
        // means the SDK has reached it.
        await("the session", () -> !backend().devices().isEmpty());
    }

    private StandInBackend.Device awaitToken(String what) {
        await(what, () -> backend().devices().values().stream().anyMatch(d -> d.token != null));
        // Repeats the filter after the wait to return the first device holding a token, in the
        // backend map's insertion order.
        return backend().devices().values().stream().filter(d -> d.token != null).findFirst().get();
    }

    @Test
    public void startPushSystemSendsTokenAndCallsRegistrationInterface() {
        // Set up before push starts, so this is the activity the SDK can call back with the token.
        RegisteringActivity activity = Robolectric.buildActivity(RegisteringActivity.class).setup().get();
        EMMA.getInstance().getGcmInfo();
        awaitSession();
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);

        StandInBackend.Device device = awaitToken("the token");
        // Exactly one sender-id request is expected; registering must not ask for it again.
        assertEquals(1, backend().requests("getgcmprojectid").size());
        // The sender id the backend answered with must be kept in the SDK's preferences.
        assertEquals("123456789012", prefs().getString("eMMaGCMSenderId", null));
        // The token kept locally must be the one the backend received through updateuser.
        assertEquals(prefs().getString("dm_registration", null), device.token);
        // The backend copies gcmEnabled from the gcmenabled field of that same updateuser, so "1"
        // means the SDK reported push as enabled.
        assertEquals("1", device.gcmEnabled);
        // The callback can arrive after the backend already has the token, so it gets a wait of
        // its own.
        await("the callback", () -> device.token.equals(activity.token));
        // A new EMMADataController is used to read back the class to open and the icon passed to
        // startPushSystem.
        EMMADataController data = new EMMADataController(app());
        assertEquals(AppActivity.class, data.getNotificationClassToOpen());
        assertEquals(ICON, data.getNotificationIconId());
    }

    /** A first run: push started right after the session, before the device id exists. */
    @Test
    @Config(application = SdkTestApp.NoSession.class)
    public void startRightAfterTheFirstSessionStillRegisters() throws Exception {
        // Empties the web service controller's static request lists, so no request left by an
        // earlier test in the same JVM is replayed against this test's backend.
        for (String f : new String[]{"pendingRequests", "failedRequests", "temporalFailedRequests"}) {
            java.lang.reflect.Field field = EMMAWebServiceController.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        EMMA.getInstance().startSession(new EMMA.Configuration.Builder(app())
                .setSessionKey(SdkTestApp.SESSION_KEY).setUrlBase(backend().url()).build());
        // Push starts in the very next call, before the first session has any device id.
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);
        awaitToken("the token");
        // There must still be only one sender-id request, even though push began before the
        // session was ready.
        assertEquals(1, backend().requests("getgcmprojectid").size());
    }

    @Test
    @Config(application = SdkTestApp.NoSession.class)
    public void legacyStartPushSystemCallsLegacyRegistrationInterface() {
        // Points the legacy facade at this test's backend before it starts a session.
        eMMa.setWebServiceUrl(backend().url());
        eMMa.startEMMASession(app(), SdkTestApp.SESSION_KEY);
        LegacyRegisteringActivity activity = Robolectric.buildActivity(LegacyRegisteringActivity.class).setup().get();
        eMMa.getGcmInfo(activity);
        awaitSession();
        // The legacy call takes the context explicitly and has no third argument.
        eMMa.startPushSystem(app(), AppActivity.class, ICON);

        StandInBackend.Device device = awaitToken("the token");
        await("the legacy callback", () -> device.token.equals(activity.token));
        assertEquals(ICON, new EMMADataController(app()).getNotificationIconId());
    }

    /** A later start with the token already taken by the backend asks for the last push, not a new token. */
    @Test
    public void restartWithRegisteredTokenFetchesLastPush() {
        awaitSession();
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);
        String token = awaitToken("the token").token;
        // Waiting for the flag makes sure the first registration has finished before the restart.
        await("the token registered", () -> prefs().getBoolean("eMMa_Push_Token_Registered", false));
        // Resets the instance id as the refresh test does; the SDK's flag that the token is
        // registered stays set.
        app().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).edit().clear().commit();
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);

        // After the restart, the SDK is expected to query the last push rather than register
        // again.
        await("the last push", () -> !backend().requests("getlastpushnotification").isEmpty());
        // The stored token must be unchanged by the restart.
        assertEquals(token, prefs().getString("dm_registration", null));
    }

    /** The last push was never seen: the class to open is started from the application context. */
    @Test
    public void unseenLastPushStartsClassToOpen() {
        awaitSession();
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);
        awaitToken("the token");
        await("the token registered", () -> prefs().getBoolean("eMMa_Push_Token_Registered", false));
        // Drops the activities started so far, so the next one seen is the one started for the
        // last push.
        shadowOf(app()).clearNextStartedActivities();
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);

        // The backend's getlastpushnotification answer is expected to lead the SDK to start
        // AppActivity from the application.
        await("the app's activity", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        // The extra marks the start as coming from a notification.
        assertTrue(started.getBooleanExtra("eMMaStartFromNotification", false));
    }

    @Test
    public void tokenRefreshSendsNewTokenToConfiguredBackend() {
        awaitSession();
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);
        String first = awaitToken("the first token").token;
        // The instance id is reset, so its token changes and Play services start the listener service
        app().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).edit().clear().commit();
        // Starts the listener service directly with the instance-id intent, the way Play services
        // would on a token change.
        Robolectric.buildService(EMMAInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);

        // Any device whose token differs from the first one shows that the refreshed token reached
        // the backend.
        await("the new token", () -> backend().devices().values().stream()
                .anyMatch(d -> d.token != null && !d.token.equals(first)));
        // Reads the first device in the map; this relies on the session having created only one
        // device.
        assertEquals(prefs().getString("dm_registration", null), backend().devices().values().iterator().next().token);
    }

    /** Play services missing at a token refresh: no token is asked for, and the stored one is deleted (209 clears it). */
    @Test
    public void missingPlayServicesDeletesStoredToken() {
        awaitSession();
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);
        StandInBackend.Device device = awaitToken("the token");
        // Switched only after the first token, so just the refresh sees Play services missing.
        ShadowPlayServices.result = ConnectionResult.SERVICE_MISSING;
        // Clears earlier log lines, so errors() sees only what the refresh logs.
        ShadowLog.clear();
        Robolectric.buildService(EMMAInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);

        await("the token deleted", () -> device.token == null);
        // The SDK is expected to keep an empty string rather than remove the key, so a null read
        // fails this check.
        await("the stored token cleared", () -> "".equals(prefs().getString("dm_registration", null)));
        assertTrue(errors().contains("Can't register for push notifications, Google Play Services are not installed."));
    }

    /** An old Play services logs its own message, and only that one. */
    @Test
    public void playServicesUpdateRequiredLogsUpdateRequired() {
        // The backend never saw this token, so its deletetoken finds no device and answers 200.
        prefs().edit().putString("dm_registration", "unknown-token").commit();
        ShadowPlayServices.result = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        awaitSession();
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);

        await("the deletetoken", () -> !backend().requests("deletetoken").isEmpty());
        // The deletetoken must carry the stored token in its json field.
        assertEquals("unknown-token", backend().requests("deletetoken").get(0).json.get("token").getAsString());
        // Compared as a whole list, so any second "Can't register" error, such as the
        // missing-services one, fails the test.
        assertEquals(List.of("Can't register for push notifications. Google Play is wrong, a update is required."), errors());
    }

    /**
     * Keeps error-level messages that begin with "Can't register". ShadowLog keeps logs across the
     * whole test unless it is cleared.
     */
    private static List<String> errors() {
        return ShadowLog.getLogs().stream().filter(l -> l.type == android.util.Log.ERROR
                && l.msg.startsWith("Can't register")).map(l -> l.msg).collect(Collectors.toList());
    }
}
