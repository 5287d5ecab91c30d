/*
 * Follows a push through the SDK. A GCM receive broadcast is delivered, and the test checks the
 * notification that is posted. Tapping its PendingIntent starts the SDK's
 * EMMAInternalPushActivity, and the app activity it starts in turn is then run. The activity
 * classes record pushMessage and pushTag calls as strings, so what the app was handed can be
 * compared through both the EMMA facade and the legacy eMMa API. push() builds the broadcast with
 * the SDK's marker extra, an id under which the notification is looked up, message "Hello" and
 * productId "tag-1". The optional url decides what opening the push also starts.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.solvalio.android.eMMa;
import com.solvalio.android.eMMaNotificationInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import io.emma.android.activities.EMMAInternalPushActivity;
import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.interfaces.EMMANotificationInterface;

/** A push arrives as the GCM broadcast, is shown, opened and handed to the app. */
public class PushNotificationTest extends SdkTestCase {

    /**
     * A framework drawable, so its resource id can be compared with the notification's small icon.
     */
    static final int ICON = android.R.drawable.ic_dialog_info;

    public static class NotifiedActivity extends Activity implements EMMANotificationInterface {
        /**
         * Each callback appends one entry, so the order message then tag can be checked as a list.
         */
        final List<String> got = new ArrayList<>();

        @Override
        public void pushMessage(String message) {
            got.add("message:" + message);
        }

        @Override
        public void pushTag(String tag) {
            got.add("tag:" + tag);
        }
    }

    /** Hands the push over in onCreate, as an app opened from a notification does. */
    public static class HandsOverOnCreate extends NotifiedActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The intent passed here is the one the SDK's activity used to start this screen.
            EMMA.getInstance().onNewNotification(getIntent(), true);
        }
    }

    public static class LegacyNotifiedActivity extends Activity implements eMMaNotificationInterface {
        final List<String> got = new ArrayList<>();

        @Override
        public void pushMessage(String message) {
            got.add("message:" + message);
        }

        @Override
        public void pushTag(String tag) {
            got.add("tag:" + tag);
        }
    }

    private static Intent push(String id, String url) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("io.emma.android")
                .putExtra("eMMa", "1").putExtra("id", id).putExtra("message", "Hello").putExtra("productId", "tag-1");
        // Without a url only message and tag are handed over. With one, the tests show an https
        // address opening in the web view and another scheme opening as a deep link.
        return url == null ? push : push.putExtra("url", url);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Android delivers the push to the receiver the manifest declares. */
    private void deliver(Intent push) {
        app().sendBroadcast(push);
        // Idling the main looper runs the delivery, so the notification can be checked right
        // after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps the notification: its PendingIntent starts the SDK's activity, which starts the app's. */
    private Intent open(int id) throws Exception {
        PendingIntent tap = notifications().getNotification(id).contentIntent;
        // Earlier starts are cleared, so the next started activity must be the one caused by the
        // tap.
        shadowOf(app()).clearNextStartedActivities();
        tap.send();
        Intent internal = shadowOf(app()).getNextStartedActivity();
        assertEquals(EMMAInternalPushActivity.class.getName(), internal.getComponent().getClassName());
        // The SDK's activity is built with the intent the tap produced. It must finish at once,
        // and the next started intent is the app's.
        Activity trampoline = Robolectric.buildActivity(EMMAInternalPushActivity.class, internal).setup().get();
        assertTrue(trampoline.isFinishing());
        return shadowOf(app()).getNextStartedActivity();
    }

    private <T extends Activity> T receiveOpenAndShow(Class<T> appActivity, String url) throws Exception {
        EMMA.getInstance().startPushSystem(appActivity, ICON, false);
        deliver(push("4242", url));
        // The notification is looked up under 4242, the id given to push().
        Intent started = open(4242);
        return Robolectric.buildActivity(appActivity, started).setup().get();
    }

    @Test
    public void gcmBroadcastPostsNotification() {
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);
        deliver(push("4242", null));

        Notification n = notifications().getNotification(4242);
        assertEquals("Hello", shadowOf(n).getContentText().toString());
        assertEquals(ICON, n.getSmallIcon().getResId());
        assertEquals(Notification.COLOR_DEFAULT, n.color);
        assertEquals("emma_channel_", n.getChannelId());
        assertEquals("EMMA", ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("emma_channel_").getName().toString());
    }

    /** Without the SDK's marker, and without a stored class to open (legacy overload), nothing is shown. */
    @Test
    public void pushWithoutMarkerOrClassToOpenIsIgnored() {
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);
        Intent foreign = push("4242", null);
        // Only the marker extra is removed, so its absence alone must keep the push from being
        // shown.
        foreign.removeExtra("eMMa");
        deliver(foreign);
        assertEquals(0, notifications().size());

        Activity screen = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The legacy call takes an activity instance instead of a class. A count still at 0 shows
        // this push was dropped too.
        eMMa.startPushSystem(screen, ICON, false);
        deliver(push("4243", null));
        assertEquals(0, notifications().size());
    }

    @Test
    public void openingNotificationMarksItSeenAndStartsAppActivity() throws Exception {
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);
        deliver(push("4242", null));
        Intent started = open(4242);

        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        // The intent for the app's activity carries a flag saying it was started from a
        // notification.
        assertTrue(started.getBooleanExtra("eMMaStartFromNotification", false));
        await("the push viewed", () -> backend().viewedPushes().contains("4242"));
        // setviewed sends the push id as a JSON string in the form field "json".
        assertEquals("{\"pushId\":\"4242\"}", backend().requests("setviewed").get(0).form.get("json"));
        // A pending-push flag is left set in the SDK's preferences after opening.
        assertTrue(app().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).getBoolean("eMMaPushPending", false));
    }

    /** A push id the backend does not hold: the app's activity still opens, the backend records no view. */
    @Test
    public void openingPushWithUnknownIdStillStartsAppActivity() throws Exception {
        EMMA.getInstance().startPushSystem(AppActivity.class, ICON, false);
        deliver(push("999", null));
        Intent started = open(999);

        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        // Awaiting the request itself shows setviewed was still sent for the unknown id.
        await("the setviewed", () -> !backend().requests("setviewed").isEmpty());
        assertTrue(backend().viewedPushes().isEmpty());
    }

    @Test
    public void newNotificationHandsMessageAndTagAndOpensWebUrl() throws Exception {
        NotifiedActivity screen = receiveOpenAndShow(NotifiedActivity.class, "https://promo.example/sale");
        EMMA.getInstance().onNewNotification(screen.getIntent(), true);

        assertEquals(List.of("message:Hello", "tag:tag-1"), screen.got);
        // The looper is idled so any posted start runs before the started activities are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(app()).getNextStartedActivity();
        assertEquals(EMMAWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://promo.example/sale", web.getStringExtra("url"));
    }

    @Test
    public void pushHandedOverInOnCreateReachesTheOpenedActivity() throws Exception {
        // Another activity of the app is set up first, so one already exists when the push is
        // opened. The push must still reach the activity that hands it over in onCreate.
        Robolectric.buildActivity(NotifiedActivity.class).setup();
        HandsOverOnCreate screen = receiveOpenAndShow(HandsOverOnCreate.class, "https://promo.example/sale");

        assertEquals(List.of("message:Hello", "tag:tag-1"), screen.got);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EMMAWebViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void legacyNewNotificationHandsMessageAndOpensOtherSchemeAsDeepLink() throws Exception {
        LegacyNotifiedActivity screen = receiveOpenAndShow(LegacyNotifiedActivity.class, "shopapp://offers/7");
        // The legacy static call takes the activity as the receiver of the callbacks.
        eMMa.onNewNotification(screen, screen.getIntent(), true);

        assertEquals(List.of("message:Hello", "tag:tag-1"), screen.got);
        Intent link = shadowOf(app()).getNextStartedActivity();
        // A non-http scheme opens as an ACTION_VIEW intent with the url as its data, not in the
        // web view.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("shopapp://offers/7", link.getDataString());
    }

    @Test
    public void richPushUrlOutsideWhitelistOpensNothing() throws Exception {
        // Only URLs under this prefix may be opened; the push's url lies outside it.
        EMMA.getInstance().setWhitelist(List.of("https://promo.example/"));
        NotifiedActivity screen = receiveOpenAndShow(NotifiedActivity.class, "https://elsewhere.example/x");
        EMMA.getInstance().onNewNotification(screen.getIntent(), true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("message:Hello", "tag:tag-1"), screen.got);
        // Message and tag still reach the app; only the page is not opened.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
