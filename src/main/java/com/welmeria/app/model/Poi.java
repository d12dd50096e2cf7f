/*
 * Holds a point of interest as the server sends it, and serves it as a map marker through
 * ObjetoPoi. The type is always TYPE_POI, the marker name is the POI's name, extra1 is its
 * description and extra3 is null, so a POI never counts as anonymous. The coordinates are read
 * again from loc on each call.
 */
package com.welmeria.app.model;

import java.io.Serializable;
import java.util.List;

/**
 * A point of interest. loc holds latitude and longitude as strings, in that order.
 */
public class Poi implements Serializable, ObjetoPoi {
    private String hash;
    private String name;
    private List<String> loc;
    private String street;
    private String description;
    private GroupMenu group;
    private User user;
    private Media avatar;
    private String regDate;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getLoc() {
        return loc;
    }

    public void setLoc(List<String> loc) {
        this.loc = loc;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public GroupMenu getGroup() {
        return group;
    }

    public void setGroup(GroupMenu group) {
        this.group = group;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Media getAvatar() {
        return avatar;
    }

    public void setAvatar(Media avatar) {
        this.avatar = avatar;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    @Override
    public int type() {
        return TYPE_POI;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String extra1() {
        return description;
    }

    @Override
    public String extra3() {
        return null;
    }

    /**
     * Each call parses the string again. A null loc, a list shorter than two, or text that is not
     * a number throws instead of giving a coordinate. For loc ["40.4", "-3.7"] this gives 40.4,
     * and yCoord gives -3.7.
     */
    @Override
    public double xCoord() {
        return Double.parseDouble(loc.get(0));
    }

    @Override
    public double yCoord() {
        return Double.parseDouble(loc.get(1));
    }
}
