/*
 * Builds and sends user-level requests to the backend for login, registration and profile updates,
 * each skipped when the SDK is disabled and each rejecting caller extras that use reserved key
 * names. Login and register fill a map with device identifiers, user ID and mail, add attribution
 * campaign and device info keys, then wrap it as JSON inside an apiUser/apiKey/operation/json
 * parameter map for the web service controller, alongside a separate extras map. Profile updates
 * start from the web service controller's base request map and save a local copy through the data
 * controller. They can also ask the server to return user info, and parseUpdateUserResponse stores
 * that reply as an internal ID and user data.
 */
package io.emma.android.controllers;

import android.os.Build;

import io.emma.android.Constants;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides methods to track user actions such as login, register and info update
 * <br>It can also provider information about the current user such as UDID
 */
public class EMMAUserController extends EMMABaseController {

    public EMMAUserController(EMMAController emmaController) {
        // Every method here reaches the device, data, attribution, session and web service
        // controllers through this shared controller.
        super(emmaController);
    }
    /**
     * Send a Login event to eMMa <br>Add all additional user info to this call
     * @param userID The user username/ID
     * @param userMail The user email
     * @param extras The user additional info (as Properties object)
     */
    public void loginUser(String userID, String userMail, Map<String,String> extras){
        //Sending login to eMMa Backend
        try {
            // Nothing is sent when the SDK is disabled; the outer catch reduces any exception in
            // the whole flow to a debug log, so the caller never sees a failure.
            if(EMMAUtils.isEnabledeMMa(this.getEMMAController().getApplicationContext(),false)) {
                if(extras!=null) {
                    Set<String> extraskeys = extras.keySet();
                    for(String key:extraskeys){
                        // A single reserved key aborts the whole login, not just that entry, and
                        // no request is sent at all.
                        if(EMMAKeysController.getInstance().isReservedKey(key)){
                            EMMALog.d("Tag "+key+" invalid. Use another key name not reserved by eMMa");
                            return;
                        }
                    }
                }
                String udid = this.getEMMAController().getDeviceController().getUUID();
                String deviceid = this.getEMMAController().getDeviceController().getDeviceID();
                // Build.MODEL is sent as the device name, with "Undefined" in its place if it is
                // null.
                String model = (Build.MODEL== null)?"Undefined":Build.MODEL;

                String mail=null;
                String user=null;
                // canContinue becomes true only when a user ID is available, from the arguments or
                // from stored data; without it no request is made.
                boolean canContinue = false;

                Map<String, Object> dic = new HashMap<String, Object>();
                // Both arguments must be non-null to be used; if either is null, both are replaced
                // by the stored pair, so a user ID passed with a null mail logs in the stored user
                // instead.
                if(userID!=null && userMail!=null){
                    canContinue=true;
                    mail = userMail;
                    user = userID;
                    dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), udid);
                    dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE_ID), deviceid);
                    dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE), model);
                    dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), userID);
                    dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.EMAIL), userMail);
                }
                else{
                    // The stored pair is read with mail at index 0 and user ID at index 1.
                    String[] userInfo = this.getEMMAController().getDataController().getUserMailAndID();

                    mail = userInfo[0];
                    user = userInfo[1];
                    // A stored user ID of "Undefined" means no user has been saved, so the login
                    // is dropped without a request.
                    if(!user.equals("Undefined")){
                        canContinue = true;
                        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), udid);
                        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE_ID), deviceid);
                        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE), model);
                        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), user);
                        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.EMAIL), mail);
                    }
                }
                if(canContinue) {
                    EMMAAttributionController attributionController = this.getEMMAController().getAttributionController();
                    // Attribution campaign data and device info keys are merged into the same map
                    // before serialization, so they travel inside the json parameter.
                    attributionController.addAttributionCampaignIfNeeded(dic);
                    this.getEMMAController().getDeviceController().addDeviceInfoKeys(dic);
                    try{
                        JSONObject json = new JSONObject(dic);
                        Map<String, String> param = new HashMap<String, String>();
                        // Credentials are read from the data controller on each call; this class
                        // keeps no copy.
                        param.put("apiUser",this.getEMMAController().getDataController().getApiUser());
                        param.put("apiKey",this.getEMMAController().getDataController().getApiKey());
                        param.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.FIRSTLOGIN));
                        param.put("json", json.toString());

                        // extrasFinal is kept apart from the json payload and passed to callURL as
                        // its own argument, carrying user ID, mail, a login flag of "1" and, when
                        // given, the caller's extras under the EXTRAS key.
                        Map<String, Object> extrasFinal = new HashMap<String, Object>();
                        extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.USERID), user);
                        extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.MAIL), mail);
                        extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.LOGIN), "1");
                        if(extras!=null){
                            extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.EXTRAS), extras);
                        }

                        // The FIRSTLOGIN operation, a status-type response and the kFirstLogin tag
                        // identify this request to the web service controller.
                        this.getEMMAController().getWebServiceController().callURL(this.getEMMAController().getApplicationContext(), param, Constants.EMMAStatusResponse, extrasFinal, Constants.kFirstLogin);
                    }catch(Exception e){
                        EMMALog.e(e);
                    }
                }
            }
        }catch(Exception e){
            EMMALog.d("Error login User "+ e.getMessage());
        }
    }
    /**
     * Send a Register event to eMMa <br> Add all additional user info to this call
     * @param userID The user username/ID
     * @param userMail The user email
     * @param extras User additional information
     */
    public void registerUser(String userID, String userMail, Map<String, String> extras) {
        // Unlike login, registration has no outer catch and no fallback to stored user data: the
        // arguments are sent as given, even if null, and only the request block below is guarded.
        if (EMMAUtils.isEnabledeMMa(this.getEMMAController().getApplicationContext(), false)) {
            if (extras != null) {
                Set<String> extraskeys = extras.keySet();
                for (String key : extraskeys) {
                    // As in login, one reserved extras key cancels the whole registration.
                    if (EMMAKeysController.getInstance().isReservedKey(key)) {
                        EMMALog.d("Tag " + key + " invalid. Use another key name not reserved by eMMa");
                        return;
                    }
                }
            }
            String udid = this.getEMMAController().getDeviceController().getUUID();
            String deviceid = this.getEMMAController().getDeviceController().getDeviceID();
            String model = (Build.MODEL == null) ? "Undefined" : Build.MODEL;

            String mail = userMail;
            String user = userID;


            //Sending register to eMMa Backend
            Map<String, Object> dic = new HashMap<String, Object>();
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), udid);
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE_ID), deviceid);
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE), model);
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), userID);
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.EMAIL), userMail);
            // Registration adds a timestamp that login does not send.
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMESTAMP), EMMAUtils.getTimeStamp());

            EMMAAttributionController attributionController = this.getEMMAController().getAttributionController();
            attributionController.addAttributionCampaignIfNeeded(dic);
            this.getEMMAController().getDeviceController().addDeviceInfoKeys(dic);

            try {
                JSONObject json = new JSONObject(dic);
                Map<String, String> param = new HashMap<String, String>();
                param.put("apiUser", this.getEMMAController().getDataController().getApiUser());
                param.put("apiKey", this.getEMMAController().getDataController().getApiKey());
                // NEWREGISTER as operation and kNewRegister as tag set this call apart from login;
                // extrasFinal carries a REGISTER flag of "1" in place of LOGIN.
                param.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.NEWREGISTER));
                param.put("json", json.toString());
                Map<String, Object> extrasFinal = new HashMap<String, Object>();
                extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.USERID), user);
                extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.MAIL), mail);
                extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.REGISTER), "1");
                if (extras != null) {
                    extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.EXTRAS), extras);
                }
                this.getEMMAController().getWebServiceController().callURL(this.getEMMAController().getApplicationContext(), param, Constants.EMMAStatusResponse, extrasFinal, Constants.kNewRegister);
            } catch (Exception e) {
                EMMALog.e(e);
            }
        }
    }

    /**
     * This method will update user profile information with additional fields
     * @param extraUserInfo Map object containing all additional info to track
     */
    public void trackExtraUserInfo(Map<String, String> extraUserInfo){
        try{

            if(EMMAUtils.isEnabledeMMa(this.getEMMAController().getApplicationContext(), false)) {
                // Reserved keys reject the whole map before anything is sent.
                if(extraUserInfo!=null) {
                    Set<String> extraskeys = extraUserInfo.keySet();
                    for(String key:extraskeys){
                        if(EMMAKeysController.getInstance().isReservedKey(key)){
                            EMMALog.d("Tag "+key+" invalid. Use another key name not reserved by eMMa");
                            return;
                        }
                    }
                }
                EMMALog.d("Tracking extra info");
                // A null map is accepted but sends no update at all, unlike updateUser(false),
                // which still sends base info.
                if(extraUserInfo!=null) {
                    // The copy widens the value type to Object as updateUserWithExtras expects;
                    // retrieveInfo is false, so user info is requested back only if no internal ID
                    // is stored yet.
                    Map<String, Object> map = new HashMap<String, Object>();
                    for(Map.Entry<String, String> entry : extraUserInfo.entrySet()){
                        map.put(entry.getKey(), entry.getValue());
                    }
                    this.updateUserWithExtras(map, false);
                }
            }
        }catch(Exception e){
            EMMALog.e(e);
        }
    }

    /**
     * Method for updating user information plus a given extra map (JSON Fields)
     * @param extras A <b>not required</b> Map containing JSON Fields for the update (e.g. if user registered without email and saves it to his account, that field would go as a extra field)
     * @param retrieveInfo Boolean to tell if the user info should also be retrieved
     */
    public void updateUserWithExtras(Map<String, Object> extras, boolean retrieveInfo){
        try{
            if(EMMAUtils.isEnabledeMMa(this.getEMMAController().getApplicationContext(), false)) {
                // The following puts add timezone, session time, device info and the caller's
                // extras to the base request map.
                Map<String, Object> dic = this.getEMMAController().getWebServiceController().getBaseRequestMap();
                dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMEZONE), EMMAUtils.getTimeZone());
                // Session time is converted from milliseconds to seconds and sent as a string,
                // e.g. 90500 ms becomes "90.5".
                dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SESSION_TIME), String.valueOf(this.getEMMAController().getSessionController().getUserSessionTime(this.getEMMAController().getApplicationContext()).doubleValue()/1000.0));
                this.getEMMAController().getDeviceController().addDeviceInfoKeys(dic);

                if(extras!=null) {
                    for (Map.Entry<String, Object> entry : extras.entrySet()) {
                        String key = entry.getKey();
                        // Every extras value is cast to String; a value of another type throws
                        // ClassCastException, which the outer catch logs, and the whole update is
                        // abandoned.
                        String value = (String) entry.getValue();
                        // Null or empty values are skipped with a log line, so those keys are
                        // never sent, while the other entries still go through.
                        if (value != null && value.length() > 0) {
                            dic.put(key, value);
                        } else {
                            EMMALog.d("Tag " + key + " has an invalid value.");
                        }
                    }
                }

                EMMALog.d("Updating user (ID=4) withParam:" + dic.toString());
                // The local copy is saved before RETRIEVE_USER_INFO is added, so that request flag
                // never reaches the stored user data.
                JSONObject eMMaUserInfo = new JSONObject(dic);
                //Update also locally saved info
                this.getEMMAController().getDataController().saveInternalData(eMMaUserInfo);
                int responseType = Constants.EMMAStatusResponse;
                // User info is requested back whenever no internal ID has been stored yet, as well
                // as when the caller asks; the response type then switches to JSON so the reply
                // can carry data.
                if(!this.getEMMAController().getDataController().loadInternalID() || retrieveInfo){
                    dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.RETRIEVE_USER_INFO),"yes");

                    responseType = Constants.EMMAJSONResponse;
                }
                JSONObject json = new JSONObject(dic);
                Map<String, String> param = new HashMap<String, String>();
                param.put("apiUser", this.getEMMAController().getDataController().getApiUser());
                param.put("apiKey", this.getEMMAController().getDataController().getApiKey());
                param.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UPDATEUSER));
                param.put("json", json.toString());
                // The caller's extras map, possibly null, goes to callURL unchanged as its extras
                // argument, not the filtered dic.
                this.getEMMAController().getWebServiceController().callURL(this.getEMMAController().getApplicationContext(), param, responseType, extras, Constants.kUpdateUser);
            }
        }catch(Exception e){
            EMMALog.e(e);
        }
    }

    /**
     * This method will update user profile on remote eMMa backend
     * <br>It will send basic Info (eMMa Device ID, Token, language, version...)
     * @param retrieveInfo Boolean to tell if we should also retrieve eMMa <code>user_id</code>
     */
    public void updateUser(boolean retrieveInfo){
        // Sends base device and session info with no extra fields.
        this.updateUserWithExtras(null,retrieveInfo);
    }

    /**
     * This method will return the userUDID generated on the service for the current user
     * @return The device UDID from the eMMa backend
     */
    public String getUserUDID(){
        // Reads the UUID held by the data controller, whereas login and register send getUUID from
        // the device controller.
        return this.getEMMAController().getDataController().getUUID();
    }


    /**
     * This method will parse response for the updateUser service
     * @param response The JSONObject containing the response from eMMa backend
     * @return <code>true</code> if the response could be parsed
     * @throws JSONException
     */
    public boolean parseUpdateUserResponse(JSONObject response) throws JSONException {
        // The result stays true unless an error code other than "0" or "deprecated" is found; a
        // response lacking status or response counts as processed without doing anything.
        boolean didProcessData=true;
        if(response.has("status") && response.has("response")){
            // getString throws JSONException when "error" is absent, so such a reply propagates to
            // the caller.
            String error = response.getString("error");
            if(error!=null && error.equals("0")){
                JSONObject userData = response.getJSONObject("response");
                // Without an info object, a success reply changes nothing but still returns true.
                if(userData.has("info")) {
                    JSONObject userinfo = userData.getJSONObject("info");
                    // The internal ID is read from the response object itself, next to info, not
                    // from inside info.
                    int internalID = userData.getInt(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID));

                    this.getEMMAController().getDataController().saveInternalID(internalID);
                    this.getEMMAController().getDataController().saveInternalData(userinfo);
                }
            }else if(error!=null && error.equals("deprecated")){
                // "deprecated" disables the SDK through the main controller, and the reply still
                // counts as processed.
                this.getEMMAController().disableEMMA();

            }else{
                didProcessData = false;
            }
        }
        return didProcessData;
    }
}
