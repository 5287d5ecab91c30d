/*
 * Checks that a login refused by the backend is kept in EMMAWebServiceController's static retry
 * lists and sent again exactly once later. Reflection reads those statics. newProcess nulls the
 * facade's instance fields, and optionally the statics and the request counter, then starts a
 * session again on the same stored files. settle idles the main looper for about 1.5 s (75 rounds
 * of 20 ms), so a late duplicate send would be seen before the counts are asserted.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Timer;

import org.junit.Test;

import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMAWebServiceController;

/** Legacy store: pending.plist requests are retried and replayed once the backend is back, and only once. */
public class NetQueueLegacyStoreTest extends SdkTestCase {

    /**
     * Reads a private static of the web-service controller by name; each caller casts the result
     * to the type it expects.
     */
    private static Object webServiceStatic(String name) throws Exception {
        Field f = EMMAWebServiceController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Returns the size of the temporary retry list; a null list, not yet created or cleared by
     * newProcess, counts as 0. Reflection errors are rethrown unchecked so the method fits inside
     * await's lambda.
     */
    private static int waitingForRetry() {
        try {
            List<?> temporal = (List<?>) webServiceStatic("temporalFailedRequests");
            return temporal == null ? 0 : temporal.size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new process on the same app files: the facade reset, and with {@code keepStatics} false also the web-service statics. */
    private void newProcess(boolean keepStatics) throws Exception {
        // Only instance fields of the singleton are nulled; its static fields are left untouched.
        for (Field f : EMMA.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(EMMA.getInstance(), null);
            }
        }
        if (!keepStatics) {
            // The timer is cancelled before its reference is dropped, so its scheduled tasks stop
            // instead of running on beside the new process.
            Timer timer = (Timer) webServiceStatic("timer");
            if (timer != null) timer.cancel();
            for (String name : new String[]{"pendingRequests", "failedRequests", "temporalFailedRequests", "timer"}) {
                Field f = EMMAWebServiceController.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
            // The request counter goes back to 0, the value a freshly loaded class would start
            // with.
            Field id = EMMAWebServiceController.class.getDeclaredField("idRequest");
            id.setAccessible(true);
            id.setInt(null, 0);
        }
        app().startSession();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 75; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void loginMadeWhileDownIsReplayedOnceByTheNextProcess() throws Exception {
        // Waits until the internal id from the updateuser answer is stored, so the session is
        // fully set up before the backend starts failing.
        await("the updateuser answer", () -> app().getSharedPreferences("kEMMAFilesName", 0).getInt("eMMa_Internal_ID", 0) != 0);
        backend().setFailing(true);
        EMMA.getInstance().loginUser("net-user", "net@example.com");
        // The refused login must be the single entry waiting for a retry.
        await("the refused login queued", () -> waitingForRetry() == 1);
        backend().setFailing(false);

        // With the statics cleared, a replay can only come from what the earlier process stored in
        // the app files.
        newProcess(false);
        await("the replayed login", () -> backend().logins().size() == 1);
        // A second new process follows, and the counts below must not grow from it.
        settle();
        newProcess(false);
        settle();
        assertEquals("net-user", backend().logins().get(0).get("customerid").getAsString());
        assertEquals(1, backend().logins().size());
        // Two firstlogin requests in total across the runs, while the backend recorded only one
        // login.
        assertEquals(2, backend().requests("firstlogin").size());
    }

    @Test
    public void loginQueuedWithoutUuidStaysQueuedThroughARetryWithoutOne() throws Exception {
        await("the updateuser answer", () -> app().getSharedPreferences("kEMMAFilesName", 0).getInt("eMMa_Internal_ID", 0) != 0);
        SharedPreferences prefs = app().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        String uuid = prefs.getString("eMMa_GoogleAID", "");
        // With the stored id removed, the login below is queued instead of sent.
        prefs.edit().remove("eMMa_GoogleAID").commit();
        EMMA.getInstance().loginUser("net-user", "net@example.com");
        await("the login queued", () -> waitingForRetry() == 1);
        Field controller = EMMA.class.getDeclaredField("controller");
        controller.setAccessible(true);
        EMMAWebServiceController webService = ((EMMAController) controller.get(EMMA.getInstance())).getWebServiceController();
        // A retry while the id is still missing must leave the request in the list, neither
        // dropped nor sent.
        webService.restartFailed(app());
        assertEquals(1, waitingForRetry());

        prefs.edit().putString("eMMa_GoogleAID", uuid).commit();
        // With the id restored, the same retry call sends the login.
        webService.restartFailed(app());
        await("the retried login", () -> backend().logins().size() == 1);
        settle();
    }

    @Test
    public void loginMadeWhileDownIsRetriedOnceAtTheNextStart() throws Exception {
        await("the updateuser answer", () -> app().getSharedPreferences("kEMMAFilesName", 0).getInt("eMMa_Internal_ID", 0) != 0);
        // After stop the port is closed, so the login fails to connect rather than getting an
        // error answer as with setFailing.
        backend().stop();
        EMMA.getInstance().loginUser("net-user", "net@example.com");
        await("the failed login queued", () -> waitingForRetry() == 1);
        backend().restart();

        // keepStatics true keeps the retry list in memory. The single firstlogin request below
        // shows the retry was sent only once.
        newProcess(true);
        await("the retried login", () -> backend().logins().size() == 1);
        settle();
        assertEquals(1, backend().requests("firstlogin").size());
    }
}
