/*
 * Carries version data to the code that reads it: the installer package name, package name and
 * current version name are fixed at construction, while the latest version name and the old flag
 * start as null and false and change only through their setters.
 */
package com.torvodor.reader.lib.model;

/**
 * The installed version of the app and the latest version the configuration names.
 */
public class VersionInfo {

    private final String installerPackageName;

    private final String packageName;

    private final String currentVersionName;

    private String latestVersionName;

    /**
     * Set by the caller; nothing here compares the two version names to work it out.
     */
    private boolean old;

    public VersionInfo(String installerPackageName, String packageName, String currentVersionName) {
        this.installerPackageName = installerPackageName;
        this.packageName = packageName;
        this.currentVersionName = currentVersionName;
    }

    public String getInstallerPackageName() {
        return installerPackageName;
    }

    public String getCurrentVersionName() {
        return currentVersionName;
    }

    public String getLatestVersionName() {
        return latestVersionName;
    }

    public void setLatestVersionName(String latestVersionName) {
        this.latestVersionName = latestVersionName;
    }

    public boolean isOld() {
        return old;
    }

    public void setOld(boolean old) {
        this.old = old;
    }
}
