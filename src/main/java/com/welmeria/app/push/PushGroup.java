/*
 * Serializable model of a group as carried in push data, with fields bound to JSON keys through
 * Gson @SerializedName annotations. Four fields (visibilityDeltaTime, sound, numNotif, color) have
 * no annotation, so Gson matches them by their field names. The class also implements
 * ObjetoFilter, exposing the hash as id() and the name as nombre().
 */
package com.welmeria.app.push;

import com.welmeria.app.model.Media;
import com.welmeria.app.model.ObjetoFilter;
import com.welmeria.app.model.User;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushGroup implements ObjetoFilter, Serializable {
  @SerializedName("hash") private String hash;
  @SerializedName("name") private String name;
  @SerializedName("visibility") private String visibility;
  @SerializedName("regDate") private String regDate;
  /**
   * The JSON key "public" is held in publico because public is a Java keyword.
   */
  @SerializedName("anonymous") private boolean anonymous;
  @SerializedName("public") private boolean publico;
  @SerializedName("searchable") private boolean searchable;
  @SerializedName("lastMessageDate") private String lastMessageDate;
  @SerializedName("attenderHash") private String attenderHash;
  @SerializedName("avatar") private Media img;
  /**
   * The JSON permission flags "canICreateMessage" and "canICreatePOI" map to canChat and canPoi.
   */
  @SerializedName("canICreateMessage") private boolean canChat;
  @SerializedName("admin") private User admin;
  @SerializedName("canICreatePOI") private boolean canPoi;
  @SerializedName("attenderRegDate") private String attenderRegDate;
  @SerializedName("pairGroup") private boolean pairGroup;
  /**
   * The "chat" and "pois" values are kept as raw strings; nothing here parses them.
   */
  @SerializedName("chat") private String chatData;
  @SerializedName("pois") private String poiData;
  @SerializedName("isSystem") private boolean isSystem;
  /**
   * The JSON key "isShowedInMap" maps to isShowedMap.
   */
  @SerializedName("isShowedInMap") private boolean isShowedMap;
  @SerializedName("iamVisible") private boolean iamVisible;
  @SerializedName("visibleRequired") private boolean visibleRequired;

  private int visibilityDeltaTime;
  /**
   * Sound starts on for a group built through this class's constructor and changes only through
   * setSound.
   */
  private boolean sound = true;
  /**
   * numNotif and color have no JSON key of their own and are only read and written through their
   * accessors.
   */
  private int numNotif;
  private int color;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public User getAdmin() {
    return admin;
  }

  public void setAdmin(final User admin) {
    this.admin = admin;
  }

  public boolean isVisibleRequired() {
    return visibleRequired;
  }

  public void setVisibleRequired(boolean require){
    this.visibleRequired = require;
  }

  public String getRegDate() {
    return regDate;
  }

  public void setRegDate(final String regDate) {
    this.regDate = regDate;
  }

  public String getHash() {
    return hash;
  }

  public void setHash(final String hash) {
    this.hash = hash;
  }

  /**
   * The group's hash serves as its ObjetoFilter id, so two groups with the same hash give the same
   * id.
   */
  @Override
  public String id() {
    return hash;
  }

  @Override
  public String nombre() {
    return name;
  }

  /**
   * Neither extra value is supplied for a group; both always return null.
   */
  @Override
  public String extra1() {
    return null;
  }

  @Override
  public String extra2() {
    return null;
  }

  public int getColor() {
    return color;
  }

  public void setColor(final int color) {
    this.color = color;
  }

  public int getNumNotif () {
    return this.numNotif;
  }

  public void setNumNotif(final int numNotif) {
    this.numNotif = numNotif;
  }

  public Media getImg() {
    return img;
  }

  public void setImg(final Media img) {
    this.img = img;
  }

  public boolean isSound() {
    return sound;
  }

  public void setSound(final boolean sound) {
    this.sound = sound;
  }

  public String getAttenderRegDate() {
    return attenderRegDate;
  }

  public void setAttenderRegDate(final String attenderRegDate) {
    this.attenderRegDate = attenderRegDate;
  }

  public String getVisibility() {
    return visibility;
  }

  public void setVisibility(final String visibility) {
    this.visibility = visibility;
  }

  public boolean isPairGroup() {
    return pairGroup;
  }

  public void setPairGroup(final boolean pairGroup) {
    this.pairGroup = pairGroup;
  }

  public String getChatData() {
    return chatData;
  }

  public void setChatData(final String chatData) {
    this.chatData = chatData;
  }

  public String getPoiData() {
    return poiData;
  }

  public void setPoiData(final String poiData) {
    this.poiData = poiData;
  }

  /**
   * visibilityDeltaTime is an int, so an absent value reads as 0.
   */
  public int getVisibilityDeltaTime() {
    return visibilityDeltaTime;
  }

  public boolean isAnonymous() {
    return anonymous;
  }

  public boolean isPublico() {
    return publico;
  }

  public boolean isSearchable() {
    return searchable;
  }

  public String getLastMessageDate() {
    return lastMessageDate;
  }

  public String getAttenderHash() {
    return attenderHash;
  }

  public boolean isCanPoi() {
    return canPoi;
  }

  /**
   * Returns the "canICreateMessage" flag.
   */
  public boolean getCanChat() {
    return canChat;
  }

  public boolean isSystem() {
    return isSystem;
  }

  public boolean isShowedMap() {
    return isShowedMap;
  }

  public boolean isIamVisible() {
    return iamVisible;
  }

  public void setVisibilityDeltaTime(final int visibilityDeltaTime) {
    this.visibilityDeltaTime = visibilityDeltaTime;
  }

  public void setAnonymous(final boolean anonymous) {
    this.anonymous = anonymous;
  }

  public void setPublico(final boolean publico) {
    this.publico = publico;
  }

  public void setSearchable(final boolean searchable) {
    this.searchable = searchable;
  }

  public void setLastMessageDate(final String lastMessageDate) {
    this.lastMessageDate = lastMessageDate;
  }

  public void setAttenderHash(final String attenderHash) {
    this.attenderHash = attenderHash;
  }

  public void setCanPoi(final boolean canPoi) {
    this.canPoi = canPoi;
  }

  public void setCanChat(final boolean canChat) {
    this.canChat = canChat;
  }

  /**
   * Writes the field behind isSystem(), which holds the "isSystem" JSON key.
   */
  public void setSystem(final boolean system) {
    isSystem = system;
  }

  /**
   * Writes the field behind isShowedMap().
   */
  public void setShowedMap(final boolean showedMap) {
    isShowedMap = showedMap;
  }

  public void setIamVisible(final boolean iamVisible) {
    this.iamVisible = iamVisible;
  }
}
