/*
 * Parses JSON shaped like the server's replies with one shared Gson and checks what the app's
 * model classes make of it: users and POIs as map markers, a push's custom data as a chat message,
 * and a geocoding reply as Android Address objects, which is why the Robolectric runner is used.
 * Each test builds its input inline, so no state passes between tests.
 */
package com.welmeria.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;

import com.google.gson.Gson;
import com.welmeria.app.geo.model.Response;
import com.welmeria.app.push.MyPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static final Gson GSON = new Gson();

    @Test
    public void usersAndPoisAreMapMarkersWithTheirOwnMeanings() {
        // Coordinates arrive as strings; the first becomes xCoord and the second yCoord, while
        // extra1 carries the last position's regDate and extra3 the isAnonymous text.
        User user = GSON.fromJson("{\"hash\":\"u1\",\"username\":\"bea\",\"isAnonymous\":\"false\","
                + "\"lastPosition\":{\"coordinates\":[\"40.42\",\"-3.7\"],\"regDate\":\"2018-03-01T10:20:30.000Z\"}}", User.class);
        assertEquals(ObjetoPoi.TYPE_USER, user.type());
        assertEquals("bea", user.name());
        assertEquals("2018-03-01T10:20:30.000Z", user.extra1());
        assertEquals("false", user.extra3());
        assertEquals(40.42, user.xCoord(), 0);
        assertEquals(-3.7, user.yCoord(), 0);

        // For a POI the marker's extra1 is its description, and the loc pair gives the
        // coordinates.
        Poi poi = GSON.fromJson("{\"name\":\"Fuente\",\"description\":\"Agua fresca\",\"loc\":[\"40.4\",\"-3.6\"]}", Poi.class);
        assertEquals(ObjetoPoi.TYPE_POI, poi.type());
        assertEquals("Fuente", poi.name());
        assertEquals("Agua fresca", poi.extra1());
        assertEquals(40.4, poi.xCoord(), 0);
        assertEquals(-3.6, poi.yCoord(), 0);

        User same = GSON.fromJson(GSON.toJson(user), User.class);
        assertEquals(user, same);
        // Only the first coordinate differs after the text swap, so User equality takes the
        // position into account.
        User moved = GSON.fromJson(GSON.toJson(user).replace("40.42", "40.43"), User.class);
        assertNotEquals(user, moved);
    }

    @Test
    public void aPushsCustomDataGivesItsTypeAndMessage() {
        MyPushMessage push = GSON.fromJson("{\"type\":\"message\",\"text\":\"Nuevo mensaje\",\"data\":{\"hash\":\"m1\","
                + "\"text\":\"Hola\",\"user\":{\"hash\":\"u1\",\"username\":\"bea\"},\"group\":{\"hash\":\"g1\",\"name\":\"Montaña\"}}}", MyPushMessage.class);
        assertEquals("message", push.getType());
        assertEquals("Nuevo mensaje", push.getText());
        Message m = push.getData().asMessage();
        assertEquals("Hola", m.getText());
        assertEquals("bea", m.getUser().getUserName());
        assertEquals("g1", m.getGroup().getHash());
        // A push with no data object gives null, not an empty payload.
        assertNull(GSON.fromJson("{\"type\":\"logout\"}", MyPushMessage.class).getData());
    }

    @Test
    public void aGeocodingReplyBecomesAddresses() {
        Response r = GSON.fromJson("{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"Calle Mayor 1, Madrid, España\","
                + "\"address_components\":[{\"long_name\":\"Madrid\",\"types\":[\"locality\",\"political\"]},"
                + "{\"long_name\":\"España\",\"short_name\":\"ES\",\"types\":[\"country\"]}],"
                + "\"geometry\":{\"location\":{\"lat\":40.4153,\"lng\":-3.7074}}}]}", Response.class);
        List<Address> addresses = r.buildResult();
        assertEquals(1, addresses.size());
        Address a = addresses.get(0);
        assertEquals("Calle Mayor 1, Madrid, España", a.getAddressLine(0));
        assertEquals("Madrid", a.getLocality());
        assertEquals("España", a.getCountryName());
        assertEquals(40.4153, a.getLatitude(), 0);
        // ZERO_RESULTS with an empty results array gives an empty list rather than null.
        assertEquals(0, GSON.fromJson("{\"status\":\"ZERO_RESULTS\",\"results\":[]}", Response.class).buildResult().size());
    }
}
