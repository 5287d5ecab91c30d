/*
 * Boots ExampleApp under Robolectric with a local backend, then waits until the app's calls reach
 * that backend and its callbacks come back. It then prints both sides. ExampleApp.onCreate reads
 * the backend URL from a system property. startBackend sets that property before any test builds
 * the application. Progress is checked only through waitFor, which drains the main looper between
 * polls so that posted work and callbacks run.
 */
package io.emma.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.emma.android.stub.StandInBackend;

/**
 * Runs the example app under Robolectric against the stand-in backend on a free port, then prints
 * what the stand-in recorded and what came back to the app: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    private static StandInBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The class comment says this asks for a free port. url() reports the address the backend
        // actually got, and the property hands it to ExampleApp.
        backend = StandInBackend.start(0);
        System.setProperty("emma.example.url", backend.url());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void run() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Waits for five signals at once: a device, a login and an order recorded; an event whose
        // text contains example_opened; and the banner callback in received.
        waitFor(() -> !backend.devices().isEmpty() && !backend.logins().isEmpty() && !backend.orders().isEmpty()
                && backend.events().stream().anyMatch(e -> e.toString().contains("example_opened"))
                && activity.received.indexOf("banner shown") >= 0);
        // Asked only after the first wait, so the user-info request goes to a session that already
        // has its device and login.
        activity.askForUserInfo();
        waitFor(() -> activity.received.indexOf("user info") >= 0);
        System.out.println("== the stand-in backend recorded ==");
        backend.devices().values().forEach(d -> System.out.println("device " + d.udid + " -> internal id "
                + d.internalId + ", campaigns served " + d.deliveries));
        backend.logins().forEach(l -> System.out.println("login " + l));
        backend.events().forEach(e -> System.out.println("event " + e.get("eventName")));
        backend.orders().values().forEach(o -> System.out.println("order " + o));
        backend.requests().forEach(r -> System.out.println("call " + r.operation));
        System.out.println("== what came back to the app ==");
        System.out.print(activity.received);
    }

    /**
     * Polls for up to 15000 ms, idling the main looper and sleeping 50 ms each round. On timeout
     * it returns without error, so run() prints whatever was recorded. An interrupt becomes
     * IllegalStateException.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
