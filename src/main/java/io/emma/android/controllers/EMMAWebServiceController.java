/*
 * Sends the SDK's web-service calls as form POSTs on background AsyncTasks, keeps a disk-backed
 * store of outgoing requests so they can be replayed later, and retries failures on a timer.
 * callURL gives each call a persisted id, records non-JSON calls in the pending store, then either
 * starts a RequestTask or parks the call in the temporary failed list when no UUID is known yet. A
 * task's result goes to onRemoteCallComplete or onRemoteCallFailed: finished calls leave the
 * pending store and trigger preference side effects, while failing ones go through addFailRequest,
 * which starts the timer. Each timer tick runs restartFailed, which resends every parked call up
 * to three times and stops the timer once both failed lists are empty. All of this state lives in
 * static fields shared by every instance, and the class also builds the common device parameter
 * map and evaluates promo filter rules.
 */
package io.emma.android.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

import io.emma.android.Constants;
import io.emma.android.model.EMMADevice;
import io.emma.android.model.EMMAStripCampaign;
import io.emma.android.net.EMMACustomRequest;
import io.emma.android.net.EMMAPendingRequest;
import io.emma.android.net.EMMARequestDetails;
import io.emma.android.referral.EMMAReferralReceiver;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMMAWebServiceController extends EMMABaseController {
    /*
     * Private vars
     */
    private static int idRequest = 0;
    /**
     * Only read, in onRemoteCallFailed, to choose an extra log line for new-user and update-user
     * calls.
     */
    private static boolean pendingUserInfo = false;
    /**
     * Read alongside pendingUserInfo in onRemoteCallFailed, and only for that log line.
     */
    private static boolean pendingUserID = false;

    /*
     * Data lists for pending requests
     */
    private static EMMAPendingRequest pendingRequests = null;
    /**
     * Requests being resent by the current restartFailed pass; created lazily and set back to null
     * by removePendingRequests.
     */
    private static ArrayList<EMMACustomRequest> failedRequests = null;
    /**
     * Collects new failures between timer ticks; restartFailed moves them into failedRequests, so
     * the list being looped over is never appended to.
     */
    private static ArrayList<EMMACustomRequest> temporalFailedRequests = null;

    /*
     * Timers
     */
    private static Timer timer = null;
    /**
     * Epoch milliseconds of the last error report, used to send at most one per hour; 0 means not
     * yet read, and it is then seeded from the data controller.
     */
    private static long lastTimeError = 0;

    /*
     * Public methods
     */
    public EMMAWebServiceController(EMMAController eMMaController) {
        super(eMMaController);
    }

    EMMAWebServiceController() {
        super();
    }

    /**
     * Reports a failed web service at most once an hour by sending an error-report call through
     * callURL. Calls that are themselves error reports are never reported (the idws check), and
     * addFailRequest never queues them, so an error report cannot trigger another one or enter the
     * retry loop.
     */
    private void sendErrorForWS(Context context, int idws, int error) {
        if (lastTimeError == 0)
            lastTimeError = getEMMAController().getDataController().getLastTimeError();

        // Example: if the last report was at time t, a failure at t+3,000,000 ms (50 minutes) is
        // dropped, while one at t+3,700,000 ms sends a new report.
        if (lastTimeError == 0 ||
                (new Date().getTime() - lastTimeError) > 3600000) {
            if (idws != Constants.kErrorWebservice) {
                // Fields are joined with "|" as idws|error|date|, and the API user and key are
                // then appended back to back with no separator.
                String errorString = idws + "|" + error + "|" + new Date() + "|" +
                        getEMMAController().getDataController().getApiUser() +
                        getEMMAController().getDataController().getApiKey();

                Map<String, String> dic = new HashMap<>();
                dic.put("error", errorString);

                EMMALog.d("Sending error (ID=8) withParam:" + dic);
                // Because the response type is a status response, callURL also writes this report
                // into the pending store before it is sent.
                callURL(context, dic, Constants.EMMAStatusResponse, null, Constants.kErrorWebservice);

                SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                // The throttle time is saved as soon as the report is issued, whether or not it
                // succeeds, and is kept in preferences under eMMa_LastTime_Key.
                lastTimeError = new Date().getTime();
                e.putLong("eMMa_LastTime_Key", lastTimeError);
                e.apply();
            }
        }
    }

    /**
     * Runs on the Timer thread through RestartFailedTask. It is synchronized on this instance, as
     * is addFailRequest, so a failure recorded during the pass cannot interleave with the merge of
     * the two lists.
     */
    public synchronized void restartFailed(Context context) {
        getFailedRequests().addAll(getTemporalFailedRequests());
        getTemporalFailedRequests().clear();
        EMMALog.d("Restarting failed:" + getFailedRequests().toString());

        // Each call to repeatRequest either starts a new task, puts the request back in the
        // temporary list, or gives up on it for good.
        for(EMMACustomRequest ecr:getFailedRequests()){
            repeatRequest(context,ecr);
        }

        // Every entry was resent, put back in the temporal list or given up on above, so the list
        // is emptied.
        // checkTimerStatus then stops the timer if nothing went back to the temporal list.
        getFailedRequests().clear();
        checkTimerStatus(context);
    }

    /**
     * numError counts retries carried on the shared details object. A request first fails with 0
     * and is then resent at 1, 2 and 3, so it gets three retries. On the next tick it reaches the
     * else branch, where it is reported and dropped from both lists. Its pending-store entry is
     * left in place.
     */
    private void repeatRequest(Context context,EMMACustomRequest ecr){
        int numError = ecr.getDetails().numError;
        if( numError < 3){
            numError++;
            ecr.getDetails().numError = numError;
            EMMALog.d("Restarting request failed ("+ecr.getDetails().numError+")");
            // While the UUID is still empty the request goes back to the temporary list, but its
            // count has already risen, so each tick without a UUID uses up one of the three tries.
            if (!getEMMAController().getDataController().getUUID().equals("")) {
                // A request queued before the UUID existed gets the current UUID written in,
                // either as a top-level parameter or inside the "json" parameter's object. Both
                // are replaced only when the key is already present.
                if (ecr.getDetails().parameters.containsKey(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID))){
                    ecr.getDetails().parameters.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), getEMMAController().getDataController().getUUID());
                }else if(ecr.getDetails().parameters.containsKey("json")) {
                    String json = ecr.getDetails().parameters.get("json");
                    try {
                        JSONObject object = new JSONObject(json);
                        object.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), getEMMAController().getDataController().getUUID());

                        ecr.getDetails().parameters.put("json", object.toString());
                    } catch (JSONException e) {
                        EMMALog.e(e);
                    }
                }
                // The resend reuses the same details object, so numError, tag and errorType carry
                // over. Retries run at the lowest thread priority, unlike first attempts.
                EMMACustomRequest necr = new EMMACustomRequest(ecr.getDetails(), ecr.getUserInfo(), Process.THREAD_PRIORITY_LOWEST);
                new RequestTask(necr).execute();
            }else {
                addFailRequest(context, ecr);
            }
        }else {
            // Both give-up paths go through sendErrorForWS and its one-hour limit. With a nonzero
            // errorType the report is sent only when EMMAUtils.isOnline returns false, while an
            // errorType of 0 is always passed on.
            if(ecr.getDetails().errorType!=0) {
                EMMALog.d("Request failed with error:" + ecr.getDetails().errorType);
                if (!EMMAUtils.isOnline(context))
                    sendErrorForWS(context, ecr.getDetails().idws, ecr.getDetails().errorType);
            }else{
                EMMALog.d("Request failed with unspecified error");
                sendErrorForWS(context, ecr.getDetails().idws, ecr.getDetails().errorType);
            }
        }
    }

    /**
     * Replays the stored pending requests as new lowest-priority tasks and then empties the
     * in-memory store without writing it to disk. If any exception occurs, the loop stops and the
     * store is not cleared.
     */
    public void repeatPendingRequests(Context context,boolean repeatNow){
        try {
            ArrayList<EMMARequestDetails> erds = getPendingRequests(context).requests();
            for(EMMARequestDetails ecd:erds){
                // Entries younger than 1,800,000,000 ms (about 20.8 days) are replayed, except
                // idws 5 and 9. repeatNow replays everything regardless of age or id. An entry
                // still waiting for a retry is left to restartFailed.
                boolean waiting = false;
                for (EMMACustomRequest ecr : getTemporalFailedRequests())
                    waiting |= ecr.getDetails().tag == ecd.tag;
                // Example: an entry stored 10 days ago is 864,000,000 ms old and is replayed,
                // while one stored 25 days ago is 2,160,000,000 ms old and is skipped unless
                // repeatNow is set.
                if (!waiting && ((((new Date().getTime()) - ecd.timestamp) < 1800000000 && (ecd.idws != Constants.kWebView && ecd.idws != Constants.kTabBarView)) || repeatNow)) {
                    EMMACustomRequest customRequest = new EMMACustomRequest(ecd, null, Process.THREAD_PRIORITY_LOWEST);
                    new RequestTask(customRequest).execute();
                }
            }
            // Skipped entries are discarded along with the replayed ones, because clear removes
            // everything.
            getPendingRequests(context).clear();
        }catch (Exception e){
            EMMALog.d("Error repeating pending requests");
        }
    }

    /**
     * Increments the shared counter and saves it under eMMa_idRequest; loadPendingRequests
     * restores the counter from that key. The returned id becomes the pending-store key and the
     * request's details id.
     */
    private int getNewIdRequest(Context context){
        idRequest++;
        SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("eMMa_idRequest",idRequest);
        editor.apply();
        return idRequest;
    }

    /**
     * Duplicates are detected with contains, which relies on EMMACustomRequest's equals.
     * Error-report calls are ignored here, so a failed report is never retried.
     */
    private synchronized void addFailRequest(Context context,EMMACustomRequest ecr){
        if(ecr.getDetails().idws != Constants.kErrorWebservice) {
            // Only the temporal list is checked for duplicates; a request that restartFailed is
            // retrying from failedRequests goes back into it. The entry goes to the temporal list
            // so restartFailed can iterate failedRequests without a concurrent modification.
            if (!getTemporalFailedRequests().contains(ecr))
                getTemporalFailedRequests().add(ecr);

            // Starts the timer if this is the first queued failure; it does nothing when the timer
            // already exists.
            checkTimerStatus(context);

            EMMALog.d("Request failed added id: " + ecr.getDetails().idws + " with count " + (getFailedRequests().size()) + (getTemporalFailedRequests().size()));
        }
    }

    /**
     * Entry point for every call. The caller's parameters map is modified in place, since the
     * internal id may be added to it. userInfo travels with the request to the side effects run in
     * onRemoteCallComplete. First attempts run at background priority.
     */
    public void callURL(Context context, Map<String, String> parameters, int type, Map<String, Object> userInfo, int idWebservice) {
        int newIdRequest = getNewIdRequest(context);

        // The internal id is added only when loadInternalID reports that one is available.
        if (getEMMAController().getDataController().loadInternalID())
            parameters.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID), String.valueOf(getEMMAController().getDataController().getInternalID()));

        // JSON-response calls are never stored in the pending store, so repeatPendingRequests
        // cannot replay them. Status-response calls are stored and can be replayed.
        if (type != Constants.EMMAJSONResponse ) {
            saveRequestURL(context, parameters, type, newIdRequest, idWebservice);
        }

        EMMACustomRequest request = new EMMACustomRequest(new EMMARequestDetails(parameters, type, idWebservice, newIdRequest), userInfo, Process.THREAD_PRIORITY_BACKGROUND);
        // With no UUID the call is not sent at all. It goes straight to the temporary failed list
        // and waits for the timer to resend it.
        if (!getEMMAController().getDataController().getUUID().equals("")) {
            new RequestTask(request).execute();
        }else {
            addFailRequest(context, request);
        }
    }

    /**
     * Stores a details record stamped with the current time, which repeatPendingRequests uses for
     * its age check, under the request id as a string. An id already present keeps its old entry.
     * The whole store is then rewritten to disk.
     */
    private void saveRequestURL(Context context, Map<String, String> parameters, int type, int idReq, int idWebservice){
        EMMARequestDetails erd = new EMMARequestDetails(parameters, type, idWebservice,idReq);
        erd.timestamp = new Date().getTime();

        if ( !getPendingRequests(context).containsKey(String.valueOf(idReq))) {
            getPendingRequests(context).put(String.valueOf(idReq), erd);
        }

        savePending(context);
    }

    /*
     * Private static variables getters
     */
    private List<EMMACustomRequest> getFailedRequests(){
        // Lazy creation is needed because removePendingRequests sets both lists back to null.
        if (failedRequests==null)
            failedRequests = new ArrayList<>();
        return failedRequests;
    }

    private List<EMMACustomRequest> getTemporalFailedRequests(){
        if (temporalFailedRequests==null)
            temporalFailedRequests = new ArrayList<>();
        return temporalFailedRequests;
    }

    /**
     * Loads the store from disk on first use, and again after removePendingRequests has cleared
     * it.
     */
    public EMMAPendingRequest getPendingRequests(Context context) {
        if (pendingRequests == null)
            pendingRequests = loadPendingRequests(context);

        return pendingRequests;
    }

    /*
     * Private PERSISTENCE methods
     */
    private EMMAPendingRequest loadPendingRequests(Context context) {
        // Reads the store with Java object serialization from the app-private file
        // "pending.plist". Any Throwable, such as a missing, corrupt or incompatible file, deletes
        // the file and starts a fresh store. Deleting goes through removePendingRequests, which
        // also empties both failed lists.
        EMMAPendingRequest pending=null;
        try {
            FileInputStream fis = context.openFileInput("pending.plist");
            ObjectInputStream is = new ObjectInputStream(fis);
            pending = (EMMAPendingRequest) is.readObject();
            is.close();
            fis.close();

            SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
            // The id counter is restored only after a successful read; every failure path resets
            // it to 0.
            idRequest = sp.getInt("eMMa_idRequest",0);

        } catch (Throwable e) {
            removePendingRequests(context);
            idRequest = 0;
            pending = new EMMAPendingRequest();
        }

        // Covers a file that deserializes to null, so the method never returns null.
        if (pending == null) {
            idRequest = 0;
            pending = new EMMAPendingRequest();
        }


        return pending;
    }

    /**
     * Overwrites "pending.plist" with the entire store on every save. Write errors are logged or
     * ignored, which leaves the in-memory store as the only copy.
     */
    protected void savePending(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput("pending.plist", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(getPendingRequests(context));
            os.close();
            fos.close();
        } catch (FileNotFoundException e) {
            EMMALog.e(e);
        } catch (IOException e) {
            EMMALog.e(e);
        }catch (Exception e){

        }
    }

    /**
     * Forgets the in-memory store, the file and both failed lists. The timer is not cancelled
     * here, but the next checkTimerStatus will see zero entries and stop it.
     */
    public void removePendingRequests(Context context) {
        pendingRequests = null;
        context.deleteFile("pending.plist");
        failedRequests = null;
        temporalFailedRequests = null;
    }

    /*
     * Timer methods
     */
    public void initTimer(Context context) {
        // Replaces the timer reference without cancelling any earlier timer; checkTimerStatus
        // calls this only when the field is null. The first run comes after 300,000 ms and later
        // runs follow every kEMMATimerInterval.
        timer = new Timer();
        timer.schedule(new RestartFailedTask(context), 300000, Constants.kEMMATimerInterval); //300s = 5min ; 60s = 1min;//
    }

    /**
     * Keeps the timer running exactly while either failed list has entries. When called from
     * restartFailed on the timer's own thread, java.util.Timer lets cancel end the timer after the
     * current task.
     */
    protected void checkTimerStatus(Context context) {
        int count = getFailedRequests().size() + getTemporalFailedRequests().size();
        if (count == 0 && timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        } else if (count > 0 && timer == null) {
            initTimer(context);
        }
    }

    /**
     * Builds a new map of the parameters common to every call, with keys taken from
     * EMMAKeysController. Values come from the device model, the data controller, the telephony
     * and connectivity services, and the referral receiver.
     */
    public Map<String, Object> getBaseRequestMap() {
        EMMADevice device = getEMMAController().getDevice();

        Map<String, Object> dic = new HashMap<>();

        // UDID
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), device.getUUID());

        // deviceId
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE_ID), device.getDeviceId());

        // device
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE), device.getModel());

        //TIMESTAMP
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMESTAMP), EMMAUtils.getTimeStamp());

        //CostumerID
        String[] emailAndCustomerId = getEMMAController().getDataController().getUserMailAndID();
        // Index 1 of getUserMailAndID is used as the customer id, which is left out while it reads
        // "Undefined".
        if (!emailAndCustomerId[1].equals("Undefined")) {
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), emailAndCustomerId[1]);
        }

        // app_version
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.APP_VERSION), device.getSoftwareInfo().getAppVersion());

        // build
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKBUILD), device.getSoftwareInfo().getSdkBuild());

        // language
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.LANGUAGE), device.getSoftwareInfo().getLanguage());

        // osVersion
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.OS_VERSION), device.getFirmwareInfo().getOsVersion());

        // buildOS
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.OS_BUILD), device.getFirmwareInfo().getOsBuild());

        //carrier
        TelephonyManager telephonyManager = (TelephonyManager) getEMMAController().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = telephonyManager.getNetworkOperatorName();
        dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CARRIER), operatorName);

        //connection
        ConnectivityManager connMgr = (ConnectivityManager) getEMMAController().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A connected Wi-Fi network wins and gives "wifi". Otherwise a connected mobile network
        // gives "3g", and anything else gives "undefined".
        if (wifi != null && wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CONNECTION), "wifi");
        }else{
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null && mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CONNECTION), "3g");
            }else {
                dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CONNECTION), "undefined");
            }
        }

        //referrerId
        String referrerId = EMMAReferralReceiver.getReferrerId(getEMMAController().getApplicationContext());
        // The referrer id, term and content are added only when the id is neither null nor "-1".
        // The term and content are then each skipped if null.
        if (referrerId != null && !referrerId.equals("-1")) {
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.REFERER_ID), referrerId);

            //UTMTERM
            String term = EMMAReferralReceiver.getReferrerTerm(getEMMAController().getApplicationContext());
            String content = EMMAReferralReceiver.getReferrerContent(getEMMAController().getApplicationContext());

            if (term != null)
                dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UTM_TERM), term);

            //UTMCONTENT
            if (content != null)
                dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UTM_CONTENT), content);

        }

        return dic;
    }

    /**
     * Applies the OS_VERSION, APP_VERSION, COUNTRY and CITY rules in that order. A filter that is
     * present sets the result, and an absent filter leaves it unchanged. Once the result is false,
     * every later block is skipped. A null filterInfo returns true. AND, which defaults to true,
     * makes each list an allow list; AND false turns it into an exclusion list.
     */
    public boolean checkFilterInfo(JSONObject filterInfo) {
        boolean isPromoToBeShown = true;
        if (filterInfo != null) {
            boolean andFilter = filterInfo.optBoolean("AND", true);

            if (isPromoToBeShown) {
                JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
                if (osVersions != null) {
                    isPromoToBeShown = false;
                    // The device is matched against entries such as "Android 29", built from
                    // SDK_INT; comparison is exact string equality.
                    String firmware = String.valueOf(Build.VERSION.SDK_INT);
                    firmware = (firmware == null) ? "Android undefined" : "Android " + firmware;
                    for (int i = 0; i < osVersions.length() && !isPromoToBeShown; i++) {
                        if (osVersions.optString(i).equals(firmware))
                            isPromoToBeShown = true;
                    }
                    // The result is (andFilter == match). Example: on SDK 30 with ["Android 30"],
                    // AND true keeps the promo, while AND false hides it.
                    if ((andFilter && !isPromoToBeShown) || (!andFilter && isPromoToBeShown))
                        isPromoToBeShown = false;
                    else
                        isPromoToBeShown = true;
                }
            }

            if (isPromoToBeShown) {
                JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                if (appVersions != null) {
                    isPromoToBeShown = false;
                    String appVersion = "Undefined";
                    try {
                        // Uses the installed versionName. If the lookup throws, the value stays
                        // "Undefined" and matches only an "Undefined" entry.
                        appVersion = getEMMAController().getApplicationContext().getPackageManager().getPackageInfo(getEMMAController().getApplicationContext().getApplicationContext().getPackageName(), 0).versionName;
                    } catch (Exception e) {
                    }
                    for (int i = 0; i < appVersions.length() && !isPromoToBeShown; i++) {
                        if (appVersions.optString(i).equals(appVersion))
                            isPromoToBeShown = true;
                    }
                    if ((andFilter && !isPromoToBeShown) || (!andFilter && isPromoToBeShown))
                        isPromoToBeShown = false;
                    else
                        isPromoToBeShown = true;
                }
            }

            if (isPromoToBeShown) {
                JSONObject countryObject = filterInfo.optJSONObject("COUNTRY");
                if (countryObject != null) {
                    // A missing NAME becomes "", and a null device or location counts as no match.
                    String countryName = countryObject.optString("NAME");
                    isPromoToBeShown = false;
                    if (getEMMAController().getDevice() != null && getEMMAController().getDevice().getLocationInfo() != null && countryName.equals(getEMMAController().getDevice().getLocationInfo().getCountry()))
                        isPromoToBeShown = true;
                    if ((andFilter && !isPromoToBeShown) || (!andFilter && isPromoToBeShown))
                        isPromoToBeShown = false;
                    else
                        isPromoToBeShown = true;
                }
            }

            if (isPromoToBeShown) {
                JSONObject cityObject = filterInfo.optJSONObject("CITY");
                if (cityObject != null) {
                    // Matched the same way as COUNTRY: a missing NAME becomes "", and a null
                    // device or location counts as no match.
                    String cityName = cityObject.optString("NAME");
                    isPromoToBeShown = false;
                    if (getEMMAController().getDevice() != null && getEMMAController().getDevice().getLocationInfo() != null && cityName.equals(getEMMAController().getDevice().getLocationInfo().getCity()))
                        isPromoToBeShown = true;
                    if ((andFilter && !isPromoToBeShown) || (!andFilter && isPromoToBeShown))
                        isPromoToBeShown = false;
                    else
                        isPromoToBeShown = true;
                }
            }
        }
        return isPromoToBeShown;
    }

    /*
     * Private REMOTE CALL methods
     */
    private class RequestTask extends AsyncTask<Void, Void, String> {

        private EMMACustomRequest customRequest;
        /**
         * Fixed endpoint that replaces the configured base URL for error-report calls; any
         * "operation" value is still appended to it.
         */
        private final String keMMaWebservicesErrorURL = "https://api.analytics.example/errors/ErrorsWS.php";

        RequestTask(EMMACustomRequest customRequest) {
            this.customRequest = customRequest;
        }

        @Override
        protected String doInBackground(Void... data) {
            // Applies the request's priority to the AsyncTask worker thread: background for first
            // attempts and lowest for retries.
            Process.setThreadPriority(customRequest.getPriorityThread());
            String url = getEMMAController().getConfiguration().getUrlBase();
            if (customRequest.getDetails().idws == Constants.kErrorWebservice)
                url = keMMaWebservicesErrorURL;

            OkHttpClient httpclient = new OkHttpClient();
            // The "operation" parameter becomes the URL path suffix. It is left out of the form
            // body (see the check below), and so are null values.
            if (customRequest.getDetails().parameters.containsKey("operation")) {
                url += customRequest.getDetails().parameters.get("operation");
            }

            FormBody.Builder formBuilder = new FormBody.Builder();
            // Builds a log line listing every parameter name and value, including the operation.
            String paramsString = "APICall: "+ customRequest.getDetails().parameters.get("operation") +" - ";
            try {
                for (Map.Entry<String, String> entry : customRequest.getDetails().parameters.entrySet())
                {
                    paramsString+=entry.getKey()+": "+entry.getValue()+"; ";
                    try {
                        if(!(entry.getKey().equals("operation") || entry.getValue() == null))
                            formBuilder.add(entry.getKey(), entry.getValue());
                    }catch (Exception e){
                        EMMALog.d("Error sending parameter:"+entry.getKey()+" value:"+entry.getValue()+" to method "+ customRequest.getDetails().parameters.get("operation"));
                    }
                }
            }catch (Exception e){
                EMMALog.d("Error preparing parametres to call method: "+ customRequest.getDetails().parameters.get("operation"));
            }

            EMMALog.d(paramsString);

            // Every failure is turned into a string starting with "TIME_OUT" plus a suffix naming
            // the exception, and onPostExecute checks only that prefix. The subclasses of
            // IOException have to be caught before IOException itself.
            String res;
            try {
                RequestBody formBody = formBuilder.build();
                Request request = new Request.Builder().url(url).post(formBody).build();
                Response response = httpclient.newCall(request).execute();
                // The HTTP status code is not checked, so any body that comes back, even from an
                // error status, is handed on as a response.
                res = response.body().string();
            }catch (UnknownHostException e) {
                res = "TIME_OUT UHE";
                EMMALog.d("UnknownHostException "+e.getMessage());
            } catch(SocketTimeoutException e) {
                res = "TIME_OUT STE";
                EMMALog.d("SocketTimeoutException "+e.getMessage());
            } catch(SocketException e) {
                res = "TIME_OUT SE";
                EMMALog.d("SocketException "+e.getMessage());
            } catch (IOException e) {
                res = "TIME_OUT IOE";
                EMMALog.d("IOException "+e.getMessage());
            } catch (Exception e) {
                res = "TIME_OUT EX";
                EMMALog.e(e.getMessage());
            }
            return res;
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread; the body is stored on the details object so
            // onRemoteCallComplete can parse it.
            customRequest.getDetails().response = response;

            if (response.startsWith("TIME_OUT")) {
                onRemoteCallFailed(customRequest);
            } else {
                onRemoteCallComplete(getEMMAController().getApplicationContext(), customRequest);
            }
        }
    }

    /**
     * Parses the body according to the request's responseType, decides through needToRepeat
     * whether the call must be retried, and then either queues it again or finishes it. A JSON
     * call is retried when its body is unparseable or has an "error_eMMa" key, and otherwise when
     * treatDataResponse returns false.
     */
    private void onRemoteCallComplete(Context context, EMMACustomRequest ecr) {
        boolean emmaDisabled = false;

        switch (ecr.getDetails().responseType) {
            case Constants.EMMAJSONResponse: {
                EMMALog.d("JSON response:" + ecr.getDetails().response + " forID:" + ecr.getDetails().idws);
                boolean error = false;
                JSONObject json = null;
                try {
                    json = new JSONObject(ecr.getDetails().response);
                } catch (JSONException e) {
                    // For a new-user or update-user call whose body is the literal "666", the SDK
                    // is disabled, the call is not retried, and the pending-store removal and side
                    // effects below are skipped.
                    if ((ecr.getDetails().idws == Constants.kNewUser || ecr.getDetails().idws == Constants.kUpdateUser) &&
                            "666".equals(ecr.getDetails().response)) {
                        getEMMAController().disableEMMA();
                        emmaDisabled = true;
                        ecr.getDetails().needToRepeat = false;
                    } else {
                        error = true;
                    }
                }
                if (error || json == null || json.has("error_eMMa")) {
                    error = true;
                }
                if (!error) {
                    try {
                        // If the handler throws JSONException, needToRepeat keeps the value it
                        // already had and errorType is left unchanged.
                        if (treatDataResponse(context, json, ecr.getDetails().idws, ecr.getUserInfo())) {
                            ecr.getDetails().needToRepeat = false;
                        } else {
                            ecr.getDetails().needToRepeat = true;
                        }
                    } catch (JSONException e) {
                        EMMALog.e(e);
                    }
                } else {
                    if (!emmaDisabled) {
                        ecr.getDetails().needToRepeat = true;
                        ecr.getDetails().errorType = Constants.EMMAErrorJSONInvalid;
                    }
                }
            }
                break;

            case Constants.EMMAStatusResponse: {
            /*
             * I'm afraid of decoding responses like "200" intead of "200\n"
             * For this reason I'm forcing trim on it
             */
                EMMALog.d("Status response:" + ecr.getDetails().response + " forID:" + ecr.getDetails().idws);
                ecr.getDetails().response = ecr.getDetails().response.trim();
                int value=0;
                try {
                    // An unparseable body leaves value 0, which isErrorStatus treats as failure.
                    value = Integer.parseInt(ecr.getDetails().response);
                }catch (Exception e){
                    EMMALog.d("value error " + ecr.getDetails().response);
                }
                // Example: "200" ends the call, "500" is retried with errorType 500, and an empty
                // or non-numeric body is retried with errorType 0.
                if (isErrorStatus(value)) {
                    // A failed coupon redeem or cancel is reported to the coupons controller as
                    // unsuccessful and is never retried.
                    switch (ecr.getDetails().idws) {
                        case Constants.kRedeemCoupon:
                            getEMMAController().getCouponsController().treatRedeemResponse(false);
                            ecr.getDetails().needToRepeat = false;
                            break;
                        case Constants.kCancelCoupon:
                            getEMMAController().getCouponsController().treatCouponCancel(false);
                            ecr.getDetails().needToRepeat = false;
                            break;
                        default:
                            ecr.getDetails().needToRepeat = true;
                            ecr.getDetails().errorType = value;
                            break;
                    }
                } else {
                    // Any non-failure status ends the request. 299 for idws 6 and 209 for idws 13
                    // get extra handling first; a coupon redeem (18) or cancel (20) reports success.
                    if (ecr.getDetails().idws == Constants.kAddPurchase && value == 299) {
                        EMMALog.d("WARNING: Currency Code not accepted. The Order has been tracked with EUR currency code instead.");
                    }else if(ecr.getDetails().idws == Constants.kDeleteToken && value == 209){
                        getEMMAController().getDataController().clearRegistrationId();
                    }else if(ecr.getDetails().idws == Constants.kRedeemCoupon){
                        getEMMAController().getCouponsController().treatRedeemResponse(true);
                    }else if(ecr.getDetails().idws == Constants.kCancelCoupon){
                        getEMMAController().getCouponsController().treatCouponCancel(true);
                    }
                    ecr.getDetails().needToRepeat = false;
                    // This break leaves the outer switch as well, just as the break after the
                    // block does.
                    break;
                }
            }
                break;
        }

        // On the retry path the pending-store entry stays, so a later repeatPendingRequests can
        // still replay the call.
        if (ecr.getDetails().needToRepeat) {
            addFailRequest(getEMMAController().getApplicationContext(), ecr);
            EMMALog.d("Request finished with ID:" + ecr.getDetails().idws + " and FAIL flag");

        } else {
            if (!emmaDisabled) {
                // Uses the same monitor as restartFailed and addFailRequest while the store is
                // edited and written to disk.
                synchronized (this) {
                    try{
                        // Removes the store entry keyed by the details tag as a string; any
                        // failure here is only logged.
                        getPendingRequests(getEMMAController().getApplicationContext()).removeKey(String.valueOf(ecr.getDetails().tag));
                        savePending(context);
                    }catch (Exception e){
                        EMMALog.e("Invalid pending request");
                    }
                }

                // These side effects run only on success and depend on which keys the caller put
                // in userInfo.
                setSessionStartedIfNecessary(context, ecr.getUserInfo());
                setUserAndMailIfNecessary(context, ecr.getUserInfo());
                setTokenRegisteredIfNecessary(context, ecr.getUserInfo());
                EMMALog.d("Request finished with ID:" + ecr.getDetails().idws);
            }
        }
    }

    /**
     * A "newUser" key marks the session as started in preferences.
     */
    private void setSessionStartedIfNecessary(Context context, Map<String, Object> userInfo) {
        if (userInfo != null) {
            if (userInfo.containsKey("newUser")) {
                SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("eMMa_Already_Started", true);
                editor.apply();
            }
        }
    }

    /**
     * Acts on a "login" or "register" key. When both mail and userId are non-null, they are saved
     * to preferences, and any "extras" map is then passed to the user controller.
     */
    private void setUserAndMailIfNecessary(Context context, Map<String, Object> userInfo) {
        if (userInfo != null) {
            if (userInfo.containsKey("login") || userInfo.containsKey("register")) {
                String mail = (String) userInfo.get("mail");
                String userId = (String) userInfo.get("userId");
                if (mail != null && userId != null) {
                    SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("eMMa_User_Mail", mail);
                    editor.putString("eMMa_UserID", userId);
                    editor.apply();

                    if (userInfo.containsKey("extras")) {
                        getEMMAController().getUserController().updateUserWithExtras((Map) userInfo.get("extras"), false);
                    }
                }
            }
        }
    }

    /**
     * A "token" key sets the registered flag. After that, for any non-null userInfo, even one
     * without a token, the push controller is asked whether the token is registered, and
     * registerGCM is called if it is not.
     */
    private void setTokenRegisteredIfNecessary(Context context, Map<String, Object> userInfo) {
        if (userInfo != null) {
            if (userInfo.containsKey("token")) {
                SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("eMMa_Push_Token_Registered", true);
                editor.apply();
            }
        }

        if(userInfo != null){
            String token = (String)userInfo.get("token");
            if(!getEMMAController().getPushController().isDeviceRegisteredForPush(token)){
                getEMMAController().getPushController().registerGCM();
            }
        }
    }

    /**
     * Handles transport failures: the call is always marked with EMMAErrorHTTP and sent to
     * addFailRequest, which drops error-report calls. The pending-store entry is kept.
     */
    private void onRemoteCallFailed(EMMACustomRequest ecr) {
        ecr.getDetails().needToRepeat = true;
        ecr.getDetails().errorType = Constants.EMMAErrorHTTP;
        if (ecr.getDetails().needToRepeat) {
            addFailRequest(getEMMAController().getApplicationContext(), ecr);
        }
        EMMALog.d("Request failed with ID:" + ecr.getDetails().idws);

        if (ecr.getDetails().idws == Constants.kNewUser || ecr.getDetails().idws == Constants.kUpdateUser) {
            if (pendingUserInfo || pendingUserID) {
                EMMALog.d("No data was available for this user. Next Start Session will retry to get it");
            }
        }
    }

    /**
     * Sends a parsed JSON body to the handler for its idws. The listed parsers return their own
     * result, while the coupon, strip and unknown cases end in true. A JSONException, for example
     * from getInt on a missing "status", propagates to onRemoteCallComplete.
     */
    private boolean treatDataResponse(Context context, JSONObject response, int idws, Map<String, Object> userInfo) throws JSONException {
        switch (idws) {
            case Constants.kUpdateUser://UserInfo
                return getEMMAController().getUserController().parseUpdateUserResponse(response);
            case Constants.kWebView://WV
                return getEMMAController().getCampaignController().getWebViewController().parseLegacyWebviewResponse(response,userInfo);
            case Constants.kTabBarView://PromoTab
                return getEMMAController().getCampaignController().getPromoTabController().parsePromoTabResponse(response,userInfo);
            case Constants.kGetLastPush://getLastPushId
                return getEMMAController().getPushController().parseLastPushResponse(response,userInfo);
            case Constants.kGetGCMProjectID:
                return getEMMAController().getPushController().parseGCMProjectIDResponse(response,userInfo);
            case Constants.kAdBall:
                return getEMMAController().getCampaignController().getAdBallController().parseLegacyAdballResponse(response,userInfo);
            case Constants.kBanner:
                return getEMMAController().getCampaignController().getBannerController().parseLegacyBannerResponse(response,userInfo);
            case Constants.kGetCoupons:
                if(response!=null) {
                    getEMMAController().getCouponsController().treatGetCoupons(response);
                }else{
                    getEMMAController().getCouponsController().treatGetCouponsFailed();
                    return false;
                }
                break;
            case Constants.kCheckForStrip:
                EMMAStripCampaign strip = getEMMAController().getCampaignController().getStripController().parseStripResponse(response);
                getEMMAController().showCampaign(strip);
                break;
            case Constants.kGetCoupon:
                // Only a status of 214 passes the nested "response" object on; any other status
                // passes null.
                if(response!=null && response.getInt("status")== 214) {
                    getEMMAController().getCouponsController().treatGetCouponResponse(response.getJSONObject("response"));
                }else{
                    getEMMAController().getCouponsController().treatGetCouponResponse(null);
                }
                break;
            case Constants.kGetCouponValidRedeem:
                // Only a status of 213 passes the "response" count on, defaulting to -1 if it is
                // absent; any other status passes -1.
                if(response!=null && response.getInt("status")== 213) {
                    getEMMAController().getCouponsController().treatValidRedeemsResponse(response.optInt("response", -1));
                }else{
                    getEMMAController().getCouponsController().treatValidRedeemsResponse(-1);
                }
                break;
        }
        return true;
    }

    // true means the status signals a failure: 0 or anything outside 2xx
    private static boolean isErrorStatus(int value) {
        if (value == 0)
            return true;
        // Example: 200 and 299 pass, while 199 and 300 count as failures.
        if (value < 200 || value >= 300)
            return true;
        return false;
    }

    /**
     * Runs on the Timer's background thread rather than the main thread; a null context makes each
     * run do nothing.
     */
    private class RestartFailedTask extends TimerTask {
        private Context context;

        RestartFailedTask(Context context) {
            super();
            this.context = context;
        }

        public void run() {
            if (context != null) {
                restartFailed(context);
            }
        }
    }
}
