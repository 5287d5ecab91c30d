/*
 * Maps each entry of the ServerKey enum to the string used for it in server requests, and keeps a
 * list of reserved parameter names. A single shared instance is created lazily by getInstance; its
 * constructor rebuilds the reserved list and fills the key map through initServerKeys. Callers
 * read a mapping either with getKey, which returns null when absent, or with getKeyValue, which
 * throws instead. Extra reserved names can be appended with addReservedKeys and tested with
 * isReservedKey.
 */
package io.emma.android.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class EMMAKeysController {

    /**
     * Filled by initServerKeys and read by getKey and getKeyValue; setKey is private, so the
     * mapping changes only from inside this class.
     */
    private HashMap<ServerKey, String> serverKeysBucket;
    /**
     * Static, so it is shared by every instance. The constructor replaces its contents with the
     * default list each time an instance is built.
     */
    private static ArrayList<String> reservedStrings = new ArrayList<>();
    /**
     * Created on the first getInstance call; never reset in this class.
     */
    private static EMMAKeysController INSTANCE;

    /**
     * Identifiers for request parameters and operations; the string actually sent for each one
     * comes from serverKeysBucket, not from the constant's name.
     */
    public static enum ServerKey {
        START_SESSION,
        UDID,
        DEVICE_ID,
        DEVICE,
        EVENT_NAME,
        TIMESTAMP,
        LATITUDE,
        LONGITUDE,
        CUSTOMER_ID,
        CITY,
        COUNTRY,
        STATE,
        GEOLOCATION,
        TRACKEVENT,
        EMAIL,
        MAIL,
        FIRSTLOGIN,
        USERID, LANGUAGE, LOGIN, EXTRAS, NEWREGISTER, REGISTER, PUSHID, ADDPURCHASE, ORDER_ID, ESTADO, UPDATEPURCHASE,
        WEBVIEW_LABEL, CHECKWEBVIEW, CUSTOMBUTTONWEBVIEW, VIEWLAYOUT,
        WEBVIEWPARAMS, CHECKTABBAR, TABHOST, FORFRAGMENT, TABSPEC, ONBACK, TOPBAR,
        CHECKADBALL, ADBALL_LABEL, BANNER_LABEL, CHECKBANNER, CUSTOMBUTTONBANNER, TOPMARGINY, BOTTOMMARGINY, TOKEN, GCMENABLED,
        APP_VERSION, OS_VERSION, OS_BUILD, SDKBUILD, CARRIER, CONNECTION, REFERER_ID, UTM_TERM, UTM_CONTENT, RETRIEVE_USER_INFO, NEWUSER, NEWUSER_INFO,
        TIMEZONE, SESSION_TIME, UPDATEUSER, LASTPUSHNOTIFICATION, SETVIEWED, GCMPROJECTID, OS, DELETETOKEN, SDKUSERID,
        CHECKCOUPONS, COUPON_ID, REDEEMCOUPON, CANCELCOUNT, CANCELCOUPON, GETCOUPON, LOGTAG, GETCOUPONVALIDREDEEMS, CHECKTEXTBANNER,
        STRIP_LABEL, CAMPAIGN_ID, COMMUNICATION_ID, EVENT_ATTRIBUTES, RETRIEVE_CONFIG, EMMA_RULES, NATIVEAD_TEMPLATE_ID, NATIVEAD_LABEL, NATIVEAD_BATCH, EMMA_IMPRESSION_DELEGATE
    }

    /**
     * Lazily creates the instance on the first call and returns that same object on every later
     * call. There is no locking.
     */
    public static EMMAKeysController getInstance() {
        if (INSTANCE == null)
            INSTANCE = new EMMAKeysController();
        return INSTANCE;
    }

    private EMMAKeysController() {
        serverKeysBucket = new HashMap<>();

        // Matching in isReservedKey is exact and case-sensitive, which is why variants such as
        // "userid", "userID", "userId" and "user_id" are each listed separately.
        reservedStrings = new ArrayList<String>(Arrays.asList("gcmenabled", "operation", "apiUser", "apiKey", "androidid", "email", "customerid", "token", "device", "app_version"
                , "os_version", "mktc", "udid", "fastdove_id", "login", "id", "created_at", "updated_at", "registred_at", "first_login", "last_login",
                "user_extras_id", "cupon", "price", "order_id", "orderid", "json", "estado", "userid", "userID", "userId", "user_id", "product_name", "product_id", "quantity", "rated", "osVersion"));

        //Init server keys
        initServerKeys();

    }

    /**
     * Each call goes through setKey, which uses HashMap.put. Calling this method again therefore
     * restores every default string listed here, overwriting any value set since.
     */
    public void initServerKeys() {
        setKey(ServerKey.UDID, "udid");
        setKey(ServerKey.DEVICE, "device");
        setKey(ServerKey.EVENT_NAME, "eventName");
        setKey(ServerKey.LATITUDE, "latitude");
        setKey(ServerKey.LONGITUDE, "longitude");
        setKey(ServerKey.CUSTOMER_ID, "customerid");
        setKey(ServerKey.TRACKEVENT, "trackevent");
        setKey(ServerKey.EMAIL, "email");
        setKey(ServerKey.FIRSTLOGIN, "firstlogin");
        setKey(ServerKey.MAIL, "mail");
        setKey(ServerKey.USERID, "userId");
        setKey(ServerKey.LANGUAGE, "emma_accept_language");
        setKey(ServerKey.LOGIN, "login");
        setKey(ServerKey.EXTRAS, "extras");
        setKey(ServerKey.NEWREGISTER, "newregister");
        setKey(ServerKey.REGISTER, "register");
        setKey(ServerKey.PUSHID, "pushId");
        setKey(ServerKey.ADDPURCHASE, "addpurchase");
        setKey(ServerKey.ORDER_ID, "orderid");
        setKey(ServerKey.ESTADO, "estado");
        setKey(ServerKey.UPDATEPURCHASE, "updatepurchase");
        setKey(ServerKey.CHECKWEBVIEW, "checkwebview");
        setKey(ServerKey.CUSTOMBUTTONWEBVIEW, "customButtonWebView");
        setKey(ServerKey.VIEWLAYOUT, "viewLayout");
        setKey(ServerKey.WEBVIEWPARAMS, "webviewParams");
        setKey(ServerKey.CHECKTABBAR, "checktabbar");
        setKey(ServerKey.TABHOST, "tabHost");
        setKey(ServerKey.FORFRAGMENT, "forFragment");
        setKey(ServerKey.TABSPEC, "tabSpec");
        setKey(ServerKey.ONBACK, "onBack");
        setKey(ServerKey.TOPBAR, "topBar");
        setKey(ServerKey.CHECKADBALL, "checkadball");
        setKey(ServerKey.CHECKBANNER, "checkbanner");
        setKey(ServerKey.CUSTOMBUTTONBANNER, "customButtonBanner");
        setKey(ServerKey.TOPMARGINY, "topMarginY");
        setKey(ServerKey.BOTTOMMARGINY, "bottomMarginY");
        setKey(ServerKey.TOKEN, "token");
        setKey(ServerKey.GCMENABLED, "gcmenabled");
        setKey(ServerKey.APP_VERSION, "app_version");
        setKey(ServerKey.OS_VERSION, "os_version");
        setKey(ServerKey.OS_BUILD, "os_build");
        setKey(ServerKey.NEWUSER, "newuser");
        setKey(ServerKey.NEWUSER_INFO, "newUser");
        setKey(ServerKey.UPDATEUSER, "updateuser");
        setKey(ServerKey.LASTPUSHNOTIFICATION, "getlastpushnotification");
        setKey(ServerKey.PUSHID, "pushId");
        setKey(ServerKey.SETVIEWED, "setviewed");
        setKey(ServerKey.GCMPROJECTID, "getgcmprojectid");
        setKey(ServerKey.OS, "os");
        setKey(ServerKey.DELETETOKEN, "deletetoken");
        setKey(ServerKey.CHECKCOUPONS, "checkcoupons");
        setKey(ServerKey.REDEEMCOUPON, "redeemcoupon");
        setKey(ServerKey.CANCELCOUPON, "cancelcoupon");
        setKey(ServerKey.GETCOUPON, "getcoupon");
        setKey(ServerKey.GETCOUPONVALIDREDEEMS, "getcouponvalidredeems");
        setKey(ServerKey.CHECKTEXTBANNER, "checktextbanner");
        setKey(ServerKey.START_SESSION, "emma_start_session");
        setKey(ServerKey.DEVICE_ID, "emma_device_id");
        setKey(ServerKey.TIMESTAMP, "emma_timestamp");
        setKey(ServerKey.CITY, "emma_city");
        setKey(ServerKey.COUNTRY, "emma_country");
        setKey(ServerKey.STATE, "emma_state");
        setKey(ServerKey.GEOLOCATION, "emma_geolocation");
        setKey(ServerKey.WEBVIEW_LABEL, "emma_webview_label");
        setKey(ServerKey.ADBALL_LABEL, "emma_adball_label");
        setKey(ServerKey.BANNER_LABEL, "emma_banner_label");
        setKey(ServerKey.SDKBUILD, "emma_build");
        setKey(ServerKey.CARRIER, "emma_carrier");
        setKey(ServerKey.CONNECTION, "emma_connection");
        setKey(ServerKey.REFERER_ID, "emma_referrer_id");
        setKey(ServerKey.UTM_TERM, "emma_utm_term");
        setKey(ServerKey.UTM_CONTENT, "emma_utm_content");
        setKey(ServerKey.RETRIEVE_USER_INFO, "emma_retrieve");
        setKey(ServerKey.TIMEZONE, "emma_timezone_name");
        setKey(ServerKey.SESSION_TIME, "emma_session_time");
        setKey(ServerKey.SDKUSERID, "ideMMaUser");
        setKey(ServerKey.COUPON_ID, "emma_coupon_id");
        setKey(ServerKey.CANCELCOUNT, "emma_cancel_count");
        setKey(ServerKey.LOGTAG, "eMMa");
        setKey(ServerKey.STRIP_LABEL, "emma_strip_label");
        setKey(ServerKey.COMMUNICATION_ID, "emma_communication_id");
        setKey(ServerKey.CAMPAIGN_ID, "emma_campaign_id");
        setKey(ServerKey.EVENT_ATTRIBUTES, "attributes");
        setKey(ServerKey.RETRIEVE_CONFIG, "retrieve_config");
        setKey(ServerKey.EMMA_RULES, "emma_rules");
        setKey(ServerKey.EMMA_IMPRESSION_DELEGATE, "emma_impression_delegate");
        // Native AD Keys
        setKey(ServerKey.NATIVEAD_TEMPLATE_ID, "template_id");
        setKey(ServerKey.NATIVEAD_LABEL, "native_ad_label");
        setKey(ServerKey.NATIVEAD_BATCH, "batch");
    }

    /**
     * Appends without de-duplicating. Duplicates do not change results, because isReservedKey only
     * asks whether a match exists. The list passed in must not be null, since addAll dereferences
     * it.
     */
    public void addReservedKeys(List<String> newReservedKeys) {
        reservedStrings.addAll(newReservedKeys);
    }


    /**
     * Scans the reserved list from the start and stops at the first exact match. For example,
     * "userId" is reserved but "UserId" is not. The key must be non-null, because equals is called
     * on it.
     */
    public boolean isReservedKey(String key) {
        boolean isReserved = false;
        for (String reserved : reservedStrings) {
            if (key.equals(reserved)) {
                isReserved = true;
                break;
            }
        }

        return isReserved;
    }

    /**
     * Get server key
     *
     * @param key is used to identify key
     * @return server resource key, or null if there isn't such key
     */

    public String getKey(ServerKey key) {

        // Returns null for a constant that initServerKeys has not mapped.
        return serverKeysBucket.get(key);
    }

    /**
     * Set the key for resource ID
     *
     * @param key   is the LIB ID to identify device params, events keys, etc.
     * @param value is the server resource key that will request for that key.
     */
    private void setKey(ServerKey key, String value) {
        // Overwrites any earlier value for the same constant.
        serverKeysBucket.put(key, value);
    }


    /**
     * Get server key Value
     *
     * @param key is used to identify value of the key
     * @return server resource key value, if there isn't such key will throw an exception {@link ServerKeyNotFound}
     */
    public String getKeyValue(ServerKey key) throws ServerKeyNotFound {
        // Unlike getKey, this distinguishes a constant with no mapping from one that has a value,
        // and throws ServerKeyNotFound in the first case.
        String value;
        if (serverKeysBucket != null) {
            if (serverKeysBucket.containsKey(key)) {
                value = serverKeysBucket.get(key);
            } else {
                throw new ServerKeyNotFound();
            }
        } else {
            throw new ServerKeyNotFound();
        }
        return value;
    }

    /**
     * Because this checked exception type is private, callers outside this class can catch it only
     * as Exception.
     */
    private class ServerKeyNotFound extends Exception {
    }
}
