/*
 * Serializable record of one device's details, filled one setter at a time. Only userId and
 * deviceId can be read back through this class. Every other field has only a setter, so nothing
 * here reads the username, locale, version or carrier values once they are set. Fields left unset
 * stay at Java defaults: null for the Long and String fields, 0 for the two int fields.
 */
package com.torvodor.reader.lib.auth;

import java.io.Serializable;

/**
 * The device a user signs in from, as UserSession.setDeviceInformation fills it in.
 */
public class UserDevice implements Serializable {

  /**
   * A fixed serialization version: changing it makes earlier serialized forms fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Boxed, so it stays null until set. It is held apart from the username, which has no getter.
   */
  private Long userId;
  private String username;
  /**
   * One of only two fields with a getter.
   */
  private String deviceId;
  private String country;
  private String language;
  private String lastAccessIpAddress;
  private String deviceType;
  private String deviceName;
  private String screenResolution;
  private String locale;
  private String os;
  /**
   * A primitive int, so it reads as 0 when never set, as does appVersionCode.
   */
  private int osVersionCode;
  private String osVersionName;
  private int appVersionCode;
  private String appVersionName;
  private String appInstaller;
  private String releasedAppStore;
  private String carrier;

  public Long getUserId() {
    return userId;
  }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public void setLastAccessIpAddress(String lastAccessIpAddress) {
    this.lastAccessIpAddress = lastAccessIpAddress;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public void setScreenResolution(String screenResolution) {
    this.screenResolution = screenResolution;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public void setOs(String os) {
    this.os = os;
  }

  public void setOsVersionCode(int osVersionCode) {
    this.osVersionCode = osVersionCode;
  }

  public void setOsVersionName(String osVersionName) {
    this.osVersionName = osVersionName;
  }

  public void setAppVersionCode(int appVersionCode) {
    this.appVersionCode = appVersionCode;
  }

  public void setAppVersionName(String appVersionName) {
    this.appVersionName = appVersionName;
  }

  public void setAppInstaller(String appInstaller) {
    this.appInstaller = appInstaller;
  }

  public void setReleasedAppStore(String releasedAppStore) {
    this.releasedAppStore = releasedAppStore;
  }

  public void setCarrier(String carrier) {
    this.carrier = carrier;
  }
}
