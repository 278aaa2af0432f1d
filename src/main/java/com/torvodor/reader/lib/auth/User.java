/*
 * Serializable holder for one account's data. It is built field by field through setters, as
 * parseUserXml does for Naver, or copied from another User with the copy constructor. Eleven of
 * its thirteen fields have both a getter and a setter. ageRange can only be set here and
 * attributes can only be read, so neither round-trips through this class alone.
 */
package com.torvodor.reader.lib.auth;

import java.io.Serializable;
import java.util.Map;

/**
 * A user account. signUpType is "email", "facebook", "google" or "naver"; birthDate is yyyyMMdd and
 * gender "M" or "F".
 */
public class User implements Serializable {

  /**
   * A fixed serialization version: changing it makes earlier serialized forms fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Boxed, so it can be null until an id is set, unlike a primitive long.
   */
  private Long id;
  private String signUpType;
  private String username;
  /**
   * Copied by the copy constructor along with every other field.
   */
  private String password;
  private String fullName;
  private String nickname;
  private String email;
  private String profileImageUrl;
  private String birthDate;
  private String gender;
  private String ageRange;
  /**
   * There is no setter, so a User made with new User() starts with this field null.
   */
  private Map<String, Object> attributes;
  private UserDevice userDevice;

  public User() {
  }

  /**
   * Copies every field, the password and the user device too. The device and the attributes map
   * are shared with the source.
   */
  public User(User user) {
    // A null argument throws NullPointerException at this first field read.
    this.id = user.id;
    this.signUpType = user.signUpType;
    this.username = user.username;
    this.password = user.password;
    this.fullName = user.fullName;
    this.nickname = user.nickname;
    this.email = user.email;
    this.profileImageUrl = user.profileImageUrl;
    this.birthDate = user.birthDate;
    this.gender = user.gender;
    this.ageRange = user.ageRange;
    this.attributes = user.attributes;
    this.userDevice = user.userDevice;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getSignUpType() {
    return signUpType;
  }

  public void setSignUpType(String signUpType) {
    this.signUpType = signUpType;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getProfileImageUrl() {
    return profileImageUrl;
  }

  public void setProfileImageUrl(String profileImageUrl) {
    this.profileImageUrl = profileImageUrl;
  }

  public String getBirthDate() {
    return birthDate;
  }

  public void setBirthDate(String birthDate) {
    this.birthDate = birthDate;
  }

  public String getGender() {
    return gender;
  }

  public void setGender(String gender) {
    this.gender = gender;
  }

  /**
   * Only a setter exists, so a value set here can't be read back through this class.
   */
  public void setAgeRange(String ageRange) {
    this.ageRange = ageRange;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public UserDevice getUserDevice() {
    return userDevice;
  }

  public void setUserDevice(UserDevice userDevice) {
    this.userDevice = userDevice;
  }
}
