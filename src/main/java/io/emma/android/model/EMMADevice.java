/*
 * Holds the device's identity, model, and firmware, software and location info, each set and read
 * through plain accessors with no validation.
 */
package io.emma.android.model;

/**
 * Location info stays null until the first fix arrives.
 */
public class EMMADevice {

    /**
     * Kept apart from deviceId; haveUUID checks only this field.
     */
    private String uuid;
    private String deviceId;
    private String model;
    private EMMAFirmwareInfo firmwareInfo;
    private EMMASoftwareInfo softwareInfo;
    private EMMAUserLocationInfo locationInfo;

    /**
     * False for both null and empty, so an empty UUID counts as missing.
     */
    public boolean haveUUID() {
        return uuid != null && !uuid.isEmpty();
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public EMMAFirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    public void setFirmwareInfo(EMMAFirmwareInfo firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
    }

    public EMMASoftwareInfo getSoftwareInfo() {
        return softwareInfo;
    }

    public void setSoftwareInfo(EMMASoftwareInfo softwareInfo) {
        this.softwareInfo = softwareInfo;
    }

    public EMMAUserLocationInfo getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(EMMAUserLocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }
}
