/*
 * Checks that loginUser and registerUser send customer id and email to firstlogin and newregister,
 * store the user in preferences and then send their extra fields through updateuser; that
 * trackExtraUserInfo fields land on the device record; and that a login answered with an error
 * stores nothing and is sent again by a later process. device waits for the SDK's internal id
 * before returning the backend's single device record.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.solvalio.android.eMMa;

import java.util.Map;

import org.junit.Test;

import io.emma.android.stub.StandInBackend;

/** Login, register, extra user info, and a login answered with an error. */
public class CoreUserAccountTest extends CoreUserTestCase {

    private StandInBackend.Device device() {
        // A non-zero eMMa_Internal_ID in preferences marks that device registration finished.
        await("the device", () -> prefs().getInt("eMMa_Internal_ID", 0) != 0);
        return backend().devices().values().iterator().next();
    }

    private boolean updateWith(String key, String value) {
        // An absent key compares as null, so a request without the key never matches the given
        // value.
        return backend().requests("updateuser").stream().anyMatch(r -> value.equals(r.json.has(key) ? r.json.get(key).getAsString() : null));
    }

    @Test
    public void loginReachesFirstloginAndStoresUserThenSendsExtras() {
        StandInBackend.Device device = device();
        eMMa.loginUser("user-7", "user7@example.org", Map.of("plan", "gold"));
        await("the login", () -> backend().logins().size() == 1);
        JsonObject login = backend().logins().get(0);
        assertEquals("user-7", login.get("customerid").getAsString());
        assertEquals("user7@example.org", login.get("email").getAsString());
        assertEquals(device.udid, login.get("udid").getAsString());
        await("user id and mail stored", () -> "user-7".equals(prefs().getString("eMMa_UserID", null))
                && "user7@example.org".equals(prefs().getString("eMMa_User_Mail", null)));
        await("the extras on updateuser", () -> updateWith("plan", "gold"));
        // The backend's device record takes the customer id from the login.
        assertEquals("user-7", device.customerId);
    }

    @Test
    public void registerReachesNewregisterAndStoresUserThenSendsExtras() {
        device();
        EMMA.getInstance().registerUser("user-8", "user8@example.org", Map.of("source", "shop"));
        await("the register", () -> backend().registers().size() == 1);
        JsonObject register = backend().registers().get(0);
        assertEquals("user-8", register.get("customerid").getAsString());
        assertEquals("user8@example.org", register.get("email").getAsString());
        assertFalse(register.get("emma_timestamp").getAsString().isEmpty());
        await("user id and mail stored", () -> "user-8".equals(prefs().getString("eMMa_UserID", null))
                && "user8@example.org".equals(prefs().getString("eMMa_User_Mail", null)));
        await("the extras on updateuser", () -> updateWith("source", "shop"));
    }

    @Test
    public void extraUserInfoReachesUpdateuser() {
        StandInBackend.Device device = device();
        eMMa.trackExtraUserInfo(Map.of("favourite", "tea", "city_home", "Lyon"));
        await("the user's fields", () -> device.info.has("favourite"));
        assertEquals("tea", device.info.get("favourite").getAsString());
        assertEquals("Lyon", device.info.get("city_home").getAsString());
    }

    @Test
    public void loginAnsweredWithErrorStoresNoUserAndIsSentAgainLater() throws Exception {
        device();
        // From here the backend answers every request with an error.
        backend().setFailing(true);
        eMMa.loginUser("user-9", "user9@example.org");
        await("the failed login", () -> backend().requests("firstlogin").size() == 1);
        // Gives reply handling time to run before checking that no user was stored.
        idleFor(500);
        assertFalse(prefs().contains("eMMa_UserID"));

        backend().setFailing(false);
        // A new process with the same key must send the failed login again, so the pending request
        // survives the restart.
        newProcess(SdkTestApp.SESSION_KEY);
        await("the login sent again", () -> backend().logins().size() >= 1);
        assertEquals("user-9", backend().logins().get(0).get("customerid").getAsString());
    }
}
