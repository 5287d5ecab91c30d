/*
 * Runs push registration and delivery for the SDK. startPushSystem saves the notification
 * settings, sets continuePushSystem and asks the server for the GCM sender id.
 * parseGCMProjectIDResponse stores that id and, when the flag is set, continueStartPushSystem
 * either fetches a GCM token (off the main thread) and sends it with the user update, or asks for
 * the last push. A last-push reply is cached in the "kEMMAFilesName" preferences and relaunches
 * the configured activity if its id is not in the seen list. onNewNotification,
 * checkForRichPushUrl and getNotificationInfo later consume those cached values and remove them
 * once handled.
 */
package io.emma.android.controllers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.solvalio.android.eMMaGCMRegistrationInterface;
import com.solvalio.android.eMMaNotificationInterface;
import com.solvalio.android.eMMaWebViewInterface;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import io.emma.android.Constants;
import io.emma.android.EMMA;
import io.emma.android.interfaces.EMMANotificationInterface;
import io.emma.android.push.EMMAGCMRegistrationInterface;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;
import io.emma.android.utils.EMMAUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages all the push stuff for the scope of the SDK.
 */
public class EMMAPushController extends EMMABaseController {

    /**
     * Static, so it outlives any one controller; filled by getGcmInfo from the current activity,
     * and sendTokenToServer prefers it over registrationInterface when both are set.
     */
    private static eMMaGCMRegistrationInterface legacyRegistrationInterface;

    /**
     * Consulted by sendTokenToServer only when legacyRegistrationInterface is null.
     */
    private static EMMAGCMRegistrationInterface registrationInterface;

    /**
     * Captured by checkForRichPushUrl when the current activity implements the web view interface;
     * left unchanged otherwise.
     */
    private eMMaWebViewInterface legacyWebviewInterface;

    /**
     * Set by startPushSystem before the sender id request so the reply continues into
     * registration; nothing here resets it, so every later sender id reply also runs
     * continueStartPushSystem.
     */
    private boolean continuePushSystem = false;

    /**
     * True only when the last checkForRichPushUrl call found a whitelisted url and opened it,
     * unless changed through setRichPushShown.
     */
    private boolean richPushShown = false;

    /**
     * Package-private, so instances come from the controller that owns them.
     */
    EMMAPushController(EMMAController emmaController) {
        super(emmaController);
    }

    /**
     * Static, so it builds its own data controller from the context and needs no existing
     * instance. The seen list is written before the network report, so even if the report fails,
     * parseLastPushResponse will not relaunch the app for this id.
     */
    public static void markPushAsSeen(Context applicationContext, String pushId) {

        EMMADataController emmaDataController = new EMMADataController(applicationContext);

        addPushAsSeen(emmaDataController, pushId);
        setPushViewed(applicationContext, emmaDataController, pushId);

    }

    /**
     * Load, modify, save: a missing list starts empty and a duplicate id is not added twice.
     * Example: stored [a] with pushId b gives [a, b]; pushId a leaves [a] and saves it again.
     */
    private static void addPushAsSeen(EMMADataController emmaDataController, String pushId) {
        //Add push to SEEN list
        @SuppressWarnings("unchecked")
        ArrayList<String> ids = (ArrayList<String>) emmaDataController.loadObject("eMMa_id_Push_Seen.list");
        if (ids == null) {
            ids = new ArrayList<>();
        }
        if (!ids.contains(pushId)) {
            ids.add(pushId);
        }
        emmaDataController.saveObject("eMMa_id_Push_Seen.list", ids);
    }

    /**
     * Sends the viewed operation with a JSON body holding only the push id, then remembers that id
     * as the last push. Any exception is logged and swallowed; if it happens before
     * saveLastPushId, the last push id is not updated.
     */
    private static void setPushViewed(Context applicationContext, EMMADataController emmaDataController, String pushId) {
        try {
            Map<String, Object> dic = new HashMap<>();
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.PUSHID), pushId);

            JSONObject json = new JSONObject(dic);
            Map<String, String> param = new HashMap<>();
            param.put("apiUser", emmaDataController.getApiUser());
            param.put("apiKey", emmaDataController.getApiKey());
            param.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SETVIEWED));
            param.put("json", json.toString());

            EMMALog.d("Setting push viewed (ID=11) withParam:" + dic.toString());

            // The method is static, so a fresh controller with a default configuration built from
            // the context is the route to the web service here.
            EMMAController emmaController = new EMMAController(new EMMA.Configuration.Builder(applicationContext).build());
            emmaController.getWebServiceController().callURL(applicationContext, param, Constants.EMMAStatusResponse, null, Constants.kSetPushViewed);

            // Read back by syncWithSDKWeb, which puts it in a push_id cookie and then clears it.
            emmaDataController.saveLastPushId(pushId);

        } catch (Exception e) {
            EMMALog.e(e);
        }
    }

    ////////////
    //   PUSH ENABLING
    ////////////

    /**
     * Gets the last push Notification and shows it
     */
    private void getLastPushNotifications() {

        // A null base request map means nothing is sent and no error is logged; otherwise the map
        // becomes the JSON body and the reply is tagged Constants.kGetLastPush and expected as
        // JSON.
        Map<String, Object> dic = getEMMAController().getWebServiceController().getBaseRequestMap();
        if (dic != null) {
            try {
                JSONObject json = new JSONObject(dic);
                Map<String, String> param = new HashMap<>();
                param.put("apiUser", getEMMAController().getDataController().getApiUser());
                param.put("apiKey", getEMMAController().getDataController().getApiKey());
                param.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.LASTPUSHNOTIFICATION));
                param.put("json", json.toString());

                EMMALog.d("Getting last push (ID=10) withParam:" + dic.toString());
                // Exceptions from building or sending the request are only logged, so
                // continueStartPushSystem gets no signal of failure.
                getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(), param, Constants.EMMAJSONResponse, null, Constants.kGetLastPush);
            } catch (Exception e) {
                EMMALog.e(e);
            }
        }

    }

    /**
     * Get the GCM ProjectId from EMMA servers
     */
    public void getGCMProjectID() {
        // Unlike the other requests, no JSON body is sent; only credentials and the operation. The
        // reply, tagged kGetGCMProjectID, has the shape parseGCMProjectIDResponse reads.
        Map<String, String> param = new HashMap<>();
        param.put("apiUser", getEMMAController().getDataController().getApiUser());
        param.put("apiKey", getEMMAController().getDataController().getApiKey());
        param.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.GCMPROJECTID));

        EMMALog.d("Getting project ID (ID=12)");
        getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(), param, Constants.EMMAJSONResponse, null, Constants.kGetGCMProjectID);
    }

    /**
     * Sends a delete for the stored token only when one exists; a null or empty token makes this a
     * no-op. The locally stored token is not cleared here. The failure paths of runGCMRegistration
     * reach this, so it only has effect when an earlier registration saved a token.
     */
    public void unregisterPush(Context applicationContext) {

        String currentToken = getEMMAController().getDataController().getGCMRegistrationId();
        if (currentToken != null && !currentToken.isEmpty()) {

            Map<String, Object> dic = new HashMap<>();
            // The OS field is sent as the string "1" together with the stored token.
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.OS), "1");
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TOKEN), getEMMAController().getDataController().getGCMRegistrationId());

            JSONObject json = new JSONObject(dic);
            Map<String, String> param = new HashMap<>();
            param.put("apiUser", getEMMAController().getDataController().getApiUser());
            param.put("apiKey", getEMMAController().getDataController().getApiKey());
            param.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DELETETOKEN));
            param.put("json", json.toString());

            EMMALog.d("Deleting GCM registration id (ID=13) withParam:" + dic.toString());
            getEMMAController().getWebServiceController().callURL(applicationContext, param, Constants.EMMAStatusResponse, null, Constants.kDeleteToken);
        }

    }

    ////////////
    //   PARSERS
    ////////////

    public boolean parseLastPushResponse(JSONObject info, Map<String, Object> userInfo) throws JSONException {
        // getString throws JSONException when "error" is missing, so that case propagates to the
        // caller. Any code other than "0" leaves the cache untouched, and the method still returns
        // true.
        String error = info.getString("error");
        if (error != null && error.equals("0")) {
            JSONObject response = info.getJSONObject("response");

            EMMALog.d("getLastPushResponse: " + response.toString());

            String productId, idPush, message;
            // These three are required: a missing one throws before anything is stored. url and
            // richPicture are optional.
            productId = response.getString("productId");
            idPush = response.getString("id");
            message = response.getString("text");

            String url = null, picture = null;
            // When absent the value stays null, and putString with null removes that key, so a
            // previous push's url cannot leak into this one.
            if (response.has("url")) {
                url = response.optString("url", null);
            }

            if (response.has("richPicture")) {
                picture = response.optString("richPicture", null);
            }

            // Overwrites the cache of the previous push; getNotificationInfo reads the message and
            // product id, and checkForRichPushUrl reads the url.
            SharedPreferences sp = getEMMAController().getApplicationContext().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("eMMaNotificationMessage", message);
            edit.putString("eMMaNotificationId", idPush);
            edit.putString("eMMaNotificationProductId", productId);
            edit.putString("eMMaNotificationUrl", url);
            edit.putString("eMMaNotificationRichPictureUrl", picture);
            edit.apply();

            //Check if push was already seen
            @SuppressWarnings("unchecked")
            ArrayList<String> seenIds = (ArrayList<String>) getEMMAController().getDataController().loadObject("eMMa_id_Push_Seen.list");
            // A null list means nothing was marked seen yet, so the push counts as new. Ids are
            // added to the list by markPushAsSeen.
            if (seenIds == null || !seenIds.contains(idPush)) {
                //Create Intent to open App and AlertView after it. Set eMMaStartFromNotification to true
                Class<?> startClass = getEMMAController().getDataController().getNotificationClassToOpen();
                // The class saved by startPushSystem; without it the values are cached but no
                // activity is started.
                if (startClass != null) {
                    Intent intent = new Intent(getEMMAController().getApplicationContext(), startClass);
                    // onNewNotification strips this extra again so the intent is handled once.
                    intent.putExtra(Constants.kEMMAStartFromNotification, true);
                    // Starting an activity from the application context, not an activity, requires
                    // a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getEMMAController().getApplicationContext().startActivity(intent);
                }
            }
        }
        return true;
    }


    public boolean parseGCMProjectIDResponse(JSONObject info, Map<String, Object> userInfo) throws JSONException {
        // Compares the returned sender id with the stored one; a change clears the
        // token-registered flag so continueStartPushSystem will fetch a fresh token. Example:
        // stored "" and reply "123" store "123" and set the flag to false, so registerGCM runs.
        String error = info.getString("error");
        if (error != null && error.equals("0")) {

            // On success the "response" field is the sender id itself, read as a string.
            String responseSenderId = info.getString("response");

            SharedPreferences sp = getEMMAController().getApplicationContext().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
            String senderId = sp.getString("eMMaGCMSenderId", "");
            if (!senderId.equals(responseSenderId)) {
                EMMALog.d("Registering new project ID: " + responseSenderId);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("eMMa_Push_Token_Registered", false);
                edit.putString("eMMaGCMSenderId", responseSenderId);
                edit.apply();
            }

            // Only a flow begun by startPushSystem goes on to registration; a plain
            // getGCMProjectID call just refreshes the stored id.
            if (continuePushSystem) {
                continueStartPushSystem();
            }

        } else if (error != null && error.equals("1")) {
            EMMALog.d("You need to provide to EMMA your Project ID for the GCM servers.");
        }
        return true;
    }


    private void continueStartPushSystem() {
        // A stored token is kept once the backend has taken it; a new sender id clears that flag.
        SharedPreferences sp = getEMMAController().getApplicationContext().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        if (getEMMAController().getDataController().getGCMRegistrationId().isEmpty() || !sp.getBoolean("eMMa_Push_Token_Registered", false)) {
            registerGCM();
        } else {
            // Only the already-registered branch fetches the last push here; the registration
            // branch ends in sendTokenToServer instead.
            getLastPushNotifications();
            EMMALog.d("Push already enabled");
        }
    }

    /**
     * This method is for apps that want to respond to when the phone gets a notification
     * token. When the app connects with the GCM server this method will be called with
     * the newly-acquired registration id.
     *
     * @param registrationId GCM Token to send to EMMA
     */

    public void sendTokenToServer(String registrationId) {

        // The app callback runs first, then the token and an enabled flag of "1" are merged into
        // the user record through updateUserWithExtras.
        Map<String, Object> map = new HashMap<>();

        if (legacyRegistrationInterface != null) {
            legacyRegistrationInterface.onGCMRegister(registrationId);
        } else if (registrationInterface != null) {
            registrationInterface.onGCMRegister(registrationId);
        }

        map.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TOKEN), registrationId);
        map.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.GCMENABLED), "1");
        getEMMAController().getUserController().updateUserWithExtras(map, false);

    }

    /**
     * Check if the device token is already registered
     *
     * @param token GCM Token
     * @return true or false
     */
    boolean isDeviceRegisteredForPush(String token) {
        // True only when the stored id equals the given token exactly.
        String resultRegistrationId = getEMMAController().getDataController().getGCMRegistrationId();
        return resultRegistrationId.equals(token);
    }

    /**
     * Register to GCM and get the Token. After that the method "sendTokenToServer" will be
     * called.
     */
    public void registerGCM() {
        // Needs network and a non-empty stored sender id; otherwise it returns silently and
        // nothing here retries. The sender id is written by parseGCMProjectIDResponse, so that
        // reply must come first.
        SharedPreferences sp = getEMMAController().getApplicationContext().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        if (EMMAUtils.isNetworkAvailable(getEMMAController().getApplicationContext())) {
            final String senderId = sp.getString("eMMaGCMSenderId", "");
            if (senderId.length() > 0) {

                // InstanceID.getToken blocks on network I/O, so on the main thread the work moves
                // to a new background thread; on any other thread it runs inline.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    // On the main thread - register on a background thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runGCMRegistration(senderId);
                        }
                    }).start();

                } else {
                    runGCMRegistration(senderId);
                }
            }
        }

    }

    /**
     * Checks Google Play services, fetches a token for the sender id, saves it, then reports it.
     * Every failure path, whether Play services are unavailable, misconfigured, an I/O error or
     * the library absent from the build, calls unregisterPush, which deletes any token the server
     * already holds.
     */
    private void runGCMRegistration(String senderID) {

        try {

            try {
                int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getEMMAController().getApplicationContext());
                if (resultCode != ConnectionResult.SUCCESS) {
                    if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                        EMMALog.e("Can't register for push notifications. Google Play is wrong, a update is required.");
                    } else {
                        EMMALog.e("Can't register for push notifications, Google Play Services are not installed.");
                    }
                    unregisterPush(getEMMAController().getApplicationContext());
                    return;
                }
            } catch (RuntimeException e) {
                EMMALog.e("Can't register for push notifications, Google Play services are not configured.");
                unregisterPush(getEMMAController().getApplicationContext());
                return;
            }

            InstanceID instanceID = InstanceID.getInstance(getEMMAController().getApplicationContext());
            // Blocking call; this is why registerGCM keeps it off the main thread.
            String registrationId = instanceID.getToken(senderID, "GCM", null);
            // Saved before reporting, so a later continueStartPushSystem sees a non-empty token.
            getEMMAController().getDataController().saveGCMRegistrationId(registrationId);
            sendTokenToServer(registrationId);

        } catch (IOException e) {
            EMMALog.i("Exception when trying to register for GCM", e);
            unregisterPush(getEMMAController().getApplicationContext());
        } catch (NoClassDefFoundError e) {
            EMMALog.w("Google play services were not part of this build, push notifications cannot be registered or delivered");
            unregisterPush(getEMMAController().getApplicationContext());
        }

    }

    ////////////
    //   METHODS EMMA API
    ////////////

    /**
     * Enables the push system
     *
     * @param activityWithDelegate   activity class to open from a notification
     * @param iconDrawable           notification icon
     * @param colorInt               notification color
     * @param showSystemNotification custom notification flag
     */
    public void startPushSystem(Class activityWithDelegate, int iconDrawable, int colorInt, boolean showSystemNotification) {

        // Runs only when the SDK reports itself enabled; the activity class and notification
        // display settings are stored first because parseLastPushResponse and notification
        // handling read them later. Registration continues asynchronously once the sender id reply
        // arrives. Exceptions are logged, not thrown.
        try {
            if (EMMAUtils.isEnabledeMMa(getEMMAController().getApplicationContext(), false)) {
                getEMMAController().getDataController().saveNotificationClassToOpen(activityWithDelegate);

                EMMALog.d("Enabling push");

                getEMMAController().getDataController().savePushSystemData(iconDrawable, colorInt, showSystemNotification);

                // Must be set before the request so the reply handler continues into registration.
                continuePushSystem = true;

                getGCMProjectID();
            }
        } catch (Exception e) {
            EMMALog.e(e);
        }

    }

    /**
     * Checks for a stored rich push url and opens it if it is whitelisted.
     */
    public void checkForRichPushUrl() {
        SharedPreferences sp = getEMMAController().getApplicationContext().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        String url = sp.getString("eMMaNotificationUrl", null);
        if (url != null && !url.equals("")) {

            // The current activity is captured only if it implements the web view interface;
            // otherwise just a debug log.
            if (getEMMAController().getCurrentActivity() instanceof eMMaWebViewInterface) {
                legacyWebviewInterface = (eMMaWebViewInterface) getEMMAController().getCurrentActivity();
            } else {
                EMMALog.d("checkForRichPushUrl: context is not an eMMaWebviewInterface!");
            }

            if (!EMMASecurityController.getInstance().urlInWhitelist(url)) {
                EMMALog.d("URL in push is not whitelisted: " + url);
                richPushShown = false;
            } else {
                richPushShown = true;
                openRichPush(url);
            }

            //remove push url after checking it

            SharedPreferences.Editor editor = sp.edit();
            // Removed whether or not the url was opened.
            editor.remove("eMMaNotificationUrl");
            editor.apply();


        } else {
            // A missing or empty url counts as no rich push shown.
            richPushShown = false;
        }
    }

    /**
     * Non-web urls are handled as deep links and stop there; only web addresses reach the rich
     * push web view.
     */
    private void openRichPush(String url) {
        EMMALog.d("Rich push url " + url);

        if (!richPushUrlWithSchemeNotWebView(url)) {
            getEMMAController().getCampaignController().getWebViewController().showRichPushWebView(url);
        }
    }


    /**
     * No web view, no interface and a communication id of -1, so the deep link runs without any
     * click callback.
     */
    private boolean richPushUrlWithSchemeNotWebView(String url) {
        return richPushUrlWithScheme(null, url, false, null, -1, null);
    }

    /**
     * Entry point for campaign web views, passing their view and interface through so the click
     * callback can fire.
     */
    public boolean richPushUrlWithSchemeWebView(WebView view, String url,
                                                boolean webTouched, String campaignId, int communicationId, eMMaWebViewInterface webViewInterface) {
        return richPushUrlWithScheme(view, url, webTouched, campaignId, communicationId, webViewInterface);
    }

    /**
     * Opens a non-web url as a deep link in the App and closes the WebView.
     *
     * @param view            WebView from a campaign, or null when there is no WebView (rich push).
     * @param url             the url to handle.
     * @param webTouched      whether the web was touched.
     * @param campaignId      campaign id.
     * @param communicationId communication id.
     * @param webViewInterface interface notified of the deep link click.
     * @return true if the url was handled as a deep link
     */
    private boolean richPushUrlWithScheme(WebView view, String url, boolean webTouched, String campaignId, int communicationId, eMMaWebViewInterface webViewInterface) {
        // Returns false and does nothing for a web address. Any other url runs as a deep link; the
        // click callback fires only when both the view and the interface are given, and the web
        // view controller is then asked to close its web view.
        boolean handled = false;
        if (!EMMAUrlUtils.isWebAddress(url)) {
            handled = true;
            EMMADeepLinkController deepLinkController = new EMMADeepLinkController(getEMMAController().getApplicationContext());
            deepLinkController.execute(url);

            if (view != null && webViewInterface != null) {
                webViewInterface.oneMMaWebviewClick(url);
            }

            getEMMAController().getCampaignController().getWebViewController().closeWebView();
        }
        return handled;
    }


    /**
     * Only the current activity is inspected; the legacy interface is checked first. The static
     * fields are never cleared here, so a registration from an earlier activity stays in place
     * when the current one implements neither interface.
     */
    public void getGcmInfo() {
        if (getEMMAController().getCurrentActivity() != null) {
            if (getEMMAController().getCurrentActivity() instanceof eMMaGCMRegistrationInterface) {
                legacyRegistrationInterface = (eMMaGCMRegistrationInterface) getEMMAController().getCurrentActivity();
            } else if (getEMMAController().getCurrentActivity() instanceof EMMAGCMRegistrationInterface) {
                registrationInterface = (EMMAGCMRegistrationInterface) getEMMAController().getCurrentActivity();
            } else {
                EMMALog.d("getGcmInfo: context is not an EMMAGCMRegistrationInterface!");
            }
        }
    }

    /**
     * Handles a pending push notification for the given intent.
     *
     * @param intent           intent the activity was started with
     * @param checkRichPushUrl check for a rich push url.
     */
    public void onNewNotification(Intent intent, boolean checkRichPushUrl) {
        // Does nothing unless the SDK reports itself enabled. The pending flag is consumed once:
        // it is cleared before handling, so a second call does not repeat the delegate checks or
        // the rich push.
        if (EMMAUtils.isEnabledeMMa(getEMMAController().getApplicationContext(), false)) {
            SharedPreferences sp = getEMMAController().getApplicationContext().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);

            // Removed even when nothing is pending, so the same intent does not look like a fresh
            // launch from a notification later.
            intent.removeExtra(Constants.kEMMAStartFromNotification);

            boolean pending = sp.getBoolean("eMMaPushPending",false);
            if (pending) {
                sp.edit().putBoolean("eMMaPushPending", false).apply();

                getEMMAController().checkDelegateMethods();
                if (checkRichPushUrl) {
                    checkForRichPushUrl();
                }
            }
        }
    }

    // Injects the device and last push cookies for the web SDK

    public void syncWithSDKWeb(final String url) {
        // Enables cookies, then writes the device id and any last push id as cookies for the url.
        // Below Lollipop they are set directly; from Lollipop on, session cookies are cleared
        // first.
        CookieManager.getInstance().setAcceptCookie(true);
        final String uuid = getEMMAController().getDeviceController().getUUID();
        String lastPushId = getEMMAController().getDataController().getLastPushId();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            legacyCookieInjection(url, uuid, lastPushId);
        } else {
            cookieInjection(url, uuid, lastPushId);
        }

        // Cleared right after scheduling the injection; the callback still uses the value read
        // above, so each stored push id is sent once.
        getEMMAController().getDataController().saveLastPushId("");

    }

    /**
     * An empty last push id sets only the device cookie.
     */
    private void legacyCookieInjection(String url, String uuid, String lastPushId) {
        CookieManager.getInstance().setCookie(url, "emma_udid=" + uuid);
        if (!lastPushId.equals("")) {
            CookieManager.getInstance().setCookie(url, "push_id=" + lastPushId);
        }
        EMMALog.d("eMMa cookie manager sync: " + uuid + " pushId: " + lastPushId);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void cookieInjection(final String url, final String uuid, final String lastPushId) {
        // removeSessionCookies is asynchronous, so the cookies are set inside its callback;
        // setting them earlier could let the removal wipe them. flush then writes them to storage.
        CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                CookieManager.getInstance().setCookie(url, "emma_udid=" + uuid);
                if (!lastPushId.equals("")) {
                    CookieManager.getInstance().setCookie(url, "push_id=" + lastPushId);
                }

                CookieManager.getInstance().flush();

                EMMALog.d("eMMa cookie sync: " + value + " - " + uuid + " - " + lastPushId);
            }
        });
    }

    /**
     * Delivers the stored notification message and tag to the current activity's notification interface.
     */
    public void getNotificationInfo() {
        // Empty strings mean nothing is cached. Each value is removed only after it has been
        // delivered, and the legacy interface is tried first. If the activity implements neither
        // interface, both values stay cached for a later call.
        SharedPreferences sp = getEMMAController().getApplicationContext().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);

        String message = sp.getString("eMMaNotificationMessage", "");
        String productID = sp.getString("eMMaNotificationProductId", "");


        SharedPreferences.Editor editor = sp.edit();


        if (getEMMAController().getCurrentActivity() instanceof eMMaNotificationInterface) {
            eMMaNotificationInterface delegate = (eMMaNotificationInterface) getEMMAController().getCurrentActivity();

            if (!message.equals("")) {
                delegate.pushMessage(message);
                editor.remove("eMMaNotificationMessage");
            }
            if (!productID.equals("")) {
                delegate.pushTag(productID);
                editor.remove("eMMaNotificationProductId");
            }

            editor.apply();
        } else if (getEMMAController().getCurrentActivity() instanceof EMMANotificationInterface) {
            EMMANotificationInterface delegate = (EMMANotificationInterface) getEMMAController().getCurrentActivity();

            if (!message.equals("")) {
                delegate.pushMessage(message);
                editor.remove("eMMaNotificationMessage");
            }
            if (!productID.equals("")) {
                delegate.pushTag(productID);
                editor.remove("eMMaNotificationProductId");
            }

            editor.apply();
        } else {
            EMMALog.d("getNotificationInfo: context is not an EMMANotificationInterface!");
        }

    }

    public void setRichPushShown(boolean richPushShown) {
        this.richPushShown = richPushShown;
    }

    public boolean isRichPushShown() {
        return richPushShown;
    }
}
