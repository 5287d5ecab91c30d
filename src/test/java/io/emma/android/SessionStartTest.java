/*
 * Checks what starting a session produces. With the default app, building an activity should be
 * followed by a device, an emma_start_session event and an updateuser reaching the backend, and by
 * the internal id the backend assigned being stored. A key too short for a session should store no
 * credentials, while the SDK version is still available.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import io.emma.android.stub.StandInBackend;

public class SessionStartTest extends SdkTestCase {

    private SharedPreferences prefs() {
        return app().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
    }

    @Test
    public void sessionStartSendsDeviceAndStartEventAndStoresInternalId() {
        StandInBackend backend = backend();
        Robolectric.buildActivity(AppActivity.class).setup();
        await("the device", () -> !backend.devices().isEmpty());
        StandInBackend.Device device = backend.devices().values().iterator().next();
        await("the start-session event", () -> backend.events().stream()
                .anyMatch(e -> "emma_start_session".equals(e.get("eventName").getAsString())));
        await("the updateuser", () -> !backend.requests("updateuser").isEmpty());
        // The backend splits a key into user and key at its last 9 characters: SESSION_KEY has 19,
        // so apiUser is its first 10, "StandInApp".
        assertEquals("StandInApp", backend.requests("updateuser").get(0).form.get("apiUser"));
        // The backend numbers devices from 1 in the order they first appear, so this single device
        // should have id 1.
        await("the internal id stored", () -> prefs().getInt("eMMa_Internal_ID", 0) == device.internalId);
    }

    @Test
    @Config(application = SdkTestApp.NoSession.class)
    public void tooShortSessionKeyStoresNoCredentials() {
        EMMA.getInstance().startSession(new EMMA.Configuration.Builder(app())
                .setSessionKey("short").setUrlBase(backend().url()).build());
        assertFalse(prefs().contains("eMMa_Api_User"));
        assertFalse(prefs().contains("eMMa_Api_Key"));
        assertNotNull(EMMA.getInstance().getSDKVersion());
    }
}
