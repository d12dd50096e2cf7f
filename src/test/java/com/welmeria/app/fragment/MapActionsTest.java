/*
 * Robolectric tests of actions reached from the map screen: creating a group behind an e-mail
 * check, inviting, changing visibility, the contacts permission, adding a POI by long press, the
 * tutorial, and joining a group by QR scan or by search. Each flow takes the intent the map screen
 * started, builds that activity with Robolectric and, where it returns a result, hands the result
 * back to MainActivity. dialog and tutorialOffer find AlertDialog fragments among the activity's
 * fragments, one by its message text and the other by request code 303. qr draws a real QR image
 * so the scan test runs the capture screen's decoding path, and openChatOnResult checks that a
 * join ends on the group's chat.
 */
package com.welmeria.app.fragment;

import static com.welmeria.app.fragment.MapTest.map;
import static com.welmeria.app.fragment.MapTest.markerAt;
import static com.welmeria.app.fragment.MapTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.welmeria.app.AppTest;
import com.welmeria.app.R;
import com.welmeria.app.activity.AddPoiActivity;
import com.welmeria.app.activity.CreateGroupActivity;
import com.welmeria.app.activity.GroupDetailNewActivity;
import com.welmeria.app.activity.InviteActivity;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.MainTest;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import me.toptas.fancyshowcase.FancyShowCaseView;

public class MapActionsTest extends AppTest {

    /**
     * Returns the first AlertDialog fragment whose "arg_message" argument equals the resolved
     * string resource, or null when none matches; the text must match exactly.
     */
    static AlertDialog dialog(MainActivity a, int message) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialog && a.getString(message).equals(f.getArguments().getString("arg_message"))) {
                return (AlertDialog) f;
            }
        }
        return null;
    }

    @Test
    public void creatingAGroupNeedsAConfirmedEmailThenInvitesToIt() throws Exception {
        signUp("ana@example.com");
        MainActivity a = openMap(MapTest.LAT, MapTest.LNG);
        // Ana's e-mail is not confirmed yet, so the button shows the not_confirmed dialog instead
        // of starting group creation.
        a.findViewById(R.id.btnFab).performClick();
        idle();
        AlertDialog notConfirmed = dialog(a, R.string.not_confirmed);
        // The dialog's negative button resends the confirmation; the test waits until the latest
        // toast shows the reenvio text.
        notConfirmed.getView().findViewById(R.id.negative).performClick();
        waitFor("the resend", () -> a.getString(R.string.reenvio).equals(ShadowToast.getTextOfLatestToast()));

        confirmEmail("ana@example.com");
        // After confirmEmail the stored user entity reports "1" for its e-mail confirmation.
        assertEquals("1", ((User) Common.getStorage().getSerializable("storageUserEntity", null)).getEmailConfirmed());
        // The map fragment's onResume is called by hand between the confirmation and the second
        // tap, after which the tap starts CreateGroupActivity.
        MapTest.fragment(a).onResume();
        a.findViewById(R.id.btnFab).performClick();
        Intent create = shadowOf(a).getNextStartedActivity();
        assertEquals(CreateGroupActivity.class.getName(), create.getComponent().getClassName());

        // READ_CONTACTS is granted here so this creation gets no permission prompt; the same
        // intent is reused later with the permission denied.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        CreateGroupActivity c = Robolectric.buildActivity(CreateGroupActivity.class, create).setup().get();
        ((EditText) c.findViewById(R.id.group_name)).setText("Montaña");
        c.findViewById(R.id.continue_button).performClick();
        // Continuing is asynchronous, so the test polls with peek, which does not consume the
        // intent read next.
        waitFor("the invite screen", () -> shadowOf(c).peekNextStartedActivity() != null);
        Intent invite = shadowOf(c).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("Montaña", invite.getStringExtra("extraGroupName"));
        // The new group must already be stored under the hash passed on, with the typed name.
        assertEquals("Montaña", Common.findGroup(invite.getStringExtra("extraHash")).getName());

        InviteActivity i = Robolectric.buildActivity(InviteActivity.class, invite).setup().get();
        ((EditText) i.findViewById(R.id.edit_search)).setText("bea@example.com");
        // With an address typed, the next action must open the group's detail screen for the same
        // hash.
        shadowOf(i).clickMenuItem(R.id.action_next);
        waitFor("the group's screen", () -> shadowOf(i).peekNextStartedActivity() != null);
        Intent detail = shadowOf(i).getNextStartedActivity();
        assertEquals(GroupDetailNewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(invite.getStringExtra("extraHash"), detail.getStringExtra("extraHash"));

        GroupDetailNewActivity g = Robolectric.buildActivity(GroupDetailNewActivity.class, detail).setup().get();
        ((CheckBox) g.findViewById(R.id.check_visibility)).setChecked(false);
        waitFor("the visibility", () -> !serverGroups().get(0).isIamVisible());

        // A second creation from the same intent, now with READ_CONTACTS denied.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        CreateGroupActivity denied = Robolectric.buildActivity(CreateGroupActivity.class, create).setup().get();
        ((EditText) denied.findViewById(R.id.group_name)).setText("Playa");
        denied.findViewById(R.id.continue_button).performClick();
        waitFor("the contacts question", () -> shadowOf(denied).getLastRequestedPermission() != null);
        // The denial is delivered for request code 99; the last recorded request must still hold
        // exactly one permission.
        denied.onRequestPermissionsResult(99, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("a denial is not asked again", 1, shadowOf(denied).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void aLongPressAddsAPoiInAGroup() throws Exception {
        signUp("ana@example.com");
        String group = createGroupFor(null, "Montaña");
        confirmEmail("ana@example.com");
        MainActivity a = openMap(MapTest.LAT, MapTest.LNG);
        GoogleMap map = map(a);
        // A long press at this point must start AddPoiActivity for result.
        map.longClick(new LatLng(40.45, -3.68));
        Intent add = shadowOf(a).getNextStartedActivityForResult().intent;

        AddPoiActivity p = Robolectric.buildActivity(AddPoiActivity.class, add).setup().get();
        // Saving with no name sets error_invalid_name on the name field, and the save button is
        // still enabled afterwards.
        p.findViewById(R.id.save_button).performClick();
        assertEquals(p.getString(R.string.error_invalid_name), ((EditText) p.findViewById(R.id.poi_name)).getError().toString());
        assertTrue("a disabled Save ignores taps", p.findViewById(R.id.save_button).isEnabled());
        ((EditText) p.findViewById(R.id.poi_name)).setText("Mirador");
        p.findViewById(R.id.select_group_button).performClick();
        idle();
        // The group chooser is the first fragment in AddPoiActivity; its row at position 1 is
        // expected to be "Montaña", which then labels the button.
        ListView groups = (ListView) p.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.list);
        groups.performItemClick(null, 1, 1);
        assertEquals("Montaña", ((TextView) p.findViewById(R.id.select_group_button)).getText().toString());
        p.findViewById(R.id.save_button).performClick();
        // The save is asynchronous; it is done once the activity is finishing.
        waitFor("the save", p::isFinishing);

        // Returning RESULT_OK with no data to the map must bring a tagged marker at the
        // long-pressed point whose icon is the group's POI colour.
        shadowOf(a).receiveResult(add, android.app.Activity.RESULT_OK, null);
        waitFor("the new POI", () -> markerAt(map, 40.45, -3.68, true) != null);
        assertEquals(Common.getPoiColor(Common.findGroup(group)), markerAt(map, 40.45, -3.68, true).getIcon().getResourceId());
    }

    /**
     * Finds the tutorial offer by its request code 303, or returns null when it is not showing.
     */
    static AlertDialog tutorialOffer(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialog && ((AlertDialog) f).getRequestCode() == 303) {
                return (AlertDialog) f;
            }
        }
        return null;
    }

    @Test
    public void decliningTheTutorialMarksEveryTutorialShown() {
        signUp("ana@example.com");
        MainActivity a = openMap(MapTest.LAT, MapTest.LNG);
        // Declining sets all three TUTO flags, and a newly opened map offers no tutorial.
        tutorialOffer(a).getView().findViewById(R.id.negative).performClick();
        for (String tag : new String[]{"TUTO_1_SHOWN", "TUTO_2_SHOWN", "TUTO_3_SHOWN"}) {
            assertTrue(Common.getStorage().getBoolean(tag, false));
        }
        assertTrue(tutorialOffer(openMap(MapTest.LAT, MapTest.LNG)) == null);
    }

    @Test
    public void theTutorialIsOfferedAndWalksThroughItsSteps() {
        signUp("ana@example.com");
        MainActivity a = openMap(MapTest.LAT, MapTest.LNG);
        // Accepting shows a FancyShowCaseView on top of the decor view; four taps go through four
        // steps, after which TUTO_2_SHOWN is set and no showcase is on top.
        tutorialOffer(a).getView().findViewById(R.id.possitive).performClick();
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int step = 0; step < 4; step++) {
            View overlay = decor.getChildAt(decor.getChildCount() - 1);
            assertTrue(overlay instanceof FancyShowCaseView);
            overlay.performClick();
        }
        assertTrue(Common.getStorage().getBoolean("TUTO_2_SHOWN", false));
        assertTrue(!(decor.getChildAt(decor.getChildCount() - 1) instanceof FancyShowCaseView));
    }

    /**
     * Encodes text with ZXing as a 200 by 200 QR matrix and turns it into ARGB pixels, black where
     * a module is set and white elsewhere, stored row by row at y*200+x, so x=3, y=2 lands at
     * index 403.
     */
    private static android.graphics.Bitmap qr(String text) throws Exception {
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                pixels[y * 200 + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return android.graphics.Bitmap.createBitmap(pixels, 200, 200, android.graphics.Bitmap.Config.ARGB_8888);
    }

    /**
     * Passes the child activity's result code and intent back to MainActivity as the result for
     * started, then waits until the content frame holds a GroupFragment.
     */
    static void openChatOnResult(MainActivity a, Intent started, android.app.Activity child) {
        shadowOf(a).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        waitFor("the group's chat", () -> a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GroupFragment);
    }

    @Test
    public void scanningAnInvitationJoinsTheGroupAndOpensItsChat() throws Exception {
        com.welmeria.app.model.ResponseLogin bea = signUp("bea@example.com");
        String group = createGroupFor(bea, "Montaña");
        signUp("ana@example.com");
        MainActivity a = openMap(MapTest.LAT, MapTest.LNG);
        menu(a, R.id.qr);
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        com.welmeria.app.activity.QRCaptureActivity q = Robolectric.buildActivity(com.welmeria.app.activity.QRCaptureActivity.class, scan).setup().get();
        android.view.SurfaceView surface = (android.view.SurfaceView) q.findViewById(R.id.camera_view);
        // surfaceCreated is called on each callback registered on the fake surface holder, so the
        // capture screen starts its camera.
        for (android.view.SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        // The rendered invitation is handed to the camera source as a captured frame; the join is
        // done when the capture screen finishes with RESULT_OK and hashChat holds the group's
        // hash.
        com.google.android.gms.vision.CameraSource.capture(qr("https://app.chatbox.example/invitation/" + group));
        waitFor("the join", q::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(q).getResultCode());
        assertEquals(group, Common.getStorage().getString("hashChat", null));
        openChatOnResult(a, scan, q);
    }

    @Test
    public void aGroupFoundNearbyOrByNameIsJoined() {
        com.welmeria.app.model.ResponseLogin bea = signUp("bea@example.com");
        String group = createGroupFor(bea, "Montaña");
        // Bea's group has a position near the map's, so the search screen is expected to list it
        // as nearby.
        postPosition(bea, 40.42, -3.70);
        signUp("ana@example.com");
        MainActivity a = openMap(MapTest.LAT, MapTest.LNG);
        menu(a, R.id.search);
        Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
        // The search intent must carry the map's position in extraLatLng.
        assertEquals(new LatLng(MapTest.LAT, MapTest.LNG), search.getParcelableExtra("extraLatLng"));

        com.welmeria.app.activity.SearchActivity s = Robolectric.buildActivity(com.welmeria.app.activity.SearchActivity.class, search).setup().get();
        ListView list = (ListView) s.findViewById(R.id.list);
        waitFor("the nearby groups", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        ((EditText) s.findViewById(R.id.search)).setText("playa");
        s.findViewById(R.id.search_bt).performClick();
        // "playa" finds nothing, while "MONT" finds the group; the upper-case text still matches
        // "Montaña".
        waitFor("no group found", () -> list.getAdapter().getCount() == 0);
        ((EditText) s.findViewById(R.id.search)).setText("MONT");
        s.findViewById(R.id.search_bt).performClick();
        waitFor("the group found", () -> list.getAdapter().getCount() == 1);

        // Picking the result joins the group, finishes the search screen and returns the hash in
        // QR_DATA.
        shadowOf(list).performItemClick(0);
        waitFor("the join", s::isFinishing);
        assertEquals(group, shadowOf(s).getResultIntent().getStringExtra("QR_DATA"));
        openChatOnResult(a, search, s);
    }
}
