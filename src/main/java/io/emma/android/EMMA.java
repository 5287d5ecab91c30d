/*
 * Facade over one process-wide EMMAController. The started() check gates most methods: before a
 * session exists they log an error and do nothing. Once a session exists they forward to a
 * sub-controller. Methods that take an Activity first make it the controller's current activity.
 * Overloads fill missing arguments with null, or with 0 for banner offsets. Getters fall back to
 * build constants, null or a new empty set when there is no session. Configuration.Builder
 * collects settings. The Configuration's default URL and debug flag are read from this singleton
 * when it is constructed.
 */
package io.emma.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TabHost;

import com.solvalio.android.eMMaBannerInterface;
import com.solvalio.android.eMMaCouponsInterface;
import com.solvalio.android.eMMaOnBackInterface;
import com.solvalio.android.eMMaPromoFragmentInterface;
import com.solvalio.android.eMMaWebViewInterface;

import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMADataController;
import io.emma.android.controllers.EMMASecurityController;
import io.emma.android.interfaces.EMMABatchNativeAdInterface;
import io.emma.android.interfaces.EMMACouponsInterface;
import io.emma.android.interfaces.EMMAInAppMessageInterface;
import io.emma.android.interfaces.EMMANativeAdInterface;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAInAppRequest;
import io.emma.android.model.EMMANativeAd;
import io.emma.android.utils.EMMALog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Public entry point of the SDK. Every call is handed to the EMMAController built by startSession;
 * settings given before that are kept here and copied into the configuration it starts.
 */
public class EMMA {
    /**
     * Created when the class loads. Configuration's urlBase initializer calls getWebServiceURL
     * through it, so every new Configuration reads this instance's state.
     */
    private static final EMMA instance = new EMMA();
    /**
     * Null until startSession. A non-null value marks a started session. Nothing here resets it,
     * so a second start is ignored for the rest of the process.
     */
    private EMMAController controller;
    /**
     * Holds the URL from setWebServiceUrl, always with a trailing slash. startSession copies it
     * into the configuration, and later calls write it straight into the live configuration.
     */
    private String webServiceUrl;
    /**
     * Boxed so that null means never set. Only a non-null value overrides the configuration's own
     * flag at start.
     */
    private Boolean debugActive;
    /**
     * Same null rule: while null, the deep-link schemes given to the builder are kept.
     */
    private String[] urlSchemes;

    public static EMMA getInstance() {
        return instance;
    }

    /**
     * Returns false and logs when no session exists. Otherwise it records a non-null activity as
     * the current one and returns true. A null activity leaves the previous current activity in
     * place, which is how the overloads without an Activity behave.
     */
    private boolean started(Activity activity) {
        if (controller == null) {
            EMMALog.e("EMMA session not started");
            return false;
        }
        if (activity != null) {
            controller.setCurrentActivity(activity);
        }
        return true;
    }

    /**
     * Adds "/" only when it is missing: "api/v1" becomes "api/v1/" and "api/v1/" stays as it is.
     * url must not be null.
     */
    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    // No key source exists for this form: the key of the previous session is rebuilt from storage
    public void startEMMASession(Application application) {
        // Joins the stored parts in the same order that Configuration splits them: all but the
        // last nine characters, then the last nine.
        EMMADataController dataController = new EMMADataController(application);
        String sessionKey = dataController.getApiUser() + dataController.getApiKey();
        // Empty only when both stored parts are empty. Then no session starts and controller stays
        // null, so later calls keep logging that the session is not started.
        if (sessionKey.isEmpty()) {
            EMMALog.e("No session key stored, EMMA session not started");
            return;
        }
        startEMMASession(application, sessionKey);
    }

    public void startEMMASession(Application application, String sessionKey) {
        startSession(new Configuration.Builder(application).setSessionKey(sessionKey).build());
    }

    /**
     * Only the first call builds a controller. Later calls are logged and ignored, even with a
     * different configuration.
     */
    public void startSession(Configuration configuration) {
        if (controller != null) {
            EMMALog.d("EMMA session already started");
            return;
        }
        // Values set on EMMA before start win over the builder's. For example, setWebServiceUrl
        // replaces a URL given to Builder.setUrlBase. This writes into the caller's Configuration
        // object.
        if (webServiceUrl != null) configuration.urlBase = webServiceUrl;
        if (debugActive != null) configuration.debugActive = debugActive;
        if (urlSchemes != null) configuration.deepLinkSchemes = urlSchemes;
        // Assigned before controller.startSession() runs, so started() already passes while that
        // call is in progress.
        controller = new EMMAController(configuration);
        controller.startSession();
    }

    /**
     * Stores the slashed URL for a later start. When a session is live, it also overwrites urlBase
     * in that session's configuration object.
     */
    public void setWebServiceUrl(String url) {
        webServiceUrl = withSlash(url);
        if (controller != null) controller.getConfiguration().urlBase = webServiceUrl;
    }

    /**
     * Takes the live configuration's URL first, then the URL stored here, then DEFAULT_URL_BASE.
     * Configuration's field initializer calls this, so a new Configuration picks up whichever
     * applies at that moment.
     */
    public String getWebServiceURL() {
        if (controller != null) return controller.getConfiguration().getUrlBase();
        return webServiceUrl != null ? webServiceUrl : Configuration.DEFAULT_URL_BASE;
    }

    /**
     * Logging changes at once through EMMALog.debugMode. The flag is also kept for the next
     * startSession. A running session's configuration keeps its value.
     */
    public void setDebuggerOutput(boolean debug) {
        debugActive = debug;
        EMMALog.debugMode = debug;
    }

    /**
     * Skips started(), so the whitelist reaches the EMMASecurityController singleton even before
     * any session exists.
     */
    public void setWhitelist(List<String> whitelist) {
        EMMASecurityController.getInstance().setWhitelist(whitelist);
    }

    /**
     * The array is kept as given for the next start. With a live session it is also passed to the
     * schemes controller as a list backed by the same array.
     */
    public void setUrlSchemeForWebView(String... schemes) {
        urlSchemes = schemes;
        if (controller != null) controller.getSchemesController().setSchemesUrl(Arrays.asList(schemes));
    }

    /**
     * Falls back to the build constants when no session exists; getSDKBuild does the same.
     */
    public String getSDKVersion() {
        return controller != null ? controller.getSDKVersion() : BuildConfig.EMMA_VERSION;
    }

    public int getSDKBuild() {
        return controller != null ? controller.getSDKBuild() : BuildConfig.EMMA_BUILD;
    }

    /**
     * Null before start. The three getters below also return null without a session.
     */
    public Context getApplicationContext() {
        return controller != null ? controller.getApplicationContext() : null;
    }

    public List<String> getUrlSchemesForWebView() {
        return controller != null ? controller.getSchemesController().getSchemesUrl() : null;
    }

    public String[] getPowlinkDomains() {
        return controller != null ? controller.getConfiguration().getPowlinkDomains() : null;
    }

    public Set<EMMAInAppMessageInterface> getInAppListeners() {
        // Without a session a new empty set comes back, so adding listeners to it reaches no
        // controller.
        return controller != null ? controller.getCampaignController().getInAppListeners() : new HashSet<EMMAInAppMessageInterface>();
    }

    /**
     * The context argument is unused. The UDID comes from the user controller, and the result is
     * null before start.
     */
    public String getUserUDID(Context context) {
        return started(null) ? controller.getUserController().getUserUDID() : null;
    }

    /**
     * Permission results arriving before start are dropped after the log line.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (started(null)) controller.getPermissionsController().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void startTrackingLocation() {
        if (started(null)) controller.getDeviceController().startTrackingLocationWithPermissions();
    }

    public void disableTrackingLocation() {
        if (started(null)) controller.getDeviceController().stopTrackLocation();
    }

    /**
     * Returns nothing itself; whatever the data controller produces is not handed back through
     * this method.
     */
    public void getUserID() {
        if (started(null)) controller.getDataController().getUserID();
    }

    /**
     * A given activity becomes the current one before the delegate check; checkDelegateMethods
     * passes null and leaves it unchanged.
     */
    public void checkForDelegateMethods(Activity activity) {
        if (started(activity)) controller.checkDelegateMethods();
    }

    public void checkDelegateMethods() {
        checkForDelegateMethods(null);
    }

    /**
     * The activity becomes current before the lookup. The no-argument form leaves the current
     * activity unchanged.
     */
    public void getUserInfo(Activity activity) {
        if (started(activity)) controller.getDeviceController().getUserInfo();
    }

    public void getUserInfo() {
        getUserInfo(null);
    }

    /**
     * The third argument to the event controller is false on every path through this facade.
     */
    public void trackEvent(String event, Map<String, String> params) {
        if (started(null)) controller.getEventController().trackEvent(event, params, false);
    }

    public void trackEvent(String event) {
        trackEvent(event, null);
    }

    /**
     * The context is ignored; this behaves exactly like trackEvent(event).
     */
    public void trackEvent(Context context, String event) {
        trackEvent(event, null);
    }

    /**
     * params may be null, as the two-argument form passes.
     */
    public void loginUser(String userID, String mail, Map<String, String> params) {
        if (started(null)) controller.getUserController().loginUser(userID, mail, params);
    }

    public void loginUser(String userID, String mail) {
        loginUser(userID, mail, null);
    }

    /**
     * The context is ignored; this forwards to loginUser with the same values.
     */
    public void loginUserID(Context context, String userID, String mail, Map<String, String> params) {
        loginUser(userID, mail, params);
    }

    /**
     * Goes to the user controller like loginUser but calls registerUser; the Context form below
     * ignores its context.
     */
    public void registerUser(String userID, String mail, Map<String, String> params) {
        if (started(null)) controller.getUserController().registerUser(userID, mail, params);
    }

    public void registerUserID(Context context, String userID, String mail, Map<String, String> params) {
        registerUser(userID, mail, params);
    }

    /**
     * The Context argument is unused; the one-argument form passes null for it.
     */
    public void trackExtraUserInfo(Context context, Map<String, String> userInfo) {
        if (started(null)) controller.getUserController().trackExtraUserInfo(userInfo);
    }

    public void trackExtraUserInfo(Map<String, String> userInfo) {
        trackExtraUserInfo(null, userInfo);
    }

    /**
     * An order is built over several calls to the same order controller. ExampleActivity calls
     * startOrder with 30, addProduct for 2 × 10 and 1 × 10, then trackOrder. A given activity
     * becomes current first.
     */
    public void startOrder(Activity activity, String orderID, String customerID, float price, String currency, String couponCode, Map<String, String> attributes) {
        if (started(activity)) controller.getOrderController().startOrder(orderID, customerID, price, currency, couponCode, attributes);
    }

    public void startOrder(String orderID, String customerID, float price, String currency, String couponCode, Map<String, String> attributes) {
        startOrder(null, orderID, customerID, price, currency, couponCode, attributes);
    }

    /**
     * Uses started(null), so the current activity stays as startOrder or an earlier call left it.
     */
    public void addProduct(String productID, String title, float qty, float price, Map<String, String> attributes) {
        if (started(null)) controller.getOrderController().addProduct(productID, title, qty, price, attributes);
    }

    public void addProduct(String productID, String title, float qty, float price) {
        addProduct(productID, title, qty, price, null);
    }

    public void setCurrency(String currency) {
        if (started(null)) controller.getOrderController().setCurrency(currency);
    }

    /**
     * Sends the order built by the earlier startOrder and addProduct calls; a given activity
     * becomes current first.
     */
    public void trackOrder(Activity activity) {
        if (started(activity)) controller.getOrderController().trackOrder();
    }

    public void trackOrder() {
        trackOrder(null);
    }

    /**
     * Takes the order ID explicitly, unlike trackOrder, and a given activity becomes current
     * first.
     */
    public void cancelOrder(Activity activity, String orderID) {
        if (started(activity)) controller.getOrderController().cancelOrder(orderID);
    }

    public void cancelOrder(String orderID) {
        cancelOrder(null, orderID);
    }

    // -1: no notification colour
    public void startPushSystem(Context context, Class activityClass, int iconDrawable, boolean customNotifications) {
        // The context argument is unused; icon and customNotifications pass through unchanged.
        if (started(null)) controller.getPushController().startPushSystem(activityClass, iconDrawable, -1, customNotifications);
    }

    public void startPushSystem(Class activityClass, int iconDrawable, boolean customNotifications) {
        startPushSystem(null, activityClass, iconDrawable, customNotifications);
    }

    /**
     * A given activity becomes current before the push controller reads the intent.
     */
    public void onNewNotification(Activity activity, Intent intent, boolean checkRichPush) {
        if (started(activity)) controller.getPushController().onNewNotification(intent, checkRichPush);
    }

    public void onNewNotification(Intent intent, boolean checkRichPush) {
        onNewNotification(null, intent, checkRichPush);
    }

    public void checkForRichPushUrl(Activity activity) {
        if (started(activity)) controller.getPushController().checkForRichPushUrl();
    }

    public void checkForRichPushUrl() {
        checkForRichPushUrl(null);
    }

    public void getNotificationInfo(Activity activity) {
        if (started(activity)) controller.getPushController().getNotificationInfo();
    }

    public void getNotificationInfo() {
        getNotificationInfo(null);
    }

    /**
     * Same shape as getNotificationInfo but calls getGcmInfo on the push controller.
     */
    public void getGcmInfo(Activity activity) {
        if (started(activity)) controller.getPushController().getGcmInfo();
    }

    public void getGcmInfo() {
        getGcmInfo(null);
    }

    public void syncWithSdkWeb(Context context, String url) {
        // The context argument is unused; the URL goes to the push controller as given.
        if (started(null)) controller.getPushController().syncWithSDKWeb(url);
    }

    public void syncWithSdkWeb(String url) {
        syncWithSdkWeb(null, url);
    }

    /**
     * There are two coupon styles. Forms that take an eMMaCouponsInterface call the controller's
     * ...WithCallback methods. The others call its legacy methods.
     */
    public void getCoupons(Activity activity, eMMaCouponsInterface listener) {
        if (started(activity)) controller.getCouponsController().getCouponsWithCallback(listener);
    }

    public void getCoupons(Activity activity) {
        if (started(activity)) controller.getCouponsController().legacyGetCoupons();
    }

    public void getCoupons() {
        getCoupons(null);
    }

    /**
     * Spelled reedemCoupon. redeemCoupon(int) routes here, to the legacy redeem, not to the
     * callback form.
     */
    public void reedemCoupon(Activity activity, int couponID) {
        if (started(activity)) controller.getCouponsController().legacyRedeemCoupon(couponID);
    }

    public void redeemCoupon(Activity activity, eMMaCouponsInterface listener, int couponID) {
        if (started(activity)) controller.getCouponsController().redeemCouponWithCallback(listener, couponID);
    }

    public void redeemCoupon(int couponID) {
        reedemCoupon(null, couponID);
    }

    public void cancelCoupon(Activity activity, eMMaCouponsInterface listener, int couponID) {
        if (started(activity)) controller.getCouponsController().cancelCouponWithCallback(listener, couponID);
    }

    public void cancelCoupon(Activity activity, int couponID) {
        // The legacy cancel always receives 1 as its second argument from this facade.
        if (started(activity)) controller.getCouponsController().legacyCancelCoupon(couponID, 1);
    }

    public void cancelCoupon(int couponID) {
        cancelCoupon(null, couponID);
    }

    public void getCoupon(Activity activity, int couponID) {
        if (started(activity)) controller.getCouponsController().legacyGetCoupon(couponID);
    }

    public void getCoupon(int couponID) {
        getCoupon(null, couponID);
    }

    public void getCouponValidRedeems(Activity activity, int couponID) {
        if (started(activity)) controller.getCouponsController().legacyGetCouponValidRedeems(couponID);
    }

    public void getCouponValidRedeems(int couponID) {
        getCouponValidRedeems(null, couponID);
    }

    /**
     * Registering a listener also needs a started session. Before start, the listener is dropped
     * and never added later.
     */
    public void addCouponsCallback(EMMACouponsInterface listener) {
        if (started(null)) controller.getCouponsController().addCouponsCallback(listener);
    }

    public void removeCouponsCallback(EMMACouponsInterface listener) {
        if (started(null)) controller.getCouponsController().removeCouponsCallback(listener);
    }

    /**
     * With a listener, the listener overload of getInAppMessage is called. Without one, the
     * two-argument overload is called.
     */
    public void getInAppMessage(EMMACampaign.Type type, EMMAInAppRequest request, EMMAInAppMessageInterface listener) {
        if (started(null)) controller.getCampaignController().getInAppMessage(type, request, listener);
    }

    public void getInAppMessage(EMMACampaign.Type type, EMMAInAppRequest request) {
        if (started(null)) controller.getCampaignController().getInAppMessage(type, request);
    }

    /**
     * Before start, the listener is dropped after the log; the remove methods below act the same
     * way.
     */
    public void addInAppMessageInterface(EMMAInAppMessageInterface listener) {
        if (started(null)) controller.getCampaignController().addInAppMessageInterface(listener);
    }

    public void removeInAppMessageInterface(EMMAInAppMessageInterface listener) {
        if (started(null)) controller.getCampaignController().removeInAppMessageInterface(listener);
    }

    public void removeNativeAdInterface(EMMANativeAdInterface listener) {
        if (started(null)) controller.getCampaignController().removeNativeAdInterface(listener);
    }

    public void removeBatchNativeAdInterface(EMMABatchNativeAdInterface listener) {
        if (started(null)) controller.getCampaignController().removeBatchNativeAdInterface(listener);
    }

    /**
     * The native ad is passed as given; the current activity is left unchanged.
     */
    public void openNativeAd(EMMANativeAd nativeAd) {
        if (started(null)) controller.getCampaignController().openNativeAd(nativeAd);
    }

    public void cancelInAppMessage(String key) {
        if (started(null)) controller.getCampaignController().cancelInAppMessage(key);
    }

    public void checkForWebview(Activity activity, Button closeButton, String label, Map<String, String> params) {
        // The fourth controller argument is always null from this facade.
        if (started(activity)) controller.getCampaignController().checkForWebview(closeButton, label, params, null);
    }

    /**
     * The seven overloads that follow fill any missing closeButton, label or params with null and
     * end in the four-argument form.
     */
    public void checkForWebview(Activity activity) {
        checkForWebview(activity, null, null, null);
    }

    public void checkForWebview(Activity activity, Button closeButton) {
        checkForWebview(activity, closeButton, null, null);
    }

    public void checkForWebview(Activity activity, String label) {
        checkForWebview(activity, null, label, null);
    }

    public void checkForWebview(Activity activity, Map<String, String> params) {
        checkForWebview(activity, null, null, params);
    }

    public void checkForWebview(Activity activity, Button closeButton, String label) {
        checkForWebview(activity, closeButton, label, null);
    }

    public void checkForWebview(Activity activity, Button closeButton, Map<String, String> params) {
        checkForWebview(activity, closeButton, null, params);
    }

    public void checkForWebview(Activity activity, String label, Map<String, String> params) {
        checkForWebview(activity, null, label, params);
    }

    public void checkForAdBall(Activity activity, String label, Map<String, String> params, eMMaWebViewInterface listener) {
        // All checkForAdBall forms end here; a missing label, params or listener arrives as null.
        if (started(activity)) controller.getCampaignController().checkForAdBall(label, params, listener);
    }

    public void checkForAdBall(Activity activity) {
        checkForAdBall(activity, null, null, null);
    }

    public void checkForAdBall(Activity activity, String label) {
        checkForAdBall(activity, label, null, null);
    }

    public void checkForAdBall(Activity activity, Map<String, String> params) {
        checkForAdBall(activity, null, params, null);
    }

    public void checkForAdBall(Activity activity, String label, Map<String, String> params) {
        checkForAdBall(activity, label, params, null);
    }

    /**
     * Shared target of every checkForBanner form. Forms that take an eMMaBannerInterface pass null
     * for the web-view listener. The one that takes an eMMaWebViewInterface passes null for the
     * banner listener. top and bottom are 0 unless given. For example, checkForBanner(this, this)
     * arrives as banner(activity, null, null, null, null, 0, 0, listener).
     */
    private void banner(Activity activity, Button closeButton, String label, Map<String, String> params, eMMaWebViewInterface webViewListener, int top, int bottom, eMMaBannerInterface listener) {
        if (started(activity)) controller.getCampaignController().checkForBanner(closeButton, label, params, webViewListener, top, bottom, listener);
    }

    public void checkForBanner(Activity activity, eMMaBannerInterface listener) {
        banner(activity, null, null, null, null, 0, 0, listener);
    }

    public void checkForBanner(Activity activity, Button closeButton, eMMaBannerInterface listener) {
        banner(activity, closeButton, null, null, null, 0, 0, listener);
    }

    public void checkForBanner(Activity activity, String label, eMMaBannerInterface listener) {
        banner(activity, null, label, null, null, 0, 0, listener);
    }

    public void checkForBanner(Activity activity, Map<String, String> params, eMMaBannerInterface listener) {
        banner(activity, null, null, params, null, 0, 0, listener);
    }

    public void checkForBanner(Activity activity, Button closeButton, String label, eMMaBannerInterface listener) {
        banner(activity, closeButton, label, null, null, 0, 0, listener);
    }

    public void checkForBanner(Activity activity, Button closeButton, String label, int top, int bottom, eMMaBannerInterface listener) {
        banner(activity, closeButton, label, null, null, top, bottom, listener);
    }

    public void checkForBanner(Activity activity, Button closeButton, Map<String, String> params, eMMaBannerInterface listener) {
        banner(activity, closeButton, null, params, null, 0, 0, listener);
    }

    public void checkForBanner(Activity activity, String label, Map<String, String> params, eMMaBannerInterface listener) {
        banner(activity, null, label, params, null, 0, 0, listener);
    }

    public void checkForBanner(Activity activity, Button closeButton, String label, Map<String, String> params, eMMaBannerInterface listener) {
        banner(activity, closeButton, label, params, null, 0, 0, listener);
    }

    public void checkForBanner(Activity activity, Button closeButton, String label, Map<String, String> params, eMMaWebViewInterface listener, int top, int bottom) {
        banner(activity, closeButton, label, params, listener, top, bottom, null);
    }

    public void checkForStrip(Activity activity, String label) {
        // The one-argument form sends a null label.
        if (started(activity)) controller.getCampaignController().checkForStrip(label);
    }

    public void checkForStrip(Activity activity) {
        checkForStrip(activity, null);
    }

    /**
     * Shared target of every checkForPromoOnTabHost form. The third controller argument is always
     * false. topBar stays null unless an int overload supplies it, which boxes it.
     */
    private void promo(Activity activity, TabHost tabHost, TabHost.TabSpec tabSpec, eMMaOnBackInterface listener, Integer topBar, Map<String, String> params) {
        if (started(activity)) controller.getCampaignController().checkForPromoOnTabHost(tabHost, tabSpec, false, listener, topBar, params);
    }

    public void checkForPromoOnTabHost(Activity activity, TabHost tabHost) {
        promo(activity, tabHost, null, null, null, null);
    }

    public void checkForPromoOnTabHost(Activity activity, TabHost tabHost, Map<String, String> params) {
        promo(activity, tabHost, null, null, null, params);
    }

    public void checkForPromoOnTabHost(Activity activity, TabHost tabHost, eMMaOnBackInterface listener) {
        promo(activity, tabHost, null, listener, null, null);
    }

    public void checkForPromoOnTabHost(Activity activity, TabHost tabHost, eMMaOnBackInterface listener, Map<String, String> params) {
        promo(activity, tabHost, null, listener, null, params);
    }

    public void checkForPromoOnTabHost(Activity activity, TabHost tabHost, TabHost.TabSpec tabSpec) {
        promo(activity, tabHost, tabSpec, null, null, null);
    }

    public void checkForPromoOnTabHost(Activity activity, TabHost tabHost, TabHost.TabSpec tabSpec, Map<String, String> params) {
        promo(activity, tabHost, tabSpec, null, null, params);
    }

    public void checkForPromoOnTabHost(Activity activity, TabHost tabHost, TabHost.TabSpec tabSpec, eMMaOnBackInterface listener) {
        promo(activity, tabHost, tabSpec, listener, null, null);
    }

    public void checkForPromoOnTabHost(Activity activity, TabHost tabHost, TabHost.TabSpec tabSpec, eMMaOnBackInterface listener, Map<String, String> params) {
        promo(activity, tabHost, tabSpec, listener, null, params);
    }

    public void checkForPromoOnTabHost(Activity activity, TabHost tabHost, TabHost.TabSpec tabSpec, eMMaOnBackInterface listener, int topBar) {
        promo(activity, tabHost, tabSpec, listener, topBar, null);
    }

    public void checkForPromoOnTabHost(Activity activity, TabHost tabHost, TabHost.TabSpec tabSpec, eMMaOnBackInterface listener, int topBar, Map<String, String> params) {
        promo(activity, tabHost, tabSpec, listener, topBar, params);
    }

    public void checkForPromoFragment(eMMaPromoFragmentInterface fragmentInterface, Map<String, String> params) {
        // Takes no Activity, so the current activity is left unchanged.
        if (started(null)) controller.getCampaignController().checkForPromoFragment(fragmentInterface, params);
    }

    /**
     * Settings of one session. A Configuration built without setters takes the URL and debug flag
     * the process already uses, so the short-lived controllers built from it change neither.
     */
    public static class Configuration {
        /**
         * Used only when there is neither a live session nor a URL stored through
         * setWebServiceUrl.
         */
        static final String DEFAULT_URL_BASE = "https://api.analytics.example/";
        private Context context;
        private String sessionKey;
        /**
         * Copies the current global flag, so a builder without setDebugActive keeps logging as it
         * already is.
         */
        private boolean debugActive = EMMALog.debugMode;
        private String[] powlinkDomains;
        private String[] deepLinkSchemes;
        /**
         * Evaluated once, when the Configuration is constructed. With a live session it copies
         * that session's urlBase; otherwise it takes the stored or default URL.
         */
        private String urlBase = getInstance().getWebServiceURL();
        /**
         * Defaults to 30 unless setQueueTime overrides it; ExampleApp sets 1.
         */
        private Integer queueTime = 30;

        public Context getContext() {
            return context;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public boolean isDebugActive() {
            return debugActive;
        }

        public String[] getPowlinkDomains() {
            return powlinkDomains;
        }

        public String[] getDeepLinkSchemes() {
            return deepLinkSchemes;
        }

        public int getBuild() {
            return BuildConfig.EMMA_BUILD;
        }

        public String getVersion() {
            return BuildConfig.EMMA_VERSION;
        }

        public String getUrlBase() {
            return urlBase;
        }

        // Same split as EMMAUtils.generateApiKeyAndApiUserFrom; empty (never null, the queue sends
        // it as a header) when the key is missing or shorter than 10 chars
        public String getApiUser() {
            // Keys of 10 or more characters keep all but the last nine: "abcdefghij" gives "a". A
            // 9-character key gives "".
            return sessionKey != null && sessionKey.length() >= 10 ? sessionKey.substring(0, sessionKey.length() - 9) : "";
        }

        public String getApiKey() {
            // The last nine characters, so getApiUser() + getApiKey() rebuilds the whole key;
            // "abcdefghij" gives "bcdefghij".
            return sessionKey != null && sessionKey.length() >= 10 ? sessionKey.substring(sessionKey.length() - 9) : "";
        }

        public Integer getQueueTime() {
            return queueTime;
        }

        public static class Builder {
            /**
             * Each Builder owns one Configuration, and build() returns that same object. Setters
             * called after build still change it, and startSession may overwrite its fields later.
             */
            private final Configuration configuration = new Configuration();

            public Builder(Context context) {
                // Keeps the application context when there is one, so a passed Activity is not
                // stored. Otherwise it keeps the context as given.
                configuration.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            }

            public Builder setSessionKey(String sessionKey) {
                configuration.sessionKey = sessionKey;
                return this;
            }

            public Builder setDebugActive(boolean debugActive) {
                configuration.debugActive = debugActive;
                return this;
            }

            public Builder setPowlinkDomains(String... powlinkDomains) {
                configuration.powlinkDomains = powlinkDomains;
                return this;
            }

            public Builder setDeepLinkSchemes(String... deepLinkSchemes) {
                configuration.deepLinkSchemes = deepLinkSchemes;
                return this;
            }

            public Builder setUrlBase(String urlBase) {
                // Same trailing-slash rule as setWebServiceUrl; urlBase must not be null.
                configuration.urlBase = withSlash(urlBase);
                return this;
            }

            public Builder setQueueTime(Integer queueTime) {
                // Stored as given, null included.
                configuration.queueTime = queueTime;
                return this;
            }

            public Configuration build() {
                return configuration;
            }
        }
    }
}
