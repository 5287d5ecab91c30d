/*
 * Checks that the SDK hands the user's internal id and user info to an activity, through both
 * EMMAUserInfoInterface and the legacy eMMaUserInfoInterface. It also checks that the data store
 * reports no user info until some is saved. Each delivery test first builds a resumed activity,
 * then waits in device() until the device is registered. It then compares the callback payloads
 * with the device record that backend() holds.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.eMMa;
import com.solvalio.android.eMMaUserInfoInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import io.emma.android.data.EMMADataStoreController;
import io.emma.android.interfaces.EMMAUserInfoInterface;
import io.emma.android.stub.StandInBackend;

/** User info and user id handed to the current activity through both interfaces. */
public class CoreUserInfoTest extends CoreUserTestCase {

    private StandInBackend.Device device() {
        // Polls until the SDK has stored a nonzero internal id, the sign that registration was
        // answered; iterator().next() then takes the first device backend() knows and throws if
        // there is none.
        await("the internal id", () -> prefs().getInt("eMMa_Internal_ID", 0) != 0);
        return backend().devices().values().iterator().next();
    }

    @Test
    public void userInfoAndIdReachTheCurrentActivity() throws Exception {
        // setup() drives the activity through create, start and resume before the SDK calls below.
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class).setup().get();
        StandInBackend.Device device = device();
        eMMa.getUserInfo();
        eMMa.getUserID();
        // A one-entry List.of also fails if the id was delivered twice; the assertions follow the
        // calls with no await, so the callbacks must already have run by then.
        assertEquals(List.of(device.internalId), screen.ids);
        assertEquals(device.udid, screen.infos.get(0).getString("udid"));
    }

    @Test
    public void checkDelegateMethodsReachesTheLegacyInterface() throws Exception {
        LegacyInfoActivity screen = Robolectric.buildActivity(LegacyInfoActivity.class).setup().get();
        StandInBackend.Device device = device();
        // Here the activity is handed to the call directly instead of being reached as the current
        // activity.
        eMMa.checkForDelegateMethods(screen);
        assertEquals(List.of(device.internalId), screen.ids);
        assertEquals(device.udid, screen.infos.get(0).getString("udid"));
    }

    @Test
    @Config(application = SdkTestApp.NoSession.class)
    public void noUserInfoIsReportedBeforeAnyIsSaved() throws Exception {
        // The NoSession app starts no session, so a fresh store holds nothing; saving an object
        // with only a udid is enough for loadInternalUserInfo to turn true.
        EMMADataStoreController store = new EMMADataStoreController(app());
        assertFalse(store.loadInternalUserInfo());
        store.saveInternalData(new JSONObject().put("udid", "udid-1"));
        assertTrue(store.loadInternalUserInfo());
    }

    public static class InfoActivity extends AppActivity implements EMMAUserInfoInterface {
        /**
         * Callbacks append in arrival order, so a repeated delivery shows up as an extra entry.
         */
        final List<Integer> ids = new ArrayList<>();
        final List<JSONObject> infos = new ArrayList<>();

        @Override
        public void OnGetUserID(int id) {
            ids.add(id);
        }

        @Override
        public void OnGetUserInfo(JSONObject userInfo) {
            infos.add(userInfo);
        }
    }

    public static class LegacyInfoActivity extends AppActivity implements eMMaUserInfoInterface {
        final List<Integer> ids = new ArrayList<>();
        final List<JSONObject> infos = new ArrayList<>();

        @Override
        public void OnGetUserID(int id) {
            ids.add(id);
        }

        @Override
        public void OnGetUserInfo(JSONObject userInfo) {
            infos.add(userInfo);
        }
    }
}
