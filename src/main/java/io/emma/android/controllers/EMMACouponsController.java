/*
 * Sends the coupon operations (list, single coupon, valid redeems, cancel, redeem) to the web
 * service and hands the answers to callers. Each request builds the same shape: a JSON body from
 * the web service's base map plus coupon fields, an operation key, and the API user and key,
 * tagged with a request-type constant. Answers come back through the treat methods, which parse
 * coupons with parseCoupon and notify the registered listeners. The legacy single callback is set
 * either by the WithCallback methods or lazily from the current activity. The handlers taking an
 * EMMAInAppResponse notify only the listeners and never fall back to the legacy callback.
 */
package io.emma.android.controllers;

import com.solvalio.android.eMMaCoupon;
import com.solvalio.android.eMMaCouponsInterface;

import io.emma.android.Constants;
import io.emma.android.interfaces.EMMACouponsInterface;
import io.emma.android.model.EMMACoupon;
import io.emma.android.model.EMMAInAppResponse;
import io.emma.android.utils.EMMALog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supports two callback styles: any number of EMMACouponsInterface listeners and one legacy
 * eMMaCouponsInterface. Each response handler notifies the legacy callback only while no listener
 * is added.
 */
public class EMMACouponsController extends EMMABaseController{

    /**
     * A single slot: every WithCallback call overwrites it, while checkLegacyCallback only fills
     * it when empty. Once it is set, later activity changes do not replace it.
     */
    private eMMaCouponsInterface legacyCouponsInterface;
    /**
     * May hold one null entry if addCouponsCallback(null) is called; every dispatch loop skips
     * null entries.
     */
    private List<EMMACouponsInterface> couponsInterfaces = new ArrayList<>();

    public EMMACouponsController(EMMAController emmaController) {
        super(emmaController);
    }

    /**
     * Replaces the legacy callback, but when any listener is registered the answer still goes only
     * to the listeners.
     */
    public void getCouponsWithCallback(eMMaCouponsInterface couponsInterface){
        legacyCouponsInterface = couponsInterface;
        internalGetCoupons();
    }

    public void cancelCouponWithCallback(eMMaCouponsInterface couponsInterface, int couponId){
        legacyCouponsInterface = couponsInterface;
        // The cancel count is always 1 on this path; legacyCancelCoupon passes a caller-chosen
        // count.
        internalCancelCoupon(couponId, 1);
    }

    public void redeemCouponWithCallback(eMMaCouponsInterface couponsInterface, int couponId){
        legacyCouponsInterface = couponsInterface;
        internalRedeemCoupon(couponId);
    }

    private void checkLegacyCallback(){
        // Adopts the current activity only while no legacy callback is stored and the activity
        // implements the legacy interface.
        if (legacyCouponsInterface == null && getEMMAController().getCurrentActivity() instanceof eMMaCouponsInterface)
            legacyCouponsInterface = (eMMaCouponsInterface) getEMMAController().getCurrentActivity();
    }

    /**
     * A listener already added is not added again. Once the last listener is removed, the legacy
     * callback gets the answers again.
     */
    public void addCouponsCallback(EMMACouponsInterface couponsInterface){
        if (!couponsInterfaces.contains(couponsInterface))
            couponsInterfaces.add(couponsInterface);
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeCouponsCallback(EMMACouponsInterface couponsInterface){
        couponsInterfaces.remove(couponsInterface);
    }

    @Deprecated
    public void legacyGetCoupons(){
        checkLegacyCallback();
        internalGetCoupons();
    }
    @Deprecated
    public void legacyGetCoupon(int couponId){
        checkLegacyCallback();
        internalGetCoupon(couponId);
    }

    @Deprecated
    public void legacyGetCouponValidRedeems(int couponId){
        checkLegacyCallback();
        internalGetCouponValidRedeems(couponId);
    }

    @Deprecated
    public void legacyCancelCoupon(int couponId, int cancelCount){
        checkLegacyCallback();
        internalCancelCoupon(couponId, cancelCount);
    }

    @Deprecated
    public void legacyRedeemCoupon(int couponId){
        checkLegacyCallback();
        internalRedeemCoupon(couponId);
    }

    /**
     * The coupon id is sent as a string, for example 42 becomes "42". getUserMailAndID must return
     * at least two entries; the second is added as the customer id unless it is exactly
     * "Undefined".
     */
    public void internalGetCouponValidRedeems(int couponId){

        Map<String, Object> json = getEMMAController().getWebServiceController().getBaseRequestMap();
        json.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.COUPON_ID), String.valueOf(couponId));

        String[] emailAndCustomerId = getEMMAController().getDataController().getUserMailAndID();
        if (!emailAndCustomerId[1].equals("Undefined")) {
            String customerId = emailAndCustomerId[1];
            json.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), customerId);
        }

        HashMap<String, String> params = new HashMap<>();

        params.put("operation",
                EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.GETCOUPONVALIDREDEEMS));
        // The map is serialised to a JSON string and sent as the json form parameter next to the
        // operation and credentials.
        params.put("json", new JSONObject(json).toString());
        params.put("apiUser",getEMMAController().getDataController().getApiUser());
        params.put("apiKey",getEMMAController().getDataController().getApiKey());

        // Expects a JSON response, and the kGetCouponValidRedeem tag marks which request this
        // answer belongs to.
        getEMMAController().getWebServiceController().callURL(
                getEMMAController().getApplicationContext(), params, Constants.EMMAJSONResponse, null,
                Constants.kGetCouponValidRedeem);
    }

    /**
     * Lists coupons with no coupon id in the body, so the only optional field is the customer id.
     */
    private void internalGetCoupons(){

        Map<String, Object> json = getEMMAController().getWebServiceController().getBaseRequestMap();

        String[] emailAndCustomerId = getEMMAController().getDataController().getUserMailAndID();
        if (!emailAndCustomerId[1].equals("Undefined")) {
            String customerId = emailAndCustomerId[1];
            json.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), customerId);
        }

        HashMap<String, String> params = new HashMap<>();

        params.put("operation",
                EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CHECKCOUPONS));
        params.put("json", new JSONObject(json).toString());
        params.put("apiUser",getEMMAController().getDataController().getApiUser());
        params.put("apiKey",getEMMAController().getDataController().getApiKey());

        getEMMAController().getWebServiceController().callURL(
                getEMMAController().getApplicationContext(), params, Constants.EMMAJSONResponse, null,
                Constants.kGetCoupons);
    }

    /**
     * Same body as the valid-redeems request, but with the GETCOUPON operation and the kGetCoupon
     * tag.
     */
    private void internalGetCoupon(int couponId) {

        Map<String, Object> json = getEMMAController().getWebServiceController().getBaseRequestMap();
        json.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.COUPON_ID), String.valueOf(couponId));

        String[] emailAndCustomerId = getEMMAController().getDataController().getUserMailAndID();
        if (!emailAndCustomerId[1].equals("Undefined")) {
            String customerId = emailAndCustomerId[1];
            json.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), customerId);
        }

        HashMap<String, String> params = new HashMap<>();

        params.put("operation",
                EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.GETCOUPON));
        params.put("json", new JSONObject(json).toString());
        params.put("apiUser",getEMMAController().getDataController().getApiUser());
        params.put("apiKey",getEMMAController().getDataController().getApiKey());

        getEMMAController().getWebServiceController().callURL(
                getEMMAController().getApplicationContext(), params, Constants.EMMAJSONResponse, null,
                Constants.kGetCoupon);
    }

    /**
     * Both numbers are sent as strings, so couponId 7 with cancelCount 2 gives "7" and "2".
     */
    private void internalCancelCoupon(int couponId, int cancelCount) {
        Map<String, Object> json = getEMMAController().getWebServiceController().getBaseRequestMap();
        json.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.COUPON_ID), String.valueOf(couponId));
        json.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CANCELCOUNT), String.valueOf(cancelCount));

        String[] emailAndCustomerId = getEMMAController().getDataController().getUserMailAndID();
        if (!emailAndCustomerId[1].equals("Undefined")) {
            String customerId = emailAndCustomerId[1];
            json.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), customerId);
        }

        HashMap<String, String> params = new HashMap<>();

        params.put("operation",
                EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CANCELCOUPON));
        params.put("json", new JSONObject(json).toString());
        params.put("apiUser",getEMMAController().getDataController().getApiUser());
        params.put("apiKey",getEMMAController().getDataController().getApiKey());

        // Cancel and redeem expect a status-style response rather than a JSON body.
        getEMMAController().getWebServiceController().callURL(
                getEMMAController().getApplicationContext(), params, Constants.EMMAStatusResponse, null,
                Constants.kCancelCoupon);
    }

    /**
     * Public and sets no callback, so the answer goes to whatever listeners or legacy callback are
     * registered at that time.
     */
    public void internalRedeemCoupon(int couponId){
        Map<String, Object> json = getEMMAController().getWebServiceController().getBaseRequestMap();
        json.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.COUPON_ID), String.valueOf(couponId));

        String[] emailAndCustomerId = getEMMAController().getDataController().getUserMailAndID();
        if (!emailAndCustomerId[1].equals("Undefined")) {
            String customerId = emailAndCustomerId[1];
            json.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), customerId);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("operation",
                EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.REDEEMCOUPON));
        params.put("json", new JSONObject(json).toString());
        params.put("apiUser",getEMMAController().getDataController().getApiUser());
        params.put("apiKey",getEMMAController().getDataController().getApiKey());

        getEMMAController().getWebServiceController().callURL(
                getEMMAController().getApplicationContext(), params, Constants.EMMAStatusResponse, null,
                Constants.kRedeemCoupon);
    }

    /**
     * Only ID is required: getInt throws JSONException when it is missing or not numeric. The
     * optional fields fall back to 0 or an empty string. Returns null when checkFilterInfo rejects
     * the FILTER_INFO object, which is itself null when absent.
     */
    public EMMACoupon parseCoupon(JSONObject jsonCoupon) throws JSONException {
        EMMACoupon coupon =  new EMMACoupon();
        coupon.setCouponId(jsonCoupon.getInt("ID"));
        coupon.setCurrentRedemms(jsonCoupon.optInt("CURRENT_REDEEMS"));
        // A new formatter per call, and it parses in the device's default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // A missing date comes back from optString as an empty string, which fails to parse,
            // so the begin date becomes the current time. The same applies to the end date below.
            coupon.setDateBegin(df.parse(jsonCoupon.optString("BEGIN")));
        } catch (ParseException e) {
            coupon.setDateBegin(new Date());
        }
        try {
            coupon.setDateEnd(df.parse(jsonCoupon.optString("END")));
        } catch (ParseException e) {
            coupon.setDateEnd(new Date());
        }
        coupon.setImageUrl(jsonCoupon.optString("IMAGE_URL"));
        coupon.setDescription(jsonCoupon.optString("DESCRIPTION"));
        coupon.setTitle(jsonCoupon.optString("TITLE"));
        coupon.setMaxRedeem(jsonCoupon.optInt("MAX_REDEEM"));

        coupon.setOfferCode(jsonCoupon.optString("OFFER_CODE"));

        JSONObject filterInfo = jsonCoupon.optJSONObject("FILTER_INFO");
        if (!getEMMAController().getWebServiceController().checkFilterInfo(filterInfo)) {
            coupon = null;
        }

        return coupon;
    }

    /**
     * Returns null when status is not 200 or the response cannot be read. Coupons without ID and
     * coupons rejected by the filter are skipped.
     */
    private List<EMMACoupon> parseCouponsResponse(JSONObject jsonResponse) {
        List<EMMACoupon> coupons;
        try {
            // A missing status or a missing response array throws, and the catch turns that into
            // null. An empty array yields an empty list, not null.
            if(jsonResponse.getInt("status") != 200) {
                coupons = null;
            } else{
                JSONArray response = jsonResponse.getJSONArray("response");
                coupons = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    // An element that is not a JSON object throws here, which makes the whole
                    // result null instead of skipping it.
                    if (!response.getJSONObject(i).has("ID")) continue;
                    EMMACoupon coupon = parseCoupon(response.getJSONObject(i));
                    if (coupon != null){
                        coupons.add(coupon);
                    }
                }
            }
        } catch (Exception e) {
            coupons = null;
        }
        return coupons;
    }

    private List<eMMaCoupon> parseLegacyCouponsResponse(JSONObject jsonResponse) {
        List<eMMaCoupon> coupons;
        try {
            if(jsonResponse.getInt("status") != 200) {
                coupons = null;
            } else{
                JSONArray response = jsonResponse.getJSONArray("response");
                coupons = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    // A coupon without ID, or rejected by the filter (null), is left out.
                    if (!response.getJSONObject(i).has("ID")) continue;
                    EMMACoupon parsed = parseCoupon(response.getJSONObject(i));
                    // Converts only coupons that passed parseCoupon; a null conversion result is
                    // also skipped.
                    eMMaCoupon coupon = parsed == null ? null : eMMaCoupon.convertToLegacy(parsed);
                    if (coupon != null){
                        coupons.add(coupon);
                    }
                }
            }
        } catch (Exception e) {
            coupons = null;
        }
        return coupons;
    }

    void treatRedeemResponse(boolean success){

        // Listeners take precedence: while the list is non-empty, the legacy callback is not
        // called even if every entry is null.
        if(couponsInterfaces.size() > 0){
            for (EMMACouponsInterface couponsInterface: couponsInterfaces) {
                if (couponsInterface != null)
                    couponsInterface.onCouponRedemption(success);
            }
        } else if (legacyCouponsInterface != null) {
            legacyCouponsInterface.onCouponRedemption(success);
        } else {
            EMMALog.d("legacyRedeemCoupon: context is not an EMMACouponsInterface!");
        }
    }

    void treatCouponCancel(boolean success){

        if(couponsInterfaces.size() > 0){
            for (EMMACouponsInterface couponsInterface: couponsInterfaces) {
                if (couponsInterface != null)
                    couponsInterface.onCouponCancelled(success);
            }
        } else if (legacyCouponsInterface != null) {
            legacyCouponsInterface.onCouponCancelled(success);
        } else {
            EMMALog.d("legacyCancelCoupon: context is not an EMMACouponsInterface!");
        }
    }

    void treatGetCoupons(JSONObject couponsResponse){

        if (couponsInterfaces.size() > 0){
            // Parsed once. All listeners get the same list instance; a non-200 status or an
            // unreadable response is reported as a failure.
            List<EMMACoupon> coupons = parseCouponsResponse(couponsResponse);
            if (coupons == null) {
                treatGetCouponsFailed();
                return;
            }
            for (EMMACouponsInterface couponsInterface: couponsInterfaces) {
                if (couponsInterface != null)
                    couponsInterface.onCouponsReceived(coupons);
            }
        } else if (legacyCouponsInterface != null) {
            // The legacy path parses into legacy coupons, and a null result becomes
            // onCouponsFailure.
            List<eMMaCoupon> coupons = parseLegacyCouponsResponse(couponsResponse);
            if (coupons == null)
                legacyCouponsInterface.onCouponsFailure();
            else
                legacyCouponsInterface.onCouponsReceived(coupons);
        } else {
            EMMALog.d("legacyGetCoupons: context is not an EMMACouponsInterface!");
        }
    }

    /**
     * Also the failure path that treatGetCoupons and treatGetCouponResponse take for listeners.
     */
    void treatGetCouponsFailed() {

        if (couponsInterfaces.size() > 0){
            for (EMMACouponsInterface couponsInterface: couponsInterfaces) {
                if (couponsInterface != null)
                    couponsInterface.onCouponsFailure();
            }
        } else if (legacyCouponsInterface != null) {
            legacyCouponsInterface.onCouponsFailure();
        } else {
            EMMALog.d("legacyGetCoupons: context is not an EMMACouponsInterface!");
        }
    }

    /**
     * The whole response is parsed as one coupon object, with no status wrapper. Listeners receive
     * it as a one-element list.
     */
    void treatGetCouponResponse(JSONObject couponResponse){

        // A parse failure or a filtered coupon is reported to the listeners as a failure.
        if (couponsInterfaces.size() > 0){
            EMMACoupon coupon = null;
            try{
                coupon = parseCoupon(couponResponse);
            } catch (Exception ignored) {

            }
            if (coupon == null) {
                treatGetCouponsFailed();
                return;
            }
            for (EMMACouponsInterface couponsInterface: couponsInterfaces) {
                if (couponsInterface != null)
                    couponsInterface.onCouponsReceived(Arrays.asList(coupon));
            }
        } else if (legacyCouponsInterface != null) {
            try {
                // Any exception from parsing or converting makes the legacy callback receive null
                // instead.
                eMMaCoupon coupon = eMMaCoupon.convertToLegacy(parseCoupon(couponResponse));
                legacyCouponsInterface.onSingleCouponReceived(coupon);
            } catch (Exception e) {
                legacyCouponsInterface.onSingleCouponReceived(null);
            }
        } else {
            EMMALog.d("legacyGetCoupon: context is not an EMMACouponsInterface!");
        }
    }

    /**
     * The redeem count is passed through unchanged to every listener or the legacy callback.
     */
    void treatValidRedeemsResponse(int redeems) {

        if (couponsInterfaces.size() > 0){
            for (EMMACouponsInterface couponsInterface: couponsInterfaces) {
                if (couponsInterface != null)
                    couponsInterface.onCouponValidRedeemsReceived(redeems);
            }
        } else if (legacyCouponsInterface != null) {
            legacyCouponsInterface.onCouponValidRedeemsReceived(redeems);
        } else {
            EMMALog.d("validRedeems: context is not an EMMACouponsInterface!");
        }
    }

    /**
     * With no listeners registered, nothing happens and nothing is logged.
     */
    public void treatCouponsResponse(EMMAInAppResponse response){
        for (EMMACouponsInterface couponsInterface: couponsInterfaces) {
            if (couponsInterface != null)
                couponsInterface.onCouponsReceived(response.coupons);
        }
    }


    /**
     * The response argument is unused, and success is the status string being exactly "211". Any
     * other value, including "200", reports false.
     */
    public void treatRedeemResponse(EMMAInAppResponse response, String status){
        for (EMMACouponsInterface couponsInterface: couponsInterfaces) {
            if (couponsInterface != null) {
                if (status.equals("211")) {
                    couponsInterface.onCouponRedemption(true);
                } else {
                    couponsInterface.onCouponRedemption(false);
                }
            }
        }
    }

    /**
     * Success means a numeric status from 200 to 299, so "204" reports true and "300" reports
     * false. A non-numeric status throws NumberFormatException at the first non-null listener.
     */
    public void treatCancelCouponResponse(EMMAInAppResponse response, String status){
        for (EMMACouponsInterface couponsInterface: couponsInterfaces) {
            if (couponsInterface != null) {
                if (Integer.valueOf(status) >= 200 && Integer.valueOf(status) < 300) {
                    couponsInterface.onCouponCancelled(true);
                } else {
                    couponsInterface.onCouponCancelled(false);
                }
            }
        }
    }

    /**
     * The status argument is unused; every listener gets the validRedeems value from the response.
     */
    public void treatValidRedeemsResponse(EMMAInAppResponse response, String status){
        for (EMMACouponsInterface couponsInterface: couponsInterfaces) {
            if (couponsInterface != null) {
                couponsInterface.onCouponValidRedeemsReceived(response.validRedeems);
            }
        }
    }

}
