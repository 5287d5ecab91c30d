/*
 * Base for objects sent to the server. It keeps a parameter map whose string keys come from
 * EMMAKeysController, so subclasses set values through ServerKey constants rather than raw keys.
 * The constructor stamps a local timestamp and a random UUID, which also becomes the default
 * custom request id. setDevice copies device, software, firmware and, when present, location data
 * into the same map. Subclasses supply type and action and decide whether the object is immediate
 * and whether it is removed on error.
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.utils.EMMALog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;


public abstract class EMMATransmitObject {
    private String action;
    private String customRequestId;
    private String type;

    private Map<String, Object> params = new HashMap<>();
    private String id;

    /**
     * Null values are skipped with a debug log, so the map never holds null; passing null leaves
     * any earlier value for that key in place.
     */
    protected void setValue(EMMAKeysController.ServerKey serverKey, Object value){
        if(value != null) {
            this.params.put(EMMAKeysController.getInstance().getKey(serverKey), value);
        } else {
            EMMALog.d("Cannot assign null value for " + EMMAKeysController.getInstance().getKey(serverKey));
        }

    }

    protected Object getValue(EMMAKeysController.ServerKey serverKey) {
        return params.get(EMMAKeysController.getInstance().getKey(serverKey));
    }

    public EMMATransmitObject(){
        setValue(EMMAKeysController.ServerKey.TIMESTAMP, getTimeStamp());

        if ("check".equals(getAction()) || "event".equals(getType())) {
            setValue(EMMAKeysController.ServerKey.EMMA_IMPRESSION_DELEGATE, true);
        }

        // The same UUID becomes both id and the initial customRequestId; setCustomRequestId can
        // later replace the latter, but id stays fixed.
        id = UUID.randomUUID().toString();
        setCustomRequestId(id);
    }

    public void setDevice(EMMADevice device) {
        setValue(EMMAKeysController.ServerKey.UDID, device.getUUID());
        setValue(EMMAKeysController.ServerKey.DEVICE_ID, device.getUUID());
        setValue(EMMAKeysController.ServerKey.DEVICE, device.getModel());
        setValue(EMMAKeysController.ServerKey.APP_VERSION, device.getSoftwareInfo().getAppVersion());
        setValue(EMMAKeysController.ServerKey.SDKBUILD, device.getSoftwareInfo().getSdkBuild());
        setValue(EMMAKeysController.ServerKey.LANGUAGE, device.getSoftwareInfo().getLanguage());
        setValue(EMMAKeysController.ServerKey.OS_VERSION, device.getFirmwareInfo().getOsVersion());
        setValue(EMMAKeysController.ServerKey.OS_BUILD, device.getFirmwareInfo().getOsBuild());
        // Location keys are added only when location info exists; without it the map has no
        // latitude, longitude, city, country or state entries.
        if (device.getLocationInfo() != null) {
            setValue(EMMAKeysController.ServerKey.LATITUDE, device.getLocationInfo().getLocation().getLatitude());
            setValue(EMMAKeysController.ServerKey.LONGITUDE, device.getLocationInfo().getLocation().getLongitude());
            setValue(EMMAKeysController.ServerKey.CITY, device.getLocationInfo().getCity());
            setValue(EMMAKeysController.ServerKey.COUNTRY, device.getLocationInfo().getCountry());
            setValue(EMMAKeysController.ServerKey.STATE, device.getLocationInfo().getState());
        }
    }

    /**
     * Uses the device's default time zone and a 24-hour clock; a new formatter is created on each
     * call.
     */
    private String getTimeStamp() {

        Date dNow = new Date();
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return ft.format(dNow);
    }

    /**
     * Returns the map itself, not a copy, so changes made by callers alter what this object holds.
     */
    public Map<String, Object> getParams(){
        return this.params;
    }

    public abstract boolean removeOnError();

    public String getId() {
        return id;
    }

    /**
     * Throws UnsupportedOperationException until a subclass has called setType; getAction follows
     * the same rule with setAction.
     */
    public String getType() {
        if (this.type == null) throw new UnsupportedOperationException();
        return this.type;
    }

    public String getAction() {
        if (this.action == null) throw new UnsupportedOperationException();
        return this.action;
    }

    /**
     * A null request id is ignored and the current one is kept.
     */
    public void setCustomRequestId(String requestId) {
        if(requestId != null) {
            this.customRequestId = requestId;
        }
    }

    public String getCustomRequestId() {
        return this.customRequestId;
    }

    protected void setType(String type) {
        this.type = type;
    }

    protected void setAction(String action) {
        this.action = action;
    }

    public void setAttributes(Map<String, String> attributes){
        setValue(EMMAKeysController.ServerKey.EVENT_ATTRIBUTES, attributes);
    }

    /**
     * Casts whatever was stored under EVENT_ATTRIBUTES without a check; returns null if
     * setAttributes was never called with a non-null map.
     */
    public Map<String, String> getAttributtes(){
        return (Map<String, String>) getValue(EMMAKeysController.ServerKey.EVENT_ATTRIBUTES);
    }

    public abstract boolean isImmediateOperation();

}
