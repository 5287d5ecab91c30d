/*
 * Holds an app version, an SDK build and a language as plain mutable strings; each getter returns
 * whatever its setter last stored, or null before any set, with no checks.
 */
package io.emma.android.model;

public class EMMASoftwareInfo {

    private String appVersion;
    private String sdkBuild;
    private String language;

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSdkBuild() {
        return sdkBuild;
    }

    public void setSdkBuild(String sdkBuild) {
        this.sdkBuild = sdkBuild;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
