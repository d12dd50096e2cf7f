/*
 * Tests of a POI's detail, edit and delete flow that start from its map marker. openDetail adds a
 * POI named "Fuente", either as the signed-up user or, through as, as the given owner. It then
 * opens the map at MapTest's coordinates, waits for the marker, taps the marker and its info
 * window, and returns the intent that the tap started. The tests build DetailPoiActivity and
 * AddPoiActivity from the recorded intents and pass results back with receiveResult. They then
 * check the titles, the UPDATE_POI and deletePoi storage keys, and the markers after the map
 * fragment's onResume. The fields a, map and marker are only set by openDetail, so each test must
 * call it before using them.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.welmeria.app.AppTest;
import com.welmeria.app.R;
import com.welmeria.app.fragment.MapTest;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PoiTest extends AppTest {

    /**
     * The activity, map and tapped marker, kept by openDetail so that a test can return to the map
     * after the detail screen.
     */
    MainActivity a;
    GoogleMap map;
    Marker marker;

    /**
     * The map with the POI "Fuente" of this user; its marker tapped and its info window opened.
     */
    Intent openDetail(ResponseLogin owner, String group) {
        if (owner == null) {
            addPoi("Fuente", group);
        } else {
            as(owner, () -> addPoi("Fuente", group));
        }
        a = openMap(MapTest.LAT, MapTest.LNG);
        map = MapTest.map(a);
        // The POI lands at these coordinates, and its marker appears only after an asynchronous
        // load, so it is polled before being fetched.
        waitFor("the POI", () -> MapTest.markerAt(map, 40.4168, -3.7038, true) != null);
        marker = MapTest.markerAt(map, 40.4168, -3.7038, true);
        map.clickMarker(marker);
        map.clickInfoWindow();
        // FlowController's start is kept among those for a result too
        shadowOf(a).getNextStartedActivityForResult();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void thePoisDetailsAreShownAndItsCreatorEditsIt() {
        signUp("ana@example.com");
        DetailPoiActivity d = Robolectric.buildActivity(DetailPoiActivity.class, openDetail(null, null)).setup().get();
        assertEquals("Fuente", ((TextView) d.findViewById(R.id.title_text)).getText().toString());
        // The location resource contains HTML tags, which are stripped with a regex so the
        // formatted coordinates can be compared with the rendered text.
        assertEquals(d.getString(R.string.location_bold, "40.4168, -3.7038").replaceAll("<[^>]+>", ""),
                ((TextView) d.findViewById(R.id.location)).getText().toString());

        d.findViewById(R.id.update_button).performClick();
        // The edit screen is started for a result. Its intent is used both to build the editor and
        // to route the editor's result back to the detail screen.
        Intent edit = shadowOf(d).getNextStartedActivityForResult().intent;
        AddPoiActivity e = Robolectric.buildActivity(AddPoiActivity.class, edit).setup().get();
        assertEquals("Fuente", ((EditText) e.findViewById(R.id.poi_name)).getText().toString());
        ((EditText) e.findViewById(R.id.poi_name)).setText("Fuente vieja");
        e.findViewById(R.id.save_button).performClick();
        // The editor finishes only after the server has accepted the save, so the result code is
        // read after that.
        waitFor("the save", e::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());

        // Passing the editor's result back makes the detail screen update its title and store the
        // edited Poi under UPDATE_POI for the map.
        shadowOf(d).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        assertEquals("Fuente vieja", ((TextView) d.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Fuente vieja", ((Poi) Common.getStorage().getSerializable("UPDATE_POI", null)).getName());

        // The map fragment's onResume takes UPDATE_POI, clears the key and refreshes the marker,
        // so the info window shows the new name.
        MapTest.fragment(a).onResume();
        assertNull(Common.getStorage().getSerializable("UPDATE_POI", null));
        map.clickMarker(marker);
        assertEquals("Fuente vieja", ((TextView) map.getInfoWindow().findViewById(R.id.txt_name)).getText().toString());
    }

    @Test
    public void deletingAPoiTakesItsMarkerAway() {
        signUp("ana@example.com");
        DetailPoiActivity d = Robolectric.buildActivity(DetailPoiActivity.class, openDetail(null, null)).setup().get();
        d.findViewById(R.id.update_button).performClick();
        Intent edit = shadowOf(d).getNextStartedActivityForResult().intent;
        AddPoiActivity e = Robolectric.buildActivity(AddPoiActivity.class, edit).setup().get();
        e.findViewById(R.id.remove_button).performClick();
        waitFor("the deletion", e::isFinishing);
        // Only the result code is handed back. On it the detail screen finishes, because its POI
        // no longer exists.
        shadowOf(d).receiveResult(edit, shadowOf(e).getResultCode(), null);
        assertTrue(d.isFinishing());

        MapTest.fragment(a).onResume();
        assertFalse(map.getMarkers().contains(marker));
        // The flag is read with a default of true, so the assertion passes only if the key was
        // stored as false after onResume handled the deletion.
        assertFalse(Common.getStorage().getBoolean("deletePoi", true));
    }

    @Test
    public void onlyTheCreatorOrTheGroupsAdminEditsAGroupsPoi() {
        // The POI belongs to a group owned by another user, who also creates it. The signed-up
        // user is only a member, so the update click starts no editor and shows the only_admin
        // toast.
        ResponseLogin bea = signUp("bea@example.com");
        String group = createGroupFor(bea, "Montaña");
        join(signUp("ana@example.com"), group);
        DetailPoiActivity d = Robolectric.buildActivity(DetailPoiActivity.class, openDetail(bea, group)).setup().get();
        d.findViewById(R.id.update_button).performClick();
        assertNull(shadowOf(d).getNextStartedActivityForResult());
        assertEquals(d.getString(R.string.only_admin), ShadowToast.getTextOfLatestToast());
    }
}
