package io.emma.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.shadows.ShadowLog;

/** Base of the CoreUser tests: the SDK's preferences and a restart of the app's process. */
public abstract class CoreUserTestCase extends SdkTestCase {

    protected SharedPreferences prefs() {
        return app().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
    }

    /** Lets the SDK work (main looper and its background requests) for this long. */
    protected static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        await("time to pass", () -> System.currentTimeMillis() > end);
    }

    /** The SDK logged that a legacy call of this id got an answer it accepts. */
    protected static boolean finished(int idws) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Request finished with ID:" + idws));
    }

    /** The app's process ends and starts again (the stored data stays): a new session with this key. */
    protected void newProcess(String sessionKey) throws Exception {
        for (Field f : EMMA.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(EMMA.getInstance(), null);
            }
        }
        EMMA.getInstance().startSession(new EMMA.Configuration.Builder(app())
                .setSessionKey(sessionKey).setUrlBase(backend().url()).setQueueTime(1).setDebugActive(true).build());
    }
}
