/*
 * Base for the SDK's Robolectric tests. Each test runs with SdkTestApp, whose onCreate starts the
 * backend and, unless the test picks NoSession, a session. After each test, resetSdk stops that
 * backend, nulls every instance field of the EMMA singleton and clears the security controller's
 * whitelist, so the next test starts as a fresh process would. await lets tests wait for the SDK's
 * background work.
 */
package io.emma.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.emma.android.controllers.EMMASecurityController;
import io.emma.android.stub.StandInBackend;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public abstract class SdkTestCase {

    protected StandInBackend backend() {
        return SdkTestApp.backend;
    }

    protected SdkTestApp app() {
        return (SdkTestApp) RuntimeEnvironment.getApplication();
    }

    /** Each test is a new process for the SDK: the facade's state goes with the backend. */
    @After
    public void resetSdk() throws Exception {
        backend().stop();
        for (Field f : EMMA.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(EMMA.getInstance(), null);
            }
        }
        EMMASecurityController.getInstance().setWhitelist(null);
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Runs the tasks queued on the main looper, which would not run while the test thread
            // only sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
