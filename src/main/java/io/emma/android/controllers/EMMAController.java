/*
 * Creates and wires every feature controller of the SDK around one shared application context and
 * configuration, and acts as the hub through which those controllers reach each other via its
 * getters. startSession drives start-up in order: it derives API credentials from the session key,
 * loads stored pending requests, then makes sure a device id is stored. When an id is already
 * stored, init runs at once on the calling thread. Otherwise a background thread reads the
 * advertising id, or generates a random UUID, before calling init. Activity lifecycle callbacks
 * are registered last, and the current activity is held here for other controllers to read.
 */
package io.emma.android.controllers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvalio.android.eMMaWebViewInterface;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.emma.android.EMMA;
import io.emma.android.activities.EMMADeepLinkActivity;
import io.emma.android.activities.EMMAInternalPushActivity;
import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.appbehavior.EMMAActivityLifecycleCallbacks;
import io.emma.android.interfaces.EMMADeviceInfoUpdated;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMADevice;
import io.emma.android.net.EMMAOperationQueue;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * As the EMMADeviceInfoUpdated listener, it refreshes the device data first and only then flushes
 * the operation queue's cache, so flushed operations see the updated device.
 */
public class EMMAController implements EMMADeviceInfoUpdated {
    private Context applicationContext;
    private EMMA.Configuration configuration;
    private EMMADataController dataController;
    private EMMAAppController appController;
    private EMMASessionController sessionController;
    private EMMADeviceController deviceController;
    private EMMACampaignController campaignController;
    private EMMAPermissionsController permissionsController;
    private EMMAOrderController orderController;
    private EMMAUserController userController;
    private EMMAWebServiceController webServiceController;
    private EMMAPushController pushController;
    private EMMAEventController eventController;
    private EMMASchemesController schemesController;
    private EMMAAttributionController attributionController;
    private EMMAOperationQueue emmaOperationQueue;
    /**
     * Null until setCurrentActivity is called; the coupons controller reads it to find a legacy
     * callback.
     */
    private Activity currentActivity;
    /**
     * The getter returns this same list instance, so a caller that modifies it changes what every
     * later caller sees.
     */
    private final List<Class> systemActivities = new ArrayList<Class>(){{
        add(EMMAWebViewActivity.class);
        add(EMMAInternalPushActivity.class);
        add(EMMADeepLinkActivity.class);
    }};

    /**
     * Sets only the context: configuration and every controller stay null, so their getters return
     * null on such an instance.
     */
    EMMAController(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Each controller gets this instance while the constructor is still running, and the operation
     * queue uses the campaign controller as its rule handler. parseConfiguration must come last
     * because it writes into the attribution and schemes controllers created above.
     */
    public EMMAController(EMMA.Configuration configuration) {
        this.configuration = configuration;
        this.applicationContext = configuration.getContext();

        this.dataController =  new EMMADataController(this);
        this.appController = new EMMAAppController(this);
        this.sessionController = new EMMASessionController(this);
        this.deviceController = new EMMADeviceController(this);
        this.campaignController = new EMMACampaignController(this);
        this.permissionsController = new EMMAPermissionsController(this);
        this.orderController = new EMMAOrderController(this);
        this.userController = new EMMAUserController(this);
        this.webServiceController = new EMMAWebServiceController(this);
        this.pushController = new EMMAPushController(this);
        this.eventController = new EMMAEventController(this);
        this.schemesController = new EMMASchemesController();
        this.attributionController =new EMMAAttributionController(this);
        this.emmaOperationQueue = new EMMAOperationQueue(this);
        this.emmaOperationQueue.setRuleHandler(this.campaignController);

        parseConfiguration();
    }

    public EMMAAppController getAppController() {
        return appController;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    @Override
    public void onDeviceInfoUpdated() {
        deviceController.onDeviceInfoUpdated();
        emmaOperationQueue.flushOperationsCache();
    }

    /**
     * A null campaign is ignored and nothing is shown.
     */
    public void showCampaign(EMMACampaign campaign) {
        if (campaign != null) {
            campaignController.show(campaign);
        }
    }

    public void addAdBallWebviewListener(eMMaWebViewInterface adballListener) {
        campaignController.addAdBallWebViewListener(adballListener);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * A non-empty stored id means init runs synchronously on the caller's thread. A null or empty
     * one starts a new thread, so init then runs later on that thread.
     */
    private void obtainEMMADeviceId() {
        String uuid = dataController.getStringValueFromKey("eMMa_GoogleAID");
        if (uuid == null || uuid.isEmpty()) {
            new Thread(new ObtainDeviceId()).start();
        } else {
            init();
        }
    }

    // Falls back to a random UUID when the advertising id cannot be read
    private class ObtainDeviceId implements Runnable {
        @Override
        public void run() {
            // With a null context nothing is stored and init never runs for this session.
            Context applicationContext = getApplicationContext();
            if (applicationContext != null) {
                String uuid = null;
                try {
                    // The advertising id lookup blocks, and the Play services client refuses to
                    // run it on the main thread, which is why this runs in its own thread.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    uuid = adInfo.getId();
                } catch (Exception ex) {
                    EMMALog.d("Error recovering GoogleAID:" + ex.getLocalizedMessage());
                }
                // Reached both when the lookup threw and when it returned a null id.
                if (uuid == null) {
                    uuid = deviceController.generateRandomUUID(getApplicationContext());
                }
                // Stored before init, so the next startSession finds the id and takes the
                // synchronous path.
                dataController.commitValueToKey("eMMa_GoogleAID", uuid);
                EMMALog.d("Obtained new uuid: " + uuid);
                init();
            }
        }
    }

    /**
     * The device refresh, user update and restart of failed requests happen whether or not the SDK
     * is enabled. Only location tracking, replaying pending requests and the timer depend on the
     * enabled check. Failed requests restart after the replay, which skips those waiting to restart.
     */
    private void init() {
        onDeviceInfoUpdated();
        userController.updateUser(true);

        if (EMMAUtils.isEnabledeMMa(getApplicationContext(), true)) {
            getDeviceController().startTrackingLocation();
            webServiceController.repeatPendingRequests(getApplicationContext(), false);
            webServiceController.initTimer(getApplicationContext());

        } else {
            // Marks the SDK inactive in preferences and drops the pending requests, so nothing
            // queued is replayed.
            disableEMMA();
        }
        webServiceController.restartFailed(getApplicationContext());
    }

    @Deprecated
    public void disableEMMA() {
        // Writes the inactive flag together with the concatenated API user and key. apply commits
        // the change asynchronously, so the file on disk may lag briefly behind.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("eMMa_Is_Active", false);
        ed.putString("eMMa_Last_Disabled_API", dataController.getApiUser() + dataController.getApiKey());
        ed.apply();

        getWebServiceController().removePendingRequests(getApplicationContext());
    }

    public void startSession() {
        // Requires the configuration from the public constructor; with the context-only
        // constructor this dereferences null.
        EMMALog.d("Starting EMMA session:"+configuration.getSessionKey());

        // Runs before obtainEMMADeviceId, which may call init synchronously and start requests at
        // once.
        EMMAUtils.generateApiKeyAndApiUserFrom(getApplicationContext(), configuration.getSessionKey());
        // Loaded before a request can wait for the device id: loading a missing store drops the retry lists.
        webServiceController.getPendingRequests(getApplicationContext());

        obtainEMMADeviceId();
        // Each call registers a fresh callbacks object, so calling startSession twice registers
        // two of them.
        registerActivityLifecycleCallbacks();
    }

    private void registerActivityLifecycleCallbacks(){
        // Only an Application context can register lifecycle callbacks; any other context is just
        // logged.
        if (getApplicationContext() instanceof Application) {
            Application app = (Application) getApplicationContext();
            EMMAActivityLifecycleCallbacks lifecycleCallbacks = new EMMAActivityLifecycleCallbacks(this);
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } else {
            EMMALog.i("Context is not an Application");
        }
    }

    /**
     * The return values are discarded; the calls matter only for what they do inside those
     * controllers.
     */
    public void checkDelegateMethods() {
        getDeviceController().getUserInfo();
        getDataController().getUserID();
        getPushController().getNotificationInfo();
        getPushController().getGcmInfo();
    }

    /**
     * A null option is skipped, so that controller keeps whatever it had before.
     */
    private void parseConfiguration() {
        setDebug(configuration.isDebugActive());

        if (configuration.getPowlinkDomains() != null) {
            attributionController.setPowlinkDomains(configuration.getPowlinkDomains());
        }

        if (configuration.getDeepLinkSchemes() != null) {
            // Arrays.asList hands over a fixed-size list backed by the configuration's array.
            schemesController.setSchemesUrl(Arrays.asList(configuration.getDeepLinkSchemes()));
        }
    }

    public void setDebug(boolean activate) {
        // A static flag, so it affects logging everywhere in the process, not just this instance.
        EMMALog.debugMode = activate;
    }

    public EMMA.Configuration getConfiguration() {
        return configuration;
    }

    public EMMADeviceController getDeviceController() {
        return deviceController;
    }

    public EMMAPermissionsController getPermissionsController() {
        return permissionsController;
    }

    public EMMADevice getDevice() {
        return getDeviceController().getCurrentDevice();
    }

    public EMMACampaignController getCampaignController() {
        return campaignController;
    }

    public EMMAOrderController getOrderController() {
        return orderController;
    }

    public EMMAUserController getUserController() {
        return userController;
    }

    public EMMASessionController getSessionController() {
        return sessionController;
    }

    public EMMAPushController getPushController() {
        return pushController;
    }

    public EMMAWebServiceController getWebServiceController() {
        return webServiceController;
    }

    public EMMAEventController getEventController() {
        return eventController;
    }

    public EMMASchemesController getSchemesController() {
        return schemesController;
    }

    public EMMAAttributionController getAttributionController() {
        return attributionController;
    }

    /**
     * The coupons controller is owned by the campaign controller; this only forwards to it.
     */
    public EMMACouponsController getCouponsController() {
        return campaignController.getCouponsController();
    }

    public EMMAOperationQueue getOperationQueue() {
        return emmaOperationQueue;
    }

    public EMMADataController getDataController() {
        return dataController;
    }

    public int getSDKBuild(){
        return configuration.getBuild();
    }

    public String getSDKVersion(){
        return configuration.getVersion();
    }

    public List<Class> getSystemActivities() {
        return systemActivities;
    }
}
