package io.emma.android.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.solvalio.android.eMMaUserInfoInterface;

import io.emma.android.interfaces.EMMADeviceInfoUpdated;
import io.emma.android.interfaces.EMMAUserInfoInterface;
import io.emma.android.interfaces.EMMAUserLocationChangedInterface;
import io.emma.android.model.EMMADevice;
import io.emma.android.model.EMMAFirmwareInfo;
import io.emma.android.model.EMMALocationPrecision;
import io.emma.android.model.EMMASoftwareInfo;
import io.emma.android.model.EMMAUserLocationInfo;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds all data related to the application and the actual status of
 * hardware, software and location information about the shown device
 */
public class EMMADeviceController extends EMMABaseController implements EMMAUserLocationChangedInterface, EMMADeviceInfoUpdated {

    private EMMALocationController locationController;
    private EMMADevice currentDevice;

    public EMMADeviceController(EMMAController emmaController) {
        // Order matters here: loadDeviceData writes into currentDevice and reads the data
        // controller, so both must exist before it runs.
        super(emmaController);
        locationController = new EMMALocationController(emmaController);
        currentDevice = new EMMADevice();
        loadDeviceData();
    }

    /**
     * Method to return the UUID stored previously
     *
     */
    public String getUUID() {
        return getEMMAController().getDataController().getUUID();
    }

    /**
     * Method to return the ID related with the current device.
     *
     */
    public String getDeviceID() {
        // "Undefined" marks an ID that has not been resolved yet. The first call resolves the ID
        // and commits it, so later calls return the same value.
        String deviceId = getEMMAController().getDataController().getStringValueFromKey("eMMa_DeviceID", "Undefined");
        if (deviceId.equals("Undefined")) {
            String androidID = Settings.Secure.getString(getEMMAController().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            /* A missing Android ID or this known shared value falls back to the stored UUID. */
            if (androidID == null || "9774d56d682e549c".equals(androidID))
                deviceId = getUUID();
            else deviceId = androidID;

            getEMMAController().getDataController().commitValueToKey("eMMa_DeviceID", deviceId);
        }

        return deviceId;
    }

    /**
     * Method to return the model of the current device.
     *
     */
    public String getModel() {
        return Build.MODEL == null ? "Undefined" : Build.MODEL;
    }

    /**
     * Overwrites identity, firmware and software fields on the same currentDevice object; location
     * info is left untouched.
     */
    private void loadDeviceData(){
        currentDevice.setUUID(getUUID());
        currentDevice.setDeviceId(getDeviceID());
        currentDevice.setModel(getModel());

        EMMAFirmwareInfo firmwareInfo = new EMMAFirmwareInfo(getOSVersion(), getOsBuild());
        EMMASoftwareInfo softwareInfo = getEMMAController().getDataController().getSoftwareInfo();

        currentDevice.setFirmwareInfo(firmwareInfo);
        currentDevice.setSoftwareInfo(softwareInfo);
    }

    /**
     * Method to return the related OS version existing in the system.
     *
     */
    private String getOSVersion(){
        final String version = Build.VERSION.RELEASE;
        // A null or empty release gives "Android undefined"; for example, release "9" gives
        // "Android 9".
        return ((version == null || version.isEmpty()) ? "Android undefined" : "Android " + version);
    }

    /**
     * Method to return the related OS build number existing in the system.
     *
     */
    private String getOsBuild(){
        return Build.ID;
    }

    /**
     * Method to return all data stored about the current device.
     *
     * @return Device object classs with the information of the device (hardware, software and location)
     */
    public EMMADevice getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Method to start tracking user location with a certain precision
     *
     *@param  precision: extent of accuracy to be used
     */
    public void trackLocation(EMMALocationPrecision precision) {
        locationController.startTrackingLocation(precision);
        // The callback is what lets updates reach currentDevice through
        // userLocationChangedListener.
        locationController.setUserLocationUpdatedCallback(this);
    }

    /**
     * Method to stop tracking user location
     */
    public void stopTrackLocation() {
        locationController.stopTrackingLocation();
    }

    /**
     * Method to start getting user location related information
     */
    public void startTrackingLocation(){
        locationController.startTrackingLocation(false);
    }

    /**
     * Method to start getting user location through persimissions, and give user opt-in
     */
    public void startTrackingLocationWithPermissions(){
        locationController.startTrackingLocationWithPermission();
    }

    //From interface EMMAUserLocationChangedInterface

    /**
     * Internal method to listen for location data received from <code>EMMAUserLocationChangedInterface</code>
     *
     * @param userLocation: data locarion received
     */
    @Override
    public void userLocationChangedListener(EMMAUserLocationInfo userLocation) {
        // Replaces any earlier location; addDeviceInfoKeys sends whatever is held here.
        getCurrentDevice().setLocationInfo(userLocation);
    }

    @Override
    public void onDeviceInfoUpdated() {
        // Re-reads everything from the store and the system into the existing device, so holders
        // of getCurrentDevice see the new values.
        loadDeviceData();
    }

    /**********************************************************************
     * Method to generate a UUID from build data, Android ID and WLAN MAC address
     **********************************************************************/

    public String generateRandomUUID(Context context) {

        String devIdShort = null;
        String androidId = null;
        String wlanMac = null;

        // Build an ID from the lengths of the build fields
        try {
            // Each term is a length modulo 10, which is a single digit, so "35" plus 13 digits
            // gives 15 characters. For example, a 7-character BOARD adds "7".
            devIdShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10); //13 digits
        } catch (Exception e) {
            // If this step throws, devIdShort stays null, and string concatenation below turns
            // it into the text "null".
            EMMALog.e(e.getMessage());
        }

        // Read the Android ID
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            EMMALog.e(e.getMessage());
        }

        // Read the WLAN MAC Address
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wlanMac = wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            EMMALog.e(e.getMessage());
        }

        // Concatenate each device reference
        String longId = devIdShort + androidId + wlanMac;

        // Compute MD5
        return md5(longId);
    }

    @SuppressLint("DefaultLocale")
    private String md5(String param) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            EMMALog.e(e);
        }

        digest.update(param.getBytes(), 0, param.length());
        byte[] md5Data = digest.digest();

        String uniqueId = new String();
        // Each of the 16 digest bytes becomes two hex characters, giving 32 characters in all. For
        // example, byte 0x0A becomes "0a", which is upper-cased to "0A".
        for (int i = 0; i < md5Data.length; i++) {
            int b = (0xFF & md5Data[i]);
            // if it is a single digit, make sure it have 0 in front (proper padding)
            if (b <= 0xF)
                uniqueId += "0";
            // add number to string
            uniqueId += Integer.toHexString(b);
        }

        return uniqueId.toUpperCase();
    }

    /**
     * Mutates the caller's map. Nothing is added until location info exists, and each field is
     * added only when present. Coordinates are stored as strings.
     */
    public void addDeviceInfoKeys(Map<String,Object> jsonParams) {
        if (currentDevice != null && currentDevice.getLocationInfo() != null) {

            //We add coordinates
            if (currentDevice.getLocationInfo().getLocation() != null) {
                jsonParams.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.LATITUDE), String.valueOf(currentDevice.getLocationInfo().getLocation().getLatitude()));
                jsonParams.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.LONGITUDE), String.valueOf(currentDevice.getLocationInfo().getLocation().getLongitude()));
            }

            //We add internal location fields
            if (currentDevice.getLocationInfo().getCity() != null) {
                jsonParams.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CITY), currentDevice.getLocationInfo().getCity());
            }

            if (currentDevice.getLocationInfo().getCountry() != null) {
                jsonParams.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.COUNTRY), currentDevice.getLocationInfo().getCountry());
            }

            if (currentDevice.getLocationInfo().getState() != null) {
                jsonParams.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.STATE), currentDevice.getLocationInfo().getState());
            }

            EMMALog.d("Registering User (ID=2) withParam:" + jsonParams.toString());
        }
    }

    /**
     * Method to request user data values stored in sdk. These values are sent using
     * <code>OnGetUserInfo</code> predefined in <code>EMMAUserInfoInterface<code/> method, which can be
     * retrieved in the receiver of current activity<p>
     */
    public void getUserInfo() {

        // Requires an enabled SDK and a current activity; otherwise no callback fires at all.
        if (
                EMMAUtils.isEnabledeMMa(getEMMAController().getApplicationContext(), false) && getEMMAController().getCurrentActivity() != null
                ){

            // Stays null when the stored data is not valid JSON, and the activity then receives
            // null.
            JSONObject mailAndId = null;
            try {
                mailAndId = new JSONObject(getEMMAController().getDataController().getStringValueFromKey("eMMa_Internal_Data"));
            } catch (JSONException e) {
                //Suppress
            }

            // The older interface wins when an activity implements both interfaces.
            if (getEMMAController().getCurrentActivity() instanceof eMMaUserInfoInterface) {
                eMMaUserInfoInterface activity = (eMMaUserInfoInterface) getEMMAController().getCurrentActivity();
                activity.OnGetUserInfo(mailAndId);
            } else if (getEMMAController().getCurrentActivity() instanceof EMMAUserInfoInterface) {
                EMMAUserInfoInterface activity = (EMMAUserInfoInterface) getEMMAController().getCurrentActivity();
                activity.OnGetUserInfo(mailAndId);
            } else {
                EMMALog.d("getUserInfo: context is not an eMMaUserInfoInterface!");
            }
        }
    }
}
