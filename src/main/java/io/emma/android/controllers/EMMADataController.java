package io.emma.android.controllers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.IdRes;

import com.solvalio.android.eMMaUserInfoInterface;

import io.emma.android.data.EMMADataStoreController;
import io.emma.android.interfaces.EMMAUserInfoInterface;
import io.emma.android.model.AttributionCampaign;
import io.emma.android.model.EMMANotification;
import io.emma.android.model.EMMASoftwareInfo;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Class that controls the management of available data
 * Before change any object check if doesn't cause crashes in other versions of the sdk
 */
public class EMMADataController extends EMMABaseController {

    /**
     * Shared key for save, load and remove of the attribution campaign; all three must use the
     * same name or a saved campaign can no longer be found or removed.
     */
    private String ATTRIBUTION_FILE = "attributionCampaign";
    private EMMADataStoreController dataStoreController;

    /**
     * No controller is passed to the base here, so only the methods that go straight to the data
     * store avoid getEMMAController.
     */
    public EMMADataController(Context context) {
        dataStoreController = new EMMADataStoreController( context );
    }

    public EMMADataController(EMMAController emmaController) {
        super(emmaController);
        dataStoreController = new EMMADataStoreController( emmaController.getApplicationContext() );
    }

    /**
     * Method to save the data used by eMMa internal
     *
     * @param userData: data to be saved
     */
    public void saveInternalData(JSONObject userData) {
        dataStoreController.saveInternalData( userData );
    }

    /**
     * Method to retrieve the user data information
     *
     * @return boolean: if it was successful loaded or not
     */
    public boolean loadInternalUserInfo() {
        return dataStoreController.loadInternalUserInfo();
    }

    /**
     * Method to save the internalId
     *
     * @param internalID: data to be saved
     */
    public void saveInternalID(int internalID) {
        dataStoreController.saveInternalID( internalID );
    }

    /**
     * Method to get the internalId.
     *
     * @return int: value of internalID
     */
    public int getInternalID() {
        return dataStoreController.getInternalID();
    }

    /**
     * Check if the internal identification is already defined.
     *
     * @return boolean: if internal identification is defined
     */
    public boolean loadInternalID() {
        return dataStoreController.loadInternalID();
    }

    /**
     * Method to return eMMa Api User
     *
     * @return String: stored api user
     */
    public String getApiUser() {
        return dataStoreController.getStringValueFromKey( "eMMa_Api_User" );
    }

    /**
     * Method to return eMMa Api Key
     *
     * @return String: stored api key
     */
    public String getApiKey() {
        return dataStoreController.getStringValueFromKey( "eMMa_Api_Key" );
    }

    /**
     * Method to save the last pushId received by application
     *
     * @param pushId: pushId received by the last notification
     */
    public void saveLastPushId(String pushId) {
        dataStoreController.applyStringValueToKey( "kEMMALastPushId", pushId );
    }

    /**
     * Method to get the last pushId received by the application
     *
     * @return String: pushId  received by the last notification
     */
    public String getLastPushId() {
        return dataStoreController.getStringValueFromKey( "kEMMALastPushId" );
    }

    /**
     * Method to get UUID of the SDK, it's the identifier of the device
     *
     * @return String: the deviceId
     */
    public String getUUID() {
        // Returns an empty string, not null, when no UUID has been stored yet.
        return dataStoreController.getStringValueFromKey( "eMMa_GoogleAID", "" );
    }

    /**
     * Method to pass the internal user ID to the current activity, if it implements a user info interface
     */
    public void getUserID() {
        // Nothing is delivered while the SDK is disabled. The older eMMaUserInfoInterface is
        // checked first, so an activity that implements both interfaces gets the callback only
        // once, through the older one.
        if (EMMAUtils.isEnabledeMMa( getEMMAController().getApplicationContext(), false )) {
            if (getEMMAController().getCurrentActivity() instanceof eMMaUserInfoInterface) {
                eMMaUserInfoInterface activity = (eMMaUserInfoInterface) getEMMAController().getCurrentActivity();
                activity.OnGetUserID( dataStoreController.getInternalID() );
            } else if (getEMMAController().getCurrentActivity() instanceof EMMAUserInfoInterface) {
                EMMAUserInfoInterface activity = (EMMAUserInfoInterface) getEMMAController().getCurrentActivity();
                activity.OnGetUserID( dataStoreController.getInternalID() );
            } else {
                EMMALog.d( "getUserId: Activity doesn't type EMMAUserInfoInterface" );
            }
        }
    }

    /**
     * Method to get the mail and the customerID of the user, if this information is already defined
     * in the local application
     *
     * @return String: with userMail and userID
     */
    public String[] getUserMailAndID() {
        // Either slot holds the text "Undefined" when its key has never been stored; callers
        // compare against that text.
        return new String[]{dataStoreController.getStringValueFromKey( "eMMa_User_Mail", "Undefined" ),
                dataStoreController.getStringValueFromKey( "eMMa_UserID", "Undefined" )};
    }

    /**
     * Method to get the last moment when the last error was logged in the system.
     *
     * @return long: moment when the last error was logged
     */
    public Long getLastTimeError() {
        // 0 means no error time has been stored yet.
        return dataStoreController.getLongValueFromKey( "eMMa_LastTime_Key", 0L );
    }

    /**
     * Method to get the stored push ids of the user.
     *
     * @return ArrayList<String>: array of push ids
     */
    public ArrayList<String> getUserPushId() {
        return dataStoreController.getUserPushId();
    }

    /**
     * Method to return to the user a specific value stored, if exists.
     *
     * @return String: string with the value
     */
    public String getStringValueFromKey(String key) {
        // Defaults to null, unlike the typed getters below, which take an explicit default.
        return getStringValueFromKey( key,null );
    }

    /**
     * Method to return to the user a specific value stored, if exists.
     *
     * @return String: string with the value
     */
    public String getStringValueFromKey(String key, String defValue) {
        return dataStoreController.getStringValueFromKey( key, defValue );
    }

    /**
     * Method to return to the user a specific value stored, if exists.
     *
     * @return int: value asociated to the selected key
     */
    public int getIntValueFromKey(String key, Integer defValue) {
        return dataStoreController.getIntValueFromKey( key, defValue );
    }

    /**
     * Method to return to the user a specific value stored, if exists.
     *
     * @return Long: value asociated to the selected key
     */
    public Long getLongValueFromKey(String key, Long defValue) {
        return dataStoreController.getLongValueFromKey( key, defValue );
    }

    /**
     * Method that store a specific value indicated by the key.
     *
     * @param key:   key identifier of the object
     * @param value: value to store
     */
    public void commitValueToKey(String key, String value) {
        dataStoreController.commitValueToKey( key, value );
    }

    /**
     * Method that store a specific value indicated by the key.
     *
     * @param key:   key identifier of the object
     * @param value: value to store
     */
    public void applyStringValueToKey(String key, String value) {
        dataStoreController.applyStringValueToKey( key, value );
    }

    /**
     * Method that store a specific value indicated by the key.
     *
     * @param key:   key identifier of the object
     * @param value: value to store
     */
    public void applyIntValueToKey(String key, int value) {
        dataStoreController.applyIntValueToKey( key, value );
    }

    /**
     * Method that store a specific value indicated by the key.
     *
     * @param key:   key identifier of the object
     * @param value: value to store
     */
    public void applyLongValueToKey(String key, Long value) {
        dataStoreController.applyLongValueToKey( key, value );
    }

    /**
     * Method to return to the user a specific object store previously, if exists.
     *
     * @return Object: object asociated to the selected key
     */
    public Object loadObject(String key) {
        return dataStoreController.loadObject( key );
    }

    /**
     * Method to store one object
     *
     * @param key:    key to identifier the object
     * @param object: object to store
     */
    public void saveObject(String key, Object object) {
        dataStoreController.saveObject( key, object );
    }

    /**
     * Method to store the notification
     *
     * @param pushData: object with the push data information
     */
    public void saveNotification(EMMANotification pushData) {
        dataStoreController.saveNotificationData( pushData );
    }

    /**
     * Method to genereate object with information about software status of the
     * device
     *
     * @return EMMASoftwareInfo: object with the information
     */
    public EMMASoftwareInfo getSoftwareInfo() {
        // Fields that cannot be read fall back to values instead of failing. A missing package
        // leaves the app version as "Undefined". The language is the default locale's toString
        // form, such as "en_US".
        EMMASoftwareInfo softwareInfo = new EMMASoftwareInfo();
        String versionName = "Undefined";
        try {
            PackageInfo packageInfo = getEMMAController().getApplicationContext().getPackageManager().getPackageInfo( getEMMAController().getApplicationContext().getPackageName(), 0 );
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            EMMALog.e( e );
        }

        softwareInfo.setAppVersion( versionName );
        softwareInfo.setSdkBuild( String.valueOf( getEMMAController().getSDKBuild() ) );
        softwareInfo.setLanguage( Locale.getDefault().toString() );

        return softwareInfo;
    }

    /**
     * Method to save Google Cloud Messaging registration ID
     *
     * @param registrationId -> id for registration
     */
    public synchronized void saveGCMRegistrationId(String registrationId) {
        // Synchronized so that concurrent saves of the registration ID write one after the other.
        dataStoreController.applyStringValueToKey( "dm_registration", registrationId );
    }

    /**
     * Method to return the saved Google Cloud Messaging keys.
     *
     * @return String -> registration Id
     */
    public String getGCMRegistrationId() {
        return dataStoreController.getStringValueFromKey( "dm_registration" );
    }

    /**
     * Method to return the user customer Id
     *
     * @return String value of customer
     */
    public String getCustomerId() {
        // Maps the "Undefined" placeholder to null, so a customer ID stored as the literal text
        // "Undefined" also reads as null.
        String userId = getEMMAController().getDataController().getUserMailAndID()[1];
        return !userId.equals( "Undefined" ) ? userId : null;
    }

    /**
     * Method to erase the registration Id value.
     */
    public void clearRegistrationId() {
        // Clearing stores an empty string under the key instead of removing it, so readers get ""
        // after a clear.
        dataStoreController.applyStringValueToKey( "dm_registration", "" );
    }

    /**
     * Method to retrieve the Class of the activity where I will be redirected if the user
     * click on the notification
     *
     * @return Class<?>: the object with the information of class to invoke
     */
    public Class<?> getNotificationClassToOpen() {
        // Reads the same key that saveNotificationClassToOpen writes; the cast fails if anything
        // other than a Class was stored there.
        return (Class<?>) dataStoreController.loadObject( "eMMaC2DMStartClass.cl" );
    }

    /**
     * Method to save the Class of the activity where I will be redirected if the user
     * click on the notification
     *
     * @param activityClass: the object with the information of class to invoke
     */
    public void saveNotificationClassToOpen(Class<?> activityClass) {
        dataStoreController.saveObject( "eMMaC2DMStartClass.cl", activityClass );
    }

    /**
     * Method to retrieve the icon identifier to show in notification column
     *
     * @return int: identifier of file
     */
    @IdRes
    public int getNotificationIconId() {
        // -1 when no icon has been configured; callers must check for it before using the value as
        // a resource.
        return dataStoreController.getIntValueFromKey( "eMMaNotificationIdIconString", -1 );
    }

    /**
     * Method to store the attribution campaign
     *
     * @param attributionCampaign: object with the data related with the attribution received by a
     *                             particular instance in the application
     */
    public void saveAttributionCampaign(AttributionCampaign attributionCampaign) {
        dataStoreController.saveObject( ATTRIBUTION_FILE, attributionCampaign );
    }

    /**
     * Method to invalidate the attribution, when is already used
     */
    public void removeAttributionCampaign() {
        // Called once the campaign has been used, so that later requests no longer attach it.
        dataStoreController.removeFile( ATTRIBUTION_FILE );
    }

    /**
     * Method to retrieve the AttributionCampaign
     *
     * @return AttributionCampaign object
     */
    public AttributionCampaign getAttributionCampaign() {
        return (AttributionCampaign) dataStoreController.loadObject( ATTRIBUTION_FILE );
    }

    /**
     * Method to save the SystemPush Meta-Data configuration data
     * @param idIcon: notification icon id
     * @param idColorNotification: notification color
     * @param showCustomNotification: whether the notification is custom
     */
    public void savePushSystemData(int idIcon, int idColorNotification, boolean showCustomNotification) {
        dataStoreController.savePushSystemData( idIcon, idColorNotification, showCustomNotification );
    }

    /**
     * Method to get the color notification color
     */
    public int getNotificationColor() {
        // -1 when no color has been configured through savePushSystemData.
        return dataStoreController.getIntValueFromKey( "EMMA_notification_color", -1 );
    }
}
