/*
 * Immutable pair of the operating system version and build strings, both set once in the
 * constructor.
 */
package io.emma.android.model;

public class EMMAFirmwareInfo {

    private String osVersion;
    private String osBuild;

    public EMMAFirmwareInfo(String osVersion, String osBuild) {
        this.osVersion = osVersion;
        this.osBuild = osBuild;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOsBuild() {
        return osBuild;
    }
}
