/*
 * Checks Common and its Storage under Robolectric: values that survive a new init, the chosen
 * server URL, the random colour range and server time formatting. It also checks the age of a
 * position, lookups and unread counters on the stored groups, colour resources and e-mail
 * validation. storeGroups writes the groups list those lookups read, and utc writes times in the
 * server's format.
 */
package com.welmeria.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.Spinner;

import com.framework.library.view.QEditText;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.welmeria.app.R;
import com.welmeria.app.activity.ServicesConfigurationActivity;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    /**
     * Stores groups named "G" plus the hash, with colours 3, 4, … in order, so for ("a", "b")
     * group b gets colour 4 and the name "Gb".
     */
    private static ArrayList<GroupMenu> storeGroups(String... hashes) {
        ArrayList<GroupMenu> groups = new ArrayList<>();
        int color = 3;
        for (String hash : hashes) {
            GroupMenu g = new GroupMenu();
            g.setHash(hash);
            g.setName("G" + hash);
            g.setColor(color++);
            groups.add(g);
        }
        Common.getStorage().putSerializable("groups", groups);
        return groups;
    }

    /**
     * Formats in UTC like the server's dates, for example 2018-03-01T10:20:30.000Z.
     */
    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    @Test
    public void theStorageKeepsItsValuesForTheNextStart() {
        Storage storage = Common.getStorage();
        storage.putString("storageUser", "token");
        storage.putBoolean("imInChat", true);
        storage.putLong("lastTime", 42L);
        storeGroups("a", "b");
        storage.putParcelable("poiPosition", new LatLng(1.5, -2.5));

        // A second init on the same application plays the next start; each kind of value has to
        // read back unchanged.
        Common.init(RuntimeEnvironment.getApplication());
        Storage again = Common.getStorage();
        assertEquals("token", again.getString("storageUser", null));
        assertTrue(again.getBoolean("imInChat", false));
        assertEquals(42L, again.getLong("lastTime", 0));
        assertEquals("Gb", ((ArrayList<GroupMenu>) again.getSerializable("groups", null)).get(1).getName());
        assertEquals(new LatLng(1.5, -2.5), again.getParcelable("poiPosition", LatLng.class, null));

        // Each read gives a separate copy: renaming an item in it leaves findGroup("a") at "Ga".
        ArrayList<GroupMenu> copy = (ArrayList<GroupMenu>) again.getSerializable("groups", null);
        copy.get(0).setName("changed");
        assertEquals("Ga", Common.findGroup("a").getName());
        // Storing null removes the value, and clear removes every key.
        again.putSerializable("groups", null);
        assertNull(again.getSerializable("groups", null));
        again.clear();
        assertNull(again.getString("storageUser", null));
    }

    @Test
    public void theChosenServerIsKept() {
        // Index 0 is the default and gives port 8080. Index 1 gives 8090, and the configuration
        // screen's spinner opens on that position.
        assertEquals("http://localhost:8080/", UrlPreferences.getBaseUrl(RuntimeEnvironment.getApplication()));
        UrlPreferences.setUrlIndex(RuntimeEnvironment.getApplication(), 1);
        assertEquals("http://localhost:8090/", UrlPreferences.getBaseUrl(RuntimeEnvironment.getApplication()));
        ServicesConfigurationActivity a = Robolectric.buildActivity(ServicesConfigurationActivity.class).setup().get();
        assertEquals(1, ((Spinner) a.findViewById(R.id.url_spinner)).getSelectedItemPosition());
    }

    @Test
    public void randomColoursCoverOneTo24() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 2000; i++) {
            // The arguments are the top and then the bottom of the range. With 2000 draws the
            // chance that any of the 24 values never appears is below 24 × (23/24)^2000, about
            // e^-82, so seeing all 24 is a fair check.
            int n = Common.getRandomInteger(24, 1);
            assertTrue(n >= 1 && n <= 24);
            seen.add(n);
        }
        assertEquals(24, seen.size());
    }

    @Test
    public void serverTimesAreShownInLocalTimeAndOtherTextAsItIs() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is pinned to Europe/Madrid and restored in finally. In Madrid, 10:20
        // UTC on 1 March 2018 shows as 11:20 (UTC+1 in winter). The unpadded form with true keeps
        // its clock time and adds seconds, and text that is no date comes back unchanged.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            assertEquals("01/03/2018 11:20", Common.formatServerTime("2018-03-01T10:20:30.000Z", false));
            assertEquals("01/03/2018 10:20:30", Common.formatServerTime("2018-3-1T 10:20:30", true));
            assertEquals("Fuente de la plaza", Common.formatServerTime("Fuente de la plaza", false));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aPositionOlderThanHalfAnHourIsOld() {
        String json = "{\"hash\":\"u\",\"lastPosition\":{\"coordinates\":[\"1\",\"2\"],\"regDate\":\"%s\"}}";
        long now = System.currentTimeMillis();
        // A fix one minute old is fresh, one 31 minutes old is old, and a user with no
        // lastPosition counts as old.
        assertFalse(Common.oldPosition(new Gson().fromJson(String.format(json, utc(now - 60000)), User.class)));
        assertTrue(Common.oldPosition(new Gson().fromJson(String.format(json, utc(now - 31 * 60000)), User.class)));
        assertTrue(Common.oldPosition(new Gson().fromJson("{\"hash\":\"u\"}", User.class)));
    }

    @Test
    public void storedGroupsAreFoundAndCountTheirUnreadMessages() {
        storeGroups("a", "b");
        // Positions count from 0, so b is 1. An unknown hash gives -1 and an empty name, and
        // getFirstValidGroup skips z to return the first stored hash.
        assertEquals(1, Common.findGroupPos("b"));
        assertEquals(-1, Common.findGroupPos("z"));
        assertEquals("Gb", Common.findGroupName("b"));
        assertEquals("", Common.findGroupName("z"));
        assertEquals("b", Common.getFirstValidGroup(java.util.Arrays.asList("z", "b")));

        // Each true adds one, while false resets the counter to 0 rather than subtracting.
        Common.updateNumNotif("b", true);
        Common.updateNumNotif("b", true);
        assertEquals(2, Common.findGroup("b").getNumNotif());
        Common.updateNumNotif("b", false);
        assertEquals(0, Common.findGroup("b").getNumNotif());

        // The POI's group hash selects stored group b, colour 4, hence poi_4; a POI without a
        // group gets poi_0.
        Poi poi = new Gson().fromJson("{\"group\":{\"hash\":\"b\"}}", Poi.class);
        assertEquals(4, Common.findGroup(poi).getColor());
        assertEquals(R.mipmap.poi_4, Common.getPoiColor(Common.findGroup(poi)));
        assertEquals(R.mipmap.poi_0, Common.getPoiColor(Common.findGroup(new Poi())));
        // Colour 24 has its own resource, while 0 and 25 give the same resource, one that differs
        // from colour 1's.
        assertEquals(R.color.group_24, Common.getColor(24));
        assertNotEquals(Common.getColor(1), Common.getColor(0));
        assertEquals(Common.getColor(0), Common.getColor(25));
    }

    @Test
    public void anInviteFieldAcceptsAnEmailOrNothing() {
        android.view.View form = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.dialog_invite, null);
        QEditText field = (QEditText) form.findViewById(R.id.user_1);
        // The invite field takes an empty text or a full e-mail and rejects one without a domain
        // suffix; a field with no validation type takes any text.
        assertTrue(field.isRightFilled());
        field.setText("ana@example");
        assertFalse(field.isRightFilled());
        field.setText("ana@example.com");
        assertTrue(field.isRightFilled());
        QEditText plain = new QEditText(form.getContext());
        plain.setText("no pattern");
        assertTrue("a field without a validation type takes any text", plain.isRightFilled());
        assertTrue(Common.isEmailValid("ana@example.com"));
        assertFalse(Common.isEmailValid("ana example.com"));
    }
}
