/*
 * Walks the runtime-permission flow for location: askForLocation expects startTrackingLocation to
 * request ACCESS_FINE_LOCATION from the resumed activity, answer feeds a result back through
 * onRequestPermissionsResult, fix pushes a network location into the shadow LocationManager, and
 * sentEvent tracks an event and returns the body the backend received. Each test then checks
 * whether latitude and longitude travel on that event.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.solvalio.android.eMMa;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Location through the runtime-permission flow. */
public class CoreDeviceLocationTest extends SdkTestCase {

    private ShadowActivity.PermissionsRequest askForLocation() {
        // The activity is built and resumed first because the permission request is read back from
        // its shadow.
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        await("the device", () -> !backend().devices().isEmpty());
        eMMa.startTrackingLocation();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        return request;
    }

    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // Robolectric reports the permission as held only after grantPermissions, so a denial
        // skips this and passes just the denied code.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app()).grantPermissions(request.requestedPermissions);
        eMMa.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idles the main looper so listener callbacks queued by simulateLocation run before any
        // event is tracked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject sentEvent(String name) {
        eMMa.trackEvent(name);
        await("the event " + name, () -> backend().events().stream().anyMatch(e -> name.equals(e.get("eventName").getAsString())));
        return backend().events().stream().filter(e -> name.equals(e.get("eventName").getAsString())).findFirst().get();
    }

    @Test
    public void grantedPermissionSendsTheFix() {
        answer(askForLocation(), PackageManager.PERMISSION_GRANTED);
        fix(40.4168, -3.7038);
        JsonObject event = sentEvent("located");
        // Compared with a 1e-6 tolerance because the coordinates travel as JSON doubles.
        assertEquals(40.4168, event.get("latitude").getAsDouble(), 1e-6);
        assertEquals(-3.7038, event.get("longitude").getAsDouble(), 1e-6);
    }

    @Test
    public void disabledTrackingSendsNoLocation() {
        answer(askForLocation(), PackageManager.PERMISSION_GRANTED);
        // Disabling after the grant but before the location arrives checks that a later reading is
        // not attached.
        eMMa.disableTrackingLocation();
        fix(40.4168, -3.7038);
        assertFalse(sentEvent("not_located").has("latitude"));
    }

    @Test
    public void deniedPermissionSendsNoLocation() {
        answer(askForLocation(), PackageManager.PERMISSION_DENIED);
        fix(40.4168, -3.7038);
        assertFalse(sentEvent("not_located").has("latitude"));
    }
}
