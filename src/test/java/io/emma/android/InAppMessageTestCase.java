package io.emma.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Base of the in-app tests. On Android, Retrofit hands the tracker answers to the main thread; on the JVM it
 * picks its plain platform (it looks for the Dalvik VM), so the answers would arrive on OkHttp's threads.
 * The shadow gives Retrofit the executor its Android platform uses.
 */
@Config(shadows = InAppMessageTestCase.MainThreadCallbacks.class)
public abstract class InAppMessageTestCase extends SdkTestCase {

    /** The app's screen with a layout of its own, as an app's screen has. */
    public static class Screen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }
    }

    @Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
    public static class MainThreadCallbacks {
        @Implementation
        protected Executor defaultCallbackExecutor() {
            Handler main = new Handler(Looper.getMainLooper());
            return main::post;
        }
    }
}
