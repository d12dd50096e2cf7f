/*
 * Gson fills results from the JSON reply through the nested classes, whose annotations map the
 * snake_case keys. buildResult then turns each result into an Android Address. A missing results
 * array gives an empty list, and missing geometry or components leave those Address fields unset.
 */
package com.welmeria.app.geo.model;

import android.location.Address;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A geocoding reply: {"results": [{"formatted_address", "address_components": [{"long_name",
 * "types"}], "geometry": {"location": {"lat", "lng"}}}]}.
 */
public class Response {
    private List<Result> results;

    /**
     * One Address per result: the formatted address as line 0, the position, and the locality and
     * country taken from the components of those types.
     */
    public List<Address> buildResult() {
        List<Address> addresses = new ArrayList<>();
        if (results == null) {
            return addresses;
        }
        for (Result r : results) {
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, r.formattedAddress);
            if (r.geometry != null && r.geometry.location != null) {
                a.setLatitude(r.geometry.location.lat);
                a.setLongitude(r.geometry.location.lng);
            }
            // Each component is tested for locality before country, so a component with both types
            // sets only the locality. When several components match, the last one wins. For
            // example, [Madrid: locality, Spain: country] gives locality Madrid and country Spain.
            if (r.components != null) {
                for (Component c : r.components) {
                    if (c.types == null) {
                        continue;
                    }
                    if (c.types.contains("locality")) {
                        a.setLocality(c.longName);
                    } else if (c.types.contains("country")) {
                        a.setCountryName(c.longName);
                    }
                }
            }
            addresses.add(a);
        }
        return addresses;
    }

    private static class Result {
        @SerializedName("formatted_address") String formattedAddress;
        @SerializedName("address_components") List<Component> components;
        Geometry geometry;
    }

    private static class Component {
        @SerializedName("long_name") String longName;
        List<String> types;
    }

    private static class Geometry {
        Location location;
    }

    private static class Location {
        double lat;
        double lng;
    }
}
