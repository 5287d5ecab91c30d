/*
 * Drives in-app messages of several kinds through the SDK facade and checks listener callbacks,
 * views inside the activity, and the stats and events the backend records. Recorder turns each
 * callback into a string such as "shown:11", so the order of calls can be compared as a list. A
 * start view arrives as an intent for EMMAWebViewActivity, which startedWebView builds the way
 * Android would. Banner, strip and ad ball appear as views inside the screen. Several tests send a
 * strip request last as a marker: once its "shown:15" is recorded, the earlier requests are taken
 * as already answered.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import com.google.gson.JsonObject;

import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.interfaces.EMMAInAppMessageInterface;
import io.emma.android.messaging.EMMAAdBallView;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAInAppRequest;

/** In-app messages of the campaign controller through the facade, their impressions and clicks, and cancelling one. */
public class InAppMessageShowTest extends InAppMessageTestCase {

    /** Records "shown:<id>", "hide:<id>", "close:<id>". */
    static class Recorder implements EMMAInAppMessageInterface {
        /**
         * A copy-on-write list, so await can read it while callbacks append to it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onShown(EMMACampaign campaign) {
            calls.add("shown:" + campaign.getCampaignID());
        }

        @Override
        public void onHide(EMMACampaign campaign) {
            calls.add("hide:" + campaign.getCampaignID());
        }

        @Override
        public void onClose(EMMACampaign campaign) {
            calls.add("close:" + campaign.getCampaignID());
        }
    }

    /**
     * Either field may be null; the tests pass null for a field they do not filter on.
     */
    static EMMAInAppRequest request(String id, String label) {
        EMMAInAppRequest r = new EMMAInAppRequest();
        r.setInAppMessageId(id);
        r.setLabel(label);
        return r;
    }

    /**
     * Depth-first search that includes v itself and returns the first view of the type in child
     * order, or null. A view that is not a ViewGroup ends its branch.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Starts the EMMAWebViewActivity that the SDK asked Android for, as Android would. */
    static EMMAWebViewActivity startedWebView(Activity from) {
        // Pops the next started intent, so each call consumes one start. The class check fails at
        // once if the SDK started something else.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(EMMAWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch activities from intents on its own, so the activity is built
        // and set up with the same intent.
        return Robolectric.buildActivity(EMMAWebViewActivity.class, intent).setup().get();
    }

    /** A tap as the page's layout sees it while its web view takes the touch (Robolectric's web view takes none). */
    static void tap(ViewGroup page) {
        // Both events use down time t and the same point (10,10), and the up comes 50 ms later, so
        // the page receives a short, motionless press.
        long t = SystemClock.uptimeMillis();
        page.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.onInterceptTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static boolean anyStarted(Activity activity) {
        // peek leaves the intent in place, so startedWebView can still pop it afterwards.
        return shadowOf(activity).peekNextStartedActivity() != null;
    }

    @Test
    public void inAppMessagesOfEveryKindAreShownAndReportedToListeners() {
        Activity activity = Robolectric.buildActivity(Screen.class).setup().get();
        Recorder listener = new Recorder();
        EMMA.getInstance().addInAppMessageInterface(listener);

        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.STARTVIEW, request(null, null));
        await("the start view", () -> anyStarted(activity));
        EMMAWebViewActivity startView = startedWebView(activity);
        // onShown must fire once, as soon as the web-view activity is set up and before any user
        // action.
        assertEquals(List.of("shown:11"), listener.calls);
        // The close button must report onClose, not onHide, and finish the activity.
        startView.findViewById(R.id.close_button).performClick();
        assertEquals(List.of("shown:11", "close:11"), listener.calls);
        assertTrue(startView.isFinishing());

        // The three requests go out back to back. containsAll makes the await independent of the
        // order in which the answers arrive.
        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.BANNER, null);
        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.ADBALL, null);
        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.STRIP, null);
        await("banner, ad ball and strip", () -> listener.calls.containsAll(List.of("shown:14", "shown:13", "shown:15")));
        assertTrue(activity.findViewById(R.id.emma_banner_id).isShown());
        assertTrue(activity.findViewById(R.id.emma_strip_id).isShown());

        // a new ad ball closes the one on screen
        EMMAAdBallView ball = find(activity.findViewById(android.R.id.content), EMMAAdBallView.class);
        // ball was looked up before this request, so it still refers to the first ad ball. The new
        // request must detach that view (parent null) and report close:13.
        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.ADBALL, request("13", null));
        await("the first ball closed", () -> listener.calls.contains("close:13"));
        assertNull(ball.getParent());
    }

    /** Queue time 600 s: only immediate operations reach the tracker within the test. */
    @Test
    @Config(application = SdkTestApp.NoSession.class)
    public void impressionAndClickReachTheTrackerWithTheCampaignId() {
        // The NoSession app leaves the session to the test, so the queue time can be set before
        // any screen appears.
        EMMA.getInstance().startSession(new EMMA.Configuration.Builder(app()).setSessionKey(SdkTestApp.SESSION_KEY)
                .setUrlBase(backend().url()).setQueueTime(600).build());
        Activity activity = Robolectric.buildActivity(Screen.class).setup().get();
        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.STARTVIEW, request("11", null));
        await("the start view", () -> anyStarted(activity));
        // The tap goes to the start view's main web-view layout, where it counts as the click.
        tap(startedWebView(activity).findViewById(R.id.emma_main_webview));

        // Only the click is awaited; the impression is read without waiting, so it is expected to
        // have arrived no later than the click.
        await("impression and click", () -> backend().campaignStat("11", "e_click") == 1);
        assertEquals(1, backend().campaignStat("11", "e_impression"));
        // Picks the first automatic event whose attributes mark a click. Its communication id is
        // checked as "2", separately from campaign id 11.
        JsonObject click = backend().events().stream().filter(e -> "emma_auto_event".equals(e.get("eventName").getAsString()))
                .map(e -> e.getAsJsonObject("attributes")).filter(a -> "e_click".equals(a.get("e_inapp_type").getAsString()))
                .findFirst().get();
        assertEquals("2", click.get("e_inapp_communication_id").getAsString());
    }

    @Test
    public void cancelledRequestIsNotShown() {
        Activity activity = Robolectric.buildActivity(Screen.class).setup().get();
        Recorder listener = new Recorder();
        EMMA.getInstance().addInAppMessageInterface(listener);
        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.ADBALL, request("13", null));
        // Cancelling right after the request means the ball must not be shown even though the
        // backend answers it.
        EMMA.getInstance().cancelInAppMessage("13");
        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.STRIP, null);
        await("the strip, answered after the ball", () -> listener.calls.contains("shown:15"));
        // Exact equality proves that no shown or close call came for campaign 13.
        assertEquals(List.of("shown:15"), listener.calls);
        // Reads the first device in the backend's map. Its delivery count of 1 shows the backend
        // did answer the ball request, so the ball's absence comes from the cancel.
        assertEquals(1, (int) backend().devices().values().iterator().next().deliveries.get("adball:13"));
    }

    /** The start view is capped by its times on the device (shown once in an earlier run), or the backend has none. */
    @Test
    public void startViewIsNotShownWhenCappedOrWhenNoCampaignIsFound() {
        // Written before the activity and requests exist, so the SDK finds a count of 1 for
        // campaign 12. commit writes synchronously, before the SDK reads it.
        app().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).edit().putInt("eMMa_promoview_12", 1).commit();
        Activity activity = Robolectric.buildActivity(Screen.class).setup().get();
        Recorder listener = new Recorder();
        EMMA.getInstance().addInAppMessageInterface(listener);
        // Label "home" leads to campaign 12, delivered below, and "none-such" to no campaign.
        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.STARTVIEW, request(null, "home"));
        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.STARTVIEW, request(null, "none-such"));
        EMMA.getInstance().getInAppMessage(EMMACampaign.Type.STRIP, null);
        await("the strip, answered after the start views", () -> listener.calls.contains("shown:15"));
        assertFalse(anyStarted(activity));
        // The backend delivered start view 12 once, so nothing was started because of the count on
        // the device, not because no answer came.
        assertEquals(1, (int) backend().devices().values().iterator().next().deliveries.get("startview:12"));
    }
}
