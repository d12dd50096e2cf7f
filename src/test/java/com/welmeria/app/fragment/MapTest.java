/*
 * Robolectric tests of the map screen: markers for members, POIs and Ana's own position, waiting
 * for a location fix, info windows, the map buttons, refresh and the emergency call. withBea
 * builds a shared scenario with the AppTest helpers, opens the map and waits for the POI marker.
 * map reaches the GoogleMap inside the MapFragment's SupportMapFragment, and markerAt finds a
 * marker by exact position and by whether it carries a tag. fragment and menu are static so
 * MapActionsTest can reach the map fragment and its options menu as well.
 */
package com.welmeria.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welmeria.app.AppTest;
import com.welmeria.app.R;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.connection.ConnectionPositions;
import com.welmeria.app.connection.ConnectionUsersToGroupQR;
import com.welmeria.app.model.BodyInvite;
import com.welmeria.app.model.Posicion;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.activity.DetailPoiActivity;
import com.welmeria.app.activity.MainTest;
import com.welmeria.app.activity.ProfileTest;
import com.welmeria.app.activity.UserDetailActivity;
import com.welmeria.app.activity.ProfileActivity;
import com.welmeria.app.activity.setNumberPhone;
import com.welmeria.app.model.Poi;
import com.welmeria.app.util.Common;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import org.robolectric.fakes.RoboMenuItem;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MapTest extends AppTest {

    /**
     * Ana's own position and the point the map is opened at.
     */
    public static final double LAT = 40.41, LNG = -3.71;

    /**
     * getMapAsync answers through a callback, so a one-element array lets the lambda store the map
     * and idling runs it; the result is null if the callback has not run by then.
     */
    public static GoogleMap map(MainActivity a) {
        MapFragment f = (MapFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        SupportMapFragment s = (SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        s.getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /**
     * Returns the first marker whose position equals the LatLng exactly and whose tag presence
     * matches withTag, or null; equality is exact, so coordinates must be passed as they were
     * posted, such as 40.42, -3.70.
     */
    public static Marker markerAt(GoogleMap map, double lat, double lng, boolean withTag) {
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().equals(new LatLng(lat, lng)) && (m.getTag() != null) == withTag) {
                return m;
            }
        }
        return null;
    }

    /**
     * Bea, in a group with a POI and a position; Ana (the app's user) joins it.
     */
    ResponseLogin bea;
    String group;

    MainActivity withBea() {
        bea = signUp("bea@example.com");
        group = createGroupFor(bea, "Montaña");
        as(bea, () -> addPoi("Fuente", group));
        postPosition(bea, 40.42, -3.70);
        ResponseLogin ana = signUp("ana@example.com");
        join(ana, group);
        postPosition(ana, LAT, LNG);
        MainActivity a = openMap(LAT, LNG);
        GoogleMap map = map(a);
        // Waiting at 40.4168, -3.7038 is where the tests expect the "Fuente" POI marker to appear.
        waitFor("the POI", () -> markerAt(map, 40.4168, -3.7038, true) != null);
        return a;
    }

    public static MapFragment fragment(MainActivity a) {
        return (MapFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void menu(MainActivity a, int id) {
        fragment(a).onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void membersPoisAndTheOwnPositionAreOnTheMap() {
        MainActivity a = withBea();
        GoogleMap map = map(a);
        Marker beaMarker = markerAt(map, 40.42, -3.70, true);
        // Bea's marker is tagged with her user hash and has a bitmap icon.
        assertEquals(bea.getUser().getHash(), beaMarker.getTag());
        assertNotNull(beaMarker.getIcon().getBitmap());
        int pin = markerAt(map, 40.4168, -3.7038, true).getIcon().getResourceId();
        assertEquals(Common.getPoiColor(Common.findGroup(group)), pin);
        // The POI pin uses the group's colour from getPoiColor, which here must differ from poi_0.
        assertNotEquals(R.mipmap.poi_0, pin);
        assertNotNull(markerAt(map, LAT, LNG, true));

        menu(a, R.id.refresh);
        settle();
        // After a refresh, the same Marker object must still stand for Bea, so an unchanged
        // member's marker is kept, not rebuilt.
        assertTrue("an unchanged member keeps her marker", beaMarker == markerAt(map, 40.42, -3.70, true));
    }

    @Test
    public void withLocationOffTheMapWaitsForAFixThenShowsThePois() {
        bea = signUp("bea@example.com");
        group = createGroupFor(bea, "Montaña");
        as(bea, () -> addPoi("Fuente", group));
        join(signUp("ana@example.com"), group);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The activity is only created here, so both providers can be turned off before it starts
        // and the map opens with no location.
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("source_activity", "test")).create();
        MainActivity a = c.get();
        LocationManager lm = (LocationManager) a.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        c.start().postCreate(null).resume().visible();
        idle();
        menu(a, R.id.refresh);

        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LNG);
        // A GPS fix is supplied afterwards, and resuming the fragment again must bring the POI
        // marker.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        fragment(a).onResume();
        GoogleMap map = map(a);
        waitFor("the POI", () -> markerAt(map, 40.4168, -3.7038, true) != null);
    }

    @Test
    public void aMarkersInfoWindowOpensItsDetails() {
        MainActivity a = withBea();
        GoogleMap map = map(a);
        // Clicking the POI marker shows its name in the info window; clicking the window opens
        // DetailPoiActivity with the serialized Poi.
        map.clickMarker(markerAt(map, 40.4168, -3.7038, true));
        assertEquals("Fuente", ((TextView) map.getInfoWindow().findViewById(R.id.txt_name)).getText().toString());
        map.clickInfoWindow();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailPoiActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Fuente", ((Poi) detail.getSerializableExtra("poi")).getName());

        // A member's marker opens UserDetailActivity with fromMap set, while Ana's own marker
        // opens ProfileActivity.
        map.clickMarker(markerAt(map, 40.42, -3.70, true));
        assertEquals("bea", ((TextView) map.getInfoWindow().findViewById(R.id.txt_name)).getText().toString());
        map.clickInfoWindow();
        Intent user = shadowOf(a).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), user.getComponent().getClassName());
        assertTrue(user.getBooleanExtra("fromMap", false));

        map.clickMarker(markerAt(map, LAT, LNG, true));
        map.clickInfoWindow();
        assertEquals(ProfileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMapsButtonsAndMenuWork() {
        MainActivity a = withBea();
        GoogleMap map = map(a);
        a.findViewById(R.id.satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // The position button centres the camera on Ana's position at zoom 18.
        a.findViewById(R.id.my_pos_bt).performClick();
        assertEquals(new LatLng(LAT, LNG), map.getCameraTarget());
        assertEquals(18f, map.getZoom(), 0);

        map.clickMarker(markerAt(map, 40.42, -3.70, true));
        a.findViewById(R.id.directions).performClick();
        // Directions go to the selected marker; the double -3.70 prints as -3.7, hence
        // "40.42,-3.7" in the URL.
        assertEquals("http://maps.google.com/maps?daddr=40.42,-3.7", shadowOf(a).getNextStartedActivity().getDataString());

        // Bea posts a new position, and a refresh must move her marker there.
        postPosition(bea, 40.43, -3.69);
        menu(a, R.id.refresh);
        waitFor("Bea to move", () -> markerAt(map, 40.43, -3.69, true) != null);
    }

    @Test
    public void theEmergencyCallDialsTheSetNumberOr112() {
        MainActivity a = withBea();
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        // The dial intent is registered with the package manager so it resolves to an activity;
        // with no number saved the call menu dials 112.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        menu(a, R.id.call);
        assertEquals("tel:112", shadowOf(a).getNextStartedActivity().getDataString());

        setNumberPhone phone = Robolectric.buildActivity(setNumberPhone.class).setup().get();
        ((EditText) phone.findViewById(R.id.txt_phone_number)).setText("600123456");
        // Saving 600123456 on the setNumberPhone screen makes the next call dial it; a resolve
        // entry is registered for that URI too.
        phone.SaveNumber(null);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:600123456")), dialer);
        menu(a, R.id.call);
        assertEquals("tel:600123456", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
