package com.welmeria.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user: the logged-in one (stored as "storageUserEntity"), a member on the map or a profile.
 * Flags such as visible, canSeeMe and isAnonymous are the strings "true"/"false".
 */
public class User implements Serializable, ObjetoPoi {
    private String hash;
    private String email;
    private String emailConfirmed;
    @SerializedName("username") private String userName;
    private Media img;
    private String visible;
    private String birthday;
    private String gender;
    private String canSeeMe;
    private ArrayList<String> groups;
    private String pairGroup;
    private Posicion lastPosition;
    private String isAnonymous;

    public String getHash() {
        return hash;
    }

    public String getEmail() {
        return email;
    }

    public String getEmailConfirmed() {
        return emailConfirmed;
    }

    public void setEmailConfirmed(String emailConfirmed) {
        this.emailConfirmed = emailConfirmed;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Media getImg() {
        return img;
    }

    public void setImg(Media img) {
        this.img = img;
    }

    public String getVisible() {
        return visible;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCanSeeMe() {
        return canSeeMe;
    }

    /**
     * Hashes of the groups this user shares with the caller.
     */
    public ArrayList<String> getGroups() {
        return groups;
    }

    /**
     * Hash of the two-member group between this user and the caller, if there is one.
     */
    public String getPairGroup() {
        return pairGroup;
    }

    public Posicion getLastPosition() {
        return lastPosition;
    }

    public String getIsAnonymous() {
        return isAnonymous;
    }

    @Override
    public int type() {
        return TYPE_USER;
    }

    @Override
    public String name() {
        return userName;
    }

    @Override
    public String extra1() {
        return lastPosition == null ? null : lastPosition.getRegDate();
    }

    @Override
    public String extra3() {
        return isAnonymous;
    }

    @Override
    public double xCoord() {
        return Double.parseDouble(lastPosition.getCoordinates().get(0));
    }

    @Override
    public double yCoord() {
        return Double.parseDouble(lastPosition.getCoordinates().get(1));
    }

    /**
     * Two users are equal when they are the same user at the same last position, shown the same
     * way, so the map keeps a marker while none of that changes.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User)) {
            return false;
        }
        User u = (User) o;
        return equal(hash, u.hash) && equal(isAnonymous, u.isAnonymous) && equal(userName, u.userName) && equal(groups, u.groups)
                && equal(lastPosition == null ? null : lastPosition.getCoordinates(), u.lastPosition == null ? null : u.lastPosition.getCoordinates())
                && equal(extra1(), u.extra1()) && equal(img == null ? null : img.getOriginal(), u.img == null ? null : u.img.getOriginal());
    }

    @Override
    public int hashCode() {
        return hash == null ? 0 : hash.hashCode();
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
