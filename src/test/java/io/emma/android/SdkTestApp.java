package io.emma.android;

import android.app.Application;

import io.emma.android.stub.StandInBackend;

/** The test's app: starts the stand-in backend on a free port, then a session through EMMA. */
public class SdkTestApp extends Application {
    public static final String SESSION_KEY = "StandInApp123456789";
    static StandInBackend backend;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            backend = StandInBackend.start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        startSession();
    }

    protected void startSession() {
        EMMA.getInstance().startSession(new EMMA.Configuration.Builder(this)
                .setSessionKey(SESSION_KEY).setUrlBase(backend.url()).setQueueTime(1).setDebugActive(true).build());
    }

    /** Starts only the backend: the test starts the session itself. */
    public static class NoSession extends SdkTestApp {
        @Override
        protected void startSession() {
        }
    }
}
