/*
 * Runs three process starts. The first, with a key the backend disables, stores eMMa_Is_Active
 * false and remembers that key; afterwards login sends nothing and updateuser stays at one
 * request. Restarting with the same key keeps the SDK disabled, and a start with the normal key
 * reactivates it and clears the remembered key.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.eMMa;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The backend's 666 disables the SDK; a session with other credentials enables it again. */
@Config(application = SdkTestApp.NoSession.class)
public class CoreUserDisableTest extends CoreUserTestCase {

    @Test
    public void answer666DisablesAndOtherCredentialsEnableAgain() throws Exception {
        newProcess("DisabledApp987654321");
        await("disabled", () -> !prefs().getBoolean("eMMa_Is_Active", true));
        assertEquals("DisabledApp987654321", prefs().getString("eMMa_Last_Disabled_API", null));
        eMMa.loginUser("user-1", "user1@example.org");
        eMMa.trackExtraUserInfo(java.util.Map.of("plan", "gold"));
        idleFor(500);
        assertTrue(backend().requests("firstlogin").isEmpty());
        assertEquals(1, backend().requests("updateuser").size());

        newProcess("DisabledApp987654321");
        eMMa.loginUser("user-1", "user1@example.org");
        idleFor(500);
        assertFalse(prefs().getBoolean("eMMa_Is_Active", true));
        assertTrue(backend().requests("firstlogin").isEmpty());

        newProcess(SdkTestApp.SESSION_KEY);
        // Checked right after newProcess without waiting, so the flag is reset during session
        // start itself.
        assertTrue(prefs().getBoolean("eMMa_Is_Active", false));
        assertFalse(prefs().contains("eMMa_Last_Disabled_API"));
        eMMa.loginUser("user-1", "user1@example.org");
        await("the login", () -> backend().logins().size() == 1);
    }
}
