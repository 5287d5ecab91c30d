/*
 * Static legacy facade over the EMMA singleton: each method looks up EMMA.getInstance() at call
 * time and passes its arguments on, returning EMMA's result where it has one, so this class holds
 * no state of its own. Many overloads exist only to fill in parameters the caller left out. They
 * use null for an absent customer ID, currency, coupon code, attribute map or params, -1 for an
 * absent icon and false for custom notifications. Older overloads take an Activity or Context,
 * while their replacements drop it. getWhitelist is the one method that reads from
 * EMMASecurityController instead of EMMA.
 */
package com.solvalio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.widget.Button;
import android.widget.TabHost;

import io.emma.android.EMMA;
import io.emma.android.controllers.EMMASecurityController;
import io.emma.android.interfaces.EMMACouponsInterface;

import java.util.List;
import java.util.Map;

/**
 * Legacy entry point of the eMMa SDK.
 * <p>Every call is forwarded to the {@link EMMA} singleton.</p>
 *
 * @see eMMaCouponsInterface
 * @see eMMaCoupon
 *
 * @see eMMaBannerInterface
 */

@SuppressWarnings("unused")
@Deprecated
public class eMMa {

    /**
     * Starts the session from the Application alone; the overload below also passes a project ID,
     * and the Configuration overload maps onto EMMA.startSession rather than startEMMASession.
     */
    public static void startEMMASession(Application application) {
        EMMA.getInstance().startEMMASession(application);
    }

    /**
     * Deprecated variant that hands the project ID straight through as a second argument; nothing
     * here checks it for null or empty.
     */
    @Deprecated
    public static void startEMMASession(Application application, String projectEMMAID) {
        EMMA.getInstance().startEMMASession(application, projectEMMAID);
    }

    /**
     * The only session starter that calls EMMA.startSession, taking every setting from the
     * prebuilt EMMA.Configuration instead of separate arguments.
     */
    public static void startEMMASession(EMMA.Configuration configuration) {
        EMMA.getInstance().startSession(configuration);
    }

    /**
     * Both setAPIeMMaURL and setWebServiceUrl call EMMA.setWebServiceUrl, so either name can be
     * used interchangeably.
     */
    public static void setAPIeMMaURL(String apiEMMaURL) {
        EMMA.getInstance().setWebServiceUrl(apiEMMaURL);
    }

    /**
     * Returns the same value as getWebServiceURL below, since both read EMMA.getWebServiceURL.
     */
    public static String getAPIeMMaURL() {
        return EMMA.getInstance().getWebServiceURL();
    }

    public static String getWebServiceURL() {
        return EMMA.getInstance().getWebServiceURL();
    }

    public static void setWebServiceUrl(String aUrl){
        EMMA.getInstance().setWebServiceUrl(aUrl);
    }

    /**
     * Location tracking is switched on and off only through EMMA; this class keeps no flag of its
     * own.
     */
    public static void startTrackingLocation(){
        EMMA.getInstance().startTrackingLocation();
    }

    public static void disableTrackingLocation(){
        EMMA.getInstance().disableTrackingLocation();
    }

    public static void getUserID(){
        EMMA.getInstance().getUserID();
    }

    /**
     * Calls EMMA.getUserID, the same call as getUserID above; there is no separate UUID lookup
     * here.
     */
    public static void getUUID(){
        EMMA.getInstance().getUserID();
    }

    /**
     * Version name and build number are read from EMMA on each call; nothing is cached here.
     */
    public static String getSDKVersion(){
        return EMMA.getInstance().getSDKVersion();
    }

    public static int getSDKBuild(){
        return EMMA.getInstance().getSDKBuild();
    }

    /**
     * The list is handed to EMMA as given, which writes it into EMMASecurityController, where
     * getWhitelist below reads it.
     */
    @SuppressWarnings("JavadocReference")
    public static void setWhitelist(List<String> whitelist) {
        EMMA.getInstance().setWhitelist(whitelist);
    }

    @SuppressWarnings("unused")
    public static List<String> getWhitelist() {
        // This reads from EMMASecurityController directly, where EMMA.setWhitelist writes.
        return EMMASecurityController.getInstance().getWhitelist();
    }

    /**
     * Returns EMMA's application context; this class stores none, so the value depends on what
     * EMMA was given.
     */
    public static Context getApplicationContext() {
        return EMMA.getInstance().getApplicationContext();
    }

    /**
     * Event name only; the Map overload passes params as given, and the deprecated overload also
     * hands over a Context.
     */
    public static void trackEvent(String event) {
        EMMA.getInstance().trackEvent(event);
    }

    /**
     * @deprecated Use {@link #trackEvent(String)} instead.
     */
    @Deprecated
    public static void trackEvent(Context context, String event) {
        EMMA.getInstance().trackEvent(context, event);
    }

    /**
     * Params go to EMMA as given; nothing here copies the map or rejects null.
     */
    public static void trackEvent(String event, Map<String, String> params) {
        EMMA.getInstance().trackEvent(event, params);
    }

    /**
     * @deprecated Use {@link #loginUser(String, String, Map)} instead.
     */
    @Deprecated
    public static void loginUserID(Context context, String userID, String mail, Map<String, String> params) {
        // Passes the caller's Context, user ID, mail and params straight to EMMA.loginUserID.
        EMMA.getInstance().loginUserID(context, userID, mail, params);
    }

    /**
     * @deprecated Use {@link #loginUser(String, String)} instead.
     */
    @Deprecated
    public static void loginUserID(Context context, String userID, String mail) {
        // With no params argument, null is passed for the map, so loginUserID(ctx, "u1", "m1")
        // ends as EMMA.loginUserID(ctx, "u1", "m1", null).
        EMMA.getInstance().loginUserID(context, userID, mail, null);
    }

    /**
     * The two-argument login forwards to EMMA's own two-argument loginUser, not to the Map
     * overload with null.
     */
    public static void loginUser(String userID, String mail) {
        EMMA.getInstance().loginUser(userID, mail);
    }

    public static void loginUser(String userID, String mail, Map<String, String> params) {
        EMMA.getInstance().loginUser(userID, mail, params);
    }

    /**
     * @deprecated Use {@link #registerUser(Context, String, String)} instead.
     */
    @Deprecated
    public static void registerUserID(Context context, String userID, String mail) {
        // Fills the missing params with null before calling EMMA.registerUserID.
        EMMA.getInstance().registerUserID(context, userID, mail, null);
    }

    /**
     * The Context argument is not passed on. The call becomes EMMA.registerUser(userID, mail,
     * null), the same as the Map overload below given a null map.
     */
    public static void registerUser(Context context, String userID, String mail) {
        EMMA.getInstance().registerUser(userID, mail, null);
    }

    public static void registerUser(String userID, String mail, Map<String, String> params) {
        EMMA.getInstance().registerUser(userID, mail, params);
    }

    /**
     * @deprecated Use {@link #trackExtraUserInfo(Map)} instead.
     *
     */
    @Deprecated
    public static void trackExtraUserInfo(Context context, Map<String, String> userInfo) {
        // The deprecated form keeps passing the Context; the replacement below forwards only the
        // map.
        EMMA.getInstance().trackExtraUserInfo(context, userInfo);
    }

    public static void trackExtraUserInfo(Map<String, String> userInfo) {
        EMMA.getInstance().trackExtraUserInfo(userInfo);
    }

    /**
     * Full deprecated order start. Every Activity overload that follows lands in EMMA's
     * seven-argument startOrder, with null in each slot the caller omits.
     */
    @Deprecated
    public static void startOrder(Activity activity, String orderID, String customerID, float orderPrice, String orderCurrency, String couponCode, Map<String, String> orderAttributes) {
        EMMA.getInstance().startOrder(activity, orderID, customerID, orderPrice, orderCurrency, couponCode, orderAttributes);
    }

    @Deprecated
    public static void startOrder(Activity activity, String orderID, String customerID, float orderPrice, Map<String, String> orderAttributes) {
        // No currency or coupon is given, so both slots are null while the attributes are kept.
        EMMA.getInstance().startOrder(activity, orderID, customerID, orderPrice, null, null, orderAttributes);
    }

    @Deprecated
    public static void startOrder(Activity activity, String orderID, String customerID, float orderPrice, String orderCurrency, String couponCode) {
        EMMA.getInstance().startOrder(activity, orderID, customerID, orderPrice, orderCurrency, couponCode, null);
    }

    @Deprecated
    public static void startOrder(Activity activity, String orderID, String customerID, float orderPrice) {
        // Only the order ID, customer and price survive; currency, coupon and attributes are null.
        EMMA.getInstance().startOrder(activity, orderID, customerID, orderPrice, null, null, null);
    }

    @Deprecated
    public static void startOrder(Activity activity, String orderID, float orderPrice) {
        // Without a customer ID the second slot is null: startOrder(act, "o1", 9.5f) becomes
        // EMMA.startOrder(act, "o1", null, 9.5f, null, null, null).
        EMMA.getInstance().startOrder(activity, orderID, null, orderPrice, null, null, null);
    }

    @Deprecated
    public static void startOrder(Activity activity, String orderID, float orderPrice, String orderCurrency, String orderCouponCode, Map<String, String> orderAttributes) {
        // The customer ID is null, but currency, coupon and attributes pass through unchanged.
        EMMA.getInstance().startOrder(activity, orderID, null, orderPrice, orderCurrency, orderCouponCode, orderAttributes);
    }

    @Deprecated
    public static void startOrder(Activity activity, String orderID, float orderPrice, String orderCurrency, String couponCode) {
        EMMA.getInstance().startOrder(activity, orderID, null, orderPrice, orderCurrency, couponCode, null);
    }

    /**
     * Attributes only: customer, currency and coupon are null.
     */
    @Deprecated
    public static void startOrder(Activity activity, String orderID, float orderPrice, Map<String, String> orderAttributes) {
        EMMA.getInstance().startOrder(activity, orderID, null, orderPrice, null, null, orderAttributes);
    }

    /**
     * Activity-free order start. Each shorter overload below calls EMMA's six-argument startOrder
     * with null for the missing customer ID, currency, coupon code or attributes.
     */
    public static void startOrder(String orderID, String customerID, float orderPrice, String orderCurrency, String couponCode, Map<String, String> orderAttributes) {
        EMMA.getInstance().startOrder(orderID, customerID, orderPrice, orderCurrency, couponCode,orderAttributes);
    }

    public static void startOrder(String orderID, String customerID, float orderPrice, Map<String, String> orderAttributes) {
        EMMA.getInstance().startOrder(orderID, customerID, orderPrice, null, null, orderAttributes);
    }

    public static void startOrder(String orderID, String customerID, float orderPrice, String orderCurrency, String couponCode) {
        EMMA.getInstance().startOrder(orderID, customerID, orderPrice, orderCurrency, couponCode, null);
    }

    public static void startOrder(String orderID, String customerID, float orderPrice) {
        EMMA.getInstance().startOrder(orderID, customerID, orderPrice, null, null, null);
    }

    /**
     * Shortest form: startOrder("o1", 9.5f) becomes EMMA.startOrder("o1", null, 9.5f, null, null,
     * null).
     */
    public static void startOrder(String orderID, float orderPrice) {
        EMMA.getInstance().startOrder(orderID, null, orderPrice, null, null, null);
    }

    /**
     * Same as the full form above with customerID null.
     */
    public static void startOrder(String orderID, float orderPrice, String orderCurrency, String couponCode, Map<String, String> orderAttributes) {
        EMMA.getInstance().startOrder(orderID, null, orderPrice, orderCurrency, couponCode, orderAttributes);
    }

    public static void startOrder(String orderID, float orderPrice, String orderCurrency, String couponCode) {
        EMMA.getInstance().startOrder(orderID, null, orderPrice, orderCurrency, couponCode, null);
    }

    public static void startOrder(String orderID, float orderPrice, Map<String, String> orderAttributes) {
        EMMA.getInstance().startOrder(orderID, null, orderPrice, null, null, orderAttributes);
    }

    /**
     * Attributes are forwarded as given. The four-argument form below calls EMMA's own
     * four-argument addProduct rather than passing null.
     */
    public static void addProduct(String productID, String productTitle, float qty, float productPrice, Map<String, String> productAttributes) {
        EMMA.getInstance().addProduct(productID, productTitle, qty, productPrice, productAttributes);
    }

    public static void addProduct(String productID, String productTitle, float qty, float productPrice) {
        EMMA.getInstance().addProduct(productID, productTitle, qty, productPrice);
    }

    /**
     * The currency is set on EMMA separately from the currency argument that some startOrder
     * overloads take.
     */
    public static void setCurrency(String currency) {
        EMMA.getInstance().setCurrency(currency);
    }

    /**
     * @deprecated Use {@link #trackOrder()} instead.
     *
     */
    @Deprecated
    public static void trackOrder(Activity activity) {
        // The deprecated form passes the Activity to EMMA.trackOrder(Activity); the replacement
        // below calls the no-argument EMMA.trackOrder.
        EMMA.getInstance().trackOrder(activity);
    }

    @SuppressWarnings("JavadocReference")
    public static void trackOrder() {
        EMMA.getInstance().trackOrder();
    }

    /**
     * Unlike most pairs in this class, the Activity form is the current one, and the
     * single-argument cancelOrder below is deprecated in its favour.
     */
    public static void cancelOrder(Activity activity, String orderID) {
        EMMA.getInstance().cancelOrder(activity, orderID);
    }

    /**
     * @deprecated Use {@link #cancelOrder(Activity, String)} instead.
     */
    @Deprecated
    public static void cancelOrder(String orderID)
    {
        EMMA.getInstance().cancelOrder(orderID);
    }

    /**
     * @deprecated Use {@link #startPushSystem(Class, int)} instead.
     */
    @Deprecated
    public static void startPushSystem(Activity activity, int iconDrawable, boolean useCustomNotifications){
        // The notification activity class goes to EMMA as null, because this overload takes only
        // an Activity, an icon and the custom-notification flag.
        EMMA.getInstance().startPushSystem(activity, null, iconDrawable, useCustomNotifications);
    }

    /**
     * @deprecated Use {@link #startPushSystem(Class, int)} instead.
     */
    @Deprecated
    public static void startPushSystem(Context app, Class notificationActivityClass) {
        // -1 is passed for the icon and false for custom notifications when the caller supplies
        // neither.
        EMMA.getInstance().startPushSystem(app, notificationActivityClass, -1, false);
    }

    /**
     * @deprecated Use {@link #startPushSystem(Class, int, boolean)} instead.
     */
    @Deprecated
    public static void startPushSystem(Context app, Class notificationActivityClass, boolean useCustomNotifications) {
        // The icon slot gets -1, and the flag is the caller's.
        EMMA.getInstance().startPushSystem(app, notificationActivityClass, -1, useCustomNotifications);
    }

    /**
     * @deprecated Use {@link #startPushSystem(Class, int)} instead.
     */
    @Deprecated
    public static void startPushSystem(Context app, Class notificationActivityClass, int iconDrawable) {
        // The flag defaults to false, and the icon is the caller's.
        EMMA.getInstance().startPushSystem(app, notificationActivityClass, iconDrawable, false);
    }

    /**
     * @deprecated Use {@link #startPushSystem(Class, int, boolean)} instead.
     */
    @Deprecated
    public static void startPushSystem(Context app, Class notificationActivityClass, int iconDrawable, boolean useCustomNotifications)
    {
        EMMA.getInstance().startPushSystem(app, notificationActivityClass, iconDrawable, useCustomNotifications);
    }

    @SuppressWarnings("JavadocReference")
    public static void startPushSystem(Class notificationActivityClass, int iconDrawable) {
        // Custom notifications default to false; the call lands in EMMA's three-argument
        // startPushSystem, which takes no Context.
        EMMA.getInstance().startPushSystem(notificationActivityClass, iconDrawable, false);
    }

    @SuppressWarnings("JavadocReference")
    public static void startPushSystem(Class notificationActivityClass, int iconDrawable, boolean useCustomNotifications)
    {
        EMMA.getInstance().startPushSystem(notificationActivityClass, iconDrawable, useCustomNotifications);
    }

    /**
     * @deprecated Use {@link #onNewNotification(Intent, boolean)} instead.
     *
     */
    @Deprecated
    public static void onNewNotification(Activity activity, Intent fromIntent, boolean checkForRichPush) {
        // The deprecated form also hands over the Activity; checkForRichPush is forwarded
        // unchanged in both versions.
        EMMA.getInstance().onNewNotification(activity, fromIntent, checkForRichPush);
    }

    @SuppressWarnings("JavadocReference")
    public static void onNewNotification(Intent fromIntent, boolean checkForRichPush) {
        EMMA.getInstance().onNewNotification(fromIntent, checkForRichPush);
    }

    @Deprecated
    public static void checkForRichPushUrl(Activity activity) {
        EMMA.getInstance().checkForRichPushUrl(activity);
    }

    @SuppressWarnings("JavadocReference")
    public static void checkForRichPushUrl() {
        EMMA.getInstance().checkForRichPushUrl();
    }

    /**
     * The varargs arrive as one String array and go to EMMA as that array; calling with no
     * arguments hands over an empty array, not null.
     */
    public static void setUrlSchemeForWebView(String... urlschemes) {
        EMMA.getInstance().setUrlSchemeForWebView(urlschemes);
    }

    /**
     * @deprecated Use {@link #syncWithSdkWeb(String)} instead.
     *
     */
    @Deprecated
    public static void syncWithSdkWeb(Context context, String url) {
        // The deprecated form forwards the Context with the URL; the replacement below sends only
        // the URL.
        EMMA.getInstance().syncWithSdkWeb(context, url);
    }

    @SuppressWarnings("JavadocReference")
    public static void syncWithSdkWeb(String url) {
        EMMA.getInstance().syncWithSdkWeb(url);
    }

    /**
     * @deprecated Use {@link #getCoupons()} instead.
     *
     */
    @Deprecated
    public static void getCoupons(Activity ctx, eMMaCouponsInterface listener) {
        // This form takes an eMMaCouponsInterface listener. The Activity-free coupon calls take
        // none, and addCouponsCallback registers EMMACouponsInterface delegates with EMMA.
        EMMA.getInstance().getCoupons(ctx, listener);
    }

    /**
     * @deprecated Use {@link #getCoupons()} instead.
     *
     */
    @Deprecated
    public static void getCoupons(Activity ctx) {
        EMMA.getInstance().getCoupons(ctx);
    }

    @SuppressWarnings("JavadocReference")
    public static void getCoupons() {
        EMMA.getInstance().getCoupons();
    }

    /**
     * Forwards to EMMA.reedemCoupon, which is a separate method from the redeemCoupon overloads
     * below.
     */
    @Deprecated
    public static void reedemCoupon(Activity ctx, int couponID) {
        EMMA.getInstance().reedemCoupon(ctx, couponID);
    }

    /**
     * @deprecated Use {@link #redeemCoupon(int)} instead.
     *
     */
    @Deprecated
    public static void redeemCoupon(Activity ctx,eMMaCouponsInterface listener, int couponID) {
        // Listener-taking deprecated form; the replacement drops both the Activity and the
        // listener.
        EMMA.getInstance().redeemCoupon(ctx, listener, couponID);
    }

    @SuppressWarnings("JavadocReference")
    public static void redeemCoupon(int couponID) {
        EMMA.getInstance().redeemCoupon(couponID);
    }

    /**
     * @deprecated Use {@link #cancelCoupon(int)} instead.
     *
     */
    @Deprecated
    public static void cancelCoupon(Activity ctx, eMMaCouponsInterface listener, int couponID) {
        // As with redeeming, the current cancelCoupon keeps only the coupon ID.
        EMMA.getInstance().cancelCoupon(ctx, listener, couponID);
    }

    /**
     * @deprecated Use {@link #cancelCoupon(int)} instead.
     *
     */
    @Deprecated
    public static void cancelCoupon(Activity ctx, int couponID) {
        EMMA.getInstance().cancelCoupon(ctx, couponID);
    }

    @SuppressWarnings("JavadocReference")
    public static void cancelCoupon(int couponID) {
        EMMA.getInstance().cancelCoupon(couponID);
    }

    /**
     * @deprecated Use {@link #getCoupon(int)} instead.
     *
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static void getCoupon(Activity ctx, int couponID) {
        // The deprecated form adds only the Activity; the coupon ID is passed the same way in
        // both.
        EMMA.getInstance().getCoupon(ctx, couponID);
    }

    @SuppressWarnings("JavadocReference")
    public static void getCoupon(int couponID){
        EMMA.getInstance().getCoupon(couponID);
    }

    /**
     * @deprecated Use {@link #getCouponValidRedeems(int)} instead.
     *
     */
    @SuppressWarnings("unused")
    @Deprecated
    public static void getCouponValidRedeems(Activity ctx, int couponID) {
        EMMA.getInstance().getCouponValidRedeems(ctx, couponID);
    }

    @SuppressWarnings("JavadocReference")
    public static void getCouponValidRedeems(int couponID){
        EMMA.getInstance().getCouponValidRedeems(couponID);
    }

    /**
     * The delegate is of the newer EMMACouponsInterface type, not the legacy eMMaCouponsInterface
     * used by the deprecated coupon overloads.
     */
    @SuppressWarnings("JavadocReference")
    public static void addCouponsCallback(EMMACouponsInterface delegate){
        EMMA.getInstance().addCouponsCallback(delegate);
    }

    public static void removeCouponsCallback(EMMACouponsInterface delegate){
        EMMA.getInstance().removeCouponsCallback(delegate);
    }

    /**
     * The flag goes to EMMA unchanged; nothing here reads it back.
     */
    public static void setDebuggerOutput(boolean isDevelop) {
        EMMA.getInstance().setDebuggerOutput(isDevelop);
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        EMMA.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Deprecated
    public static String getUserUDID(Context context) {
        // Returns EMMA's value for the given Context as is, with no caching here.
        return EMMA.getInstance().getUserUDID(context);
    }

    @Deprecated
    public static void checkForDelegateMethods(Activity activity) {
        // The deprecated form is named checkForDelegateMethods and takes an Activity; its
        // replacement below has a different name, checkDelegateMethods, and no argument.
        EMMA.getInstance().checkForDelegateMethods(activity);
    }

    @SuppressWarnings("JavadocReference")
    public static void checkDelegateMethods()
    {
        EMMA.getInstance().checkDelegateMethods();
    }

    /**
     * Here and in the notification and GCM info pairs, the deprecated form differs from its
     * replacement only by the Activity it passes on.
     */
    @Deprecated
    public static void getUserInfo(Activity activity) {
        EMMA.getInstance().getUserInfo(activity);
    }

    @SuppressWarnings("JavadocReference")
    public static void getUserInfo(){
        EMMA.getInstance().getUserInfo();
    }

    @Deprecated
    public static void getNotificationInfo(Activity activity) {
        EMMA.getInstance().getNotificationInfo(activity);
    }

    @SuppressWarnings("JavadocReference")
    public static void getNotificationInfo(){
        EMMA.getInstance().getNotificationInfo();
    }

    @Deprecated
    public static void getGcmInfo(Activity activity){
        EMMA.getInstance().getGcmInfo(activity);
    }

    @SuppressWarnings("JavadocReference")
    public static void getGcmInfo()
    {
        EMMA.getInstance().getGcmInfo();
    }

    /**
     * Eight overloads cover every mix of an optional close Button, an extraData string and an args
     * map. Each calls the EMMA overload with the same parameter list, so no defaults are filled in
     * here.
     */
    public static void checkForWebview(Activity ctx) {
        EMMA.getInstance().checkForWebview(ctx);
    }

    public static void checkForWebview(Activity ctx, Button closeButton) {
        EMMA.getInstance().checkForWebview(ctx, closeButton);
    }

    public static void checkForWebview(Activity ctx, String extraData) {
        EMMA.getInstance().checkForWebview(ctx, extraData);
    }

    public static void checkForWebview(Activity ctx, Map<String, String> args) {
        EMMA.getInstance().checkForWebview(ctx, args);
    }

    public static void checkForWebview(Activity ctx, Button closeButton, String extraData) {
        EMMA.getInstance().checkForWebview(ctx, closeButton, extraData);
    }

    public static void checkForWebview(Activity ctx, Button closeButton, Map<String, String> args) {
        EMMA.getInstance().checkForWebview(ctx, closeButton, args);
    }

    public static void checkForWebview(Activity ctx, String extraData, Map<String, String> args) {
        EMMA.getInstance().checkForWebview(ctx, extraData, args);
    }

    public static void checkForWebview(Activity ctx, Button closeButton, String extraData, Map<String, String> args) {
        EMMA.getInstance().checkForWebview(ctx, closeButton, extraData, args);
    }

    /**
     * The ad-ball overloads vary extraData and args and, in the last one, add a listener; like the
     * webview group, each forwards an identical parameter list.
     */
    public static void checkForAdBall(Activity ctx) {
        EMMA.getInstance().checkForAdBall(ctx);
    }

    public static void checkForAdBall(Activity ctx, String extraData) {
        EMMA.getInstance().checkForAdBall(ctx, extraData);
    }

    public static void checkForAdBall(Activity ctx, Map<String, String> args) {
        EMMA.getInstance().checkForAdBall(ctx, args);
    }

    public static void checkForAdBall(Activity ctx, String extraData, Map<String, String> args) {
        EMMA.getInstance().checkForAdBall(ctx, extraData, args);
    }

    /**
     * The only ad-ball form with a listener, and it uses eMMaWebViewInterface rather than
     * eMMaBannerInterface.
     */
    public static void checkForAdBall(Activity ctx, String extraData, Map<String, String> args, eMMaWebViewInterface listener) {
        EMMA.getInstance().checkForAdBall(ctx, extraData, args, listener);
    }

    /**
     * Every banner overload takes a listener, eMMaBannerInterface in all but the last, and passes
     * its arguments on unchanged.
     */
    public static void checkForBanner(Activity ctx, eMMaBannerInterface listener) {
        EMMA.getInstance().checkForBanner(ctx, listener);
    }

    public static void checkForBanner(Activity ctx, Button closeButton, eMMaBannerInterface listener) {
        EMMA.getInstance().checkForBanner(ctx, closeButton, listener);
    }

    public static void checkForBanner(Activity ctx, String extraData, eMMaBannerInterface listener) {
        EMMA.getInstance().checkForBanner(ctx, extraData, listener);
    }

    public static void checkForBanner(Activity ctx, Map<String, String> argsMap, eMMaBannerInterface listener) {
        EMMA.getInstance().checkForBanner(ctx, argsMap, listener);
    }

    public static void checkForBanner(Activity ctx, Button closeButton, String extraData, eMMaBannerInterface listener) {
        EMMA.getInstance().checkForBanner(ctx, closeButton, extraData, listener);
    }

    /**
     * topMargin and bottomMargin come before the listener here but after it in the last overload,
     * so argument order differs between the two margin forms.
     */
    public static void checkForBanner(Activity ctx, Button closeButton, String extraData, int topMargin, int bottomMargin, eMMaBannerInterface listener)
    {
        EMMA.getInstance().checkForBanner(ctx, closeButton, extraData, topMargin, bottomMargin, listener);
    }

    public static void checkForBanner(Activity ctx, Button closeButton, Map<String, String> argsMap, eMMaBannerInterface listener) {
        EMMA.getInstance().checkForBanner(ctx, closeButton, argsMap, listener);
    }

    @SuppressWarnings("SameParameterValue")
    public static void checkForBanner(Activity ctx, String extraData, Map<String, String> argsMap, eMMaBannerInterface listener) {
        EMMA.getInstance().checkForBanner(ctx, extraData, argsMap, listener);
    }

    public static void checkForBanner(Activity ctx, Button closeButton, String extraData, Map<String, String> argsMap, eMMaBannerInterface listener) {
        EMMA.getInstance().checkForBanner(ctx, closeButton, extraData, argsMap, listener);
    }

    /**
     * The listener here is eMMaWebViewInterface, and the margins come last.
     */
    public static void checkForBanner(Activity ctx, Button closeButton, String extraData, Map<String, String> argsMap, eMMaWebViewInterface listener, int topMargin, int bottomMargin) {
        EMMA.getInstance().checkForBanner(ctx, closeButton, extraData, argsMap, listener, topMargin, bottomMargin);
    }

    /**
     * Strip checks forward the Activity and an optional extraData string with nothing filled in.
     */
    public static void checkForStrip(Activity ctx) {
        EMMA.getInstance().checkForStrip(ctx);
    }

    public static void checkForStrip(Activity ctx, String extraData) {
        EMMA.getInstance().checkForStrip(ctx, extraData);
    }

    /**
     * The TabHost promo overloads add, in order, an optional TabSpec, an eMMaOnBackInterface
     * listener, a topBar int and an args map. The map is always last when present, and each
     * overload forwards an identical parameter list.
     */
    public static void checkForPromoOnTabHost(Activity ctx, TabHost tabHost) {
        EMMA.getInstance().checkForPromoOnTabHost(ctx, tabHost);
    }

    public static void checkForPromoOnTabHost(Activity ctx, TabHost tabHost, Map<String, String> args) {
        EMMA.getInstance().checkForPromoOnTabHost(ctx, tabHost, args);
    }

    @SuppressWarnings("SameParameterValue")
    public static void checkForPromoOnTabHost(Activity ctx, TabHost tabHost, eMMaOnBackInterface listener) {
        EMMA.getInstance().checkForPromoOnTabHost(ctx, tabHost, listener);
    }

    @SuppressWarnings("SameParameterValue")
    public static void checkForPromoOnTabHost(Activity ctx, TabHost tabHost, eMMaOnBackInterface listener, Map<String, String> args) {
        EMMA.getInstance().checkForPromoOnTabHost(ctx, tabHost, listener, args);
    }

    public static void checkForPromoOnTabHost(Activity ctx, TabHost tabHost, TabHost.TabSpec tabSpec) {
        EMMA.getInstance().checkForPromoOnTabHost(ctx, tabHost, tabSpec);
    }

    public static void checkForPromoOnTabHost(Activity ctx, TabHost tabHost, TabHost.TabSpec tabSpec,Map<String, String> args) {
        EMMA.getInstance().checkForPromoOnTabHost(ctx, tabHost, tabSpec, args);
    }

    public static void checkForPromoOnTabHost(Activity ctx, TabHost tabHost, TabHost.TabSpec tabSpec, eMMaOnBackInterface listener) {
        EMMA.getInstance().checkForPromoOnTabHost(ctx, tabHost, tabSpec, listener);
    }

    public static void checkForPromoOnTabHost(Activity ctx, TabHost tabHost, TabHost.TabSpec tabSpec, eMMaOnBackInterface listener, Map<String, String> args) {
        EMMA.getInstance().checkForPromoOnTabHost(ctx, tabHost, tabSpec, listener, args);
    }

    /**
     * topBar is passed through as an int with no range check here.
     */
    @SuppressWarnings("SameParameterValue")
    public static void checkForPromoOnTabHost(Activity ctx, TabHost tabHost, TabHost.TabSpec tabSpec, eMMaOnBackInterface listener, int topBar) {
        EMMA.getInstance().checkForPromoOnTabHost(ctx, tabHost, tabSpec, listener, topBar);
    }

    public static void checkForPromoOnTabHost(Activity ctx, TabHost tabHost, TabHost.TabSpec tabSpec, eMMaOnBackInterface listener, int topBar, Map<String, String> args)
    {
        EMMA.getInstance().checkForPromoOnTabHost(ctx, tabHost, tabSpec, listener, topBar, args);
    }

    /**
     * Without args, null is sent for the map, the same as calling the two-argument form with null.
     */
    public static void checkForPromoFragment(eMMaPromoFragmentInterface fragmentInterface) {
        EMMA.getInstance().checkForPromoFragment(fragmentInterface, null);
    }

    @SuppressWarnings("WeakerAccess")
    public static void checkForPromoFragment(eMMaPromoFragmentInterface fragmentInterface, Map<String, String> args) {
        EMMA.getInstance().checkForPromoFragment(fragmentInterface, args);
    }
}
