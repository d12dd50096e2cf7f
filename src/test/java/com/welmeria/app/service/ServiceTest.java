/*
 * Checks two background paths against the server the tests talk to. The first is the alarm that
 * ends a member's timed visibility in a group; the second is the location service, whose device
 * fixes should become the user's last position. me() reads that position back through the same map
 * request the app makes.
 */
package com.welmeria.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.welmeria.app.AppTest;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.connection.ConnectionMapa;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseMapa;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class ServiceTest extends AppTest {

    @Test
    public void theAlarmEndsATemporaryVisibility() {
        signUp("ana@example.com");
        String group = createGroupFor(null, "Montaña");
        MainActivity a = main();
        drawer(a, 1);
        GroupMenu g = Common.findGroup(group);
        assertTrue(g.isIamVisible());
        // With a delta of 30 the alarm has to fall at least 30 × 60 × 1000 = 1,800,000 ms after
        // before, so the delta counts minutes.
        g.setVisibilityDeltaTime(30);
        // Taken before scheduling, so the lower bound holds however long the call itself takes.
        long before = System.currentTimeMillis();
        a.setGroupMenuVisibilityTime(g);

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 30 * 60 * 1000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmTriggerService.class.getName(), fired.getComponent().getClassName());

        // Running the service with the alarm's own intent plays the alarm firing. Visibility
        // should go off on the server and then in the stored groups.
        Robolectric.buildService(AlarmTriggerService.class, fired).create().startCommand(0, 1);
        waitFor("the server", () -> !serverGroups().get(0).isIamVisible());
        waitFor("the stored groups", () -> !Common.findGroup(group).isIamVisible());
    }

    @Test
    public void theDevicesFixesReachTheServerForTheLoggedInUser() {
        signUp("ana@example.com");
        createGroupFor(null, "Montaña");
        // Permission is granted before the service exists. Binding is pointed at this instance so
        // the activity opened by main() talks to it.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class).create().get();
        Intent bind = new Intent(app(), LocationUpdatesService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app(), LocationUpdatesService.class), service.onBind(bind));
        main();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.26);
        fix.setLongitude(-2.93);
        fix.setTime(System.currentTimeMillis());
        // A fix just stamped and fed through the service's LocationManager should reach the
        // server, and it should not count as old.
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor("the position on the server", () -> me() != null && "43.26".equals(me().getLastPosition().getCoordinates().get(0)));
        assertFalse(Common.oldPosition(me()));
    }

    /**
     * The app's user on the map, as the server lists it.
     */
    private static User me() {
        Outcome o = new Outcome();
        new ConnectionMapa(app(), null, o).request();
        ResponseMapa map = (ResponseMapa) o.await();
        // Null while the map lists nobody, which the wait above treats as not yet.
        return map.getUsuarios().isEmpty() ? null : map.getUsuarios().get(0);
    }
}
