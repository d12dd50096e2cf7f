/*
 * Opens the group detail screen for a group built through AppTest's helpers, with two members and
 * one POI, and exercises its controls. These cover renaming, the visibility, map and sound boxes,
 * inviting and removing members, leaving or deleting the group, the POIs and a member's profile.
 * Outcomes are checked on screen and against the server through serverGroups() and members().
 * members() sends a ConnectionUsersGroup request and blocks on its Outcome. Each test calls open()
 * first, which fills the three fields the test then uses.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.framework.library.view.LinearGrowingView;
import com.google.android.gms.maps.model.LatLng;
import com.welmeria.app.AppTest;
import com.welmeria.app.R;
import com.welmeria.app.connection.ConnectionUsersGroup;
import com.welmeria.app.fragment.MapActionsTest;
import com.welmeria.app.fragment.MapTest;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.fragment.dialog.GroupNameDialog;
import com.welmeria.app.fragment.dialog.InviteDialog;
import com.welmeria.app.model.GroupAttender;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.model.ResponseUsersGroup;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class GroupDetailTest extends AppTest {

    /**
     * Set by open(): the two signed-up accounts and the hash of the group it creates.
     */
    ResponseLogin bea, ana;
    String group;

    /**
     * Blocks on the Outcome until the member list arrives. It is used with the private chat's hash
     * too, not only with a group's.
     */
    static List<GroupAttender> members(String group) {
        Outcome o = new Outcome();
        new ConnectionUsersGroup(app(), null, o, group).request();
        return ((ResponseUsersGroup) o.await()).getUsers();
    }

    /**
     * Ana's group (she administers it) with Bea in it and Ana's POI; its screen open, as the
     * chat's menu opens it.
     */
    GroupDetailNewActivity open(boolean anaAdmin) throws Exception {
        bea = signUp("bea@example.com");
        ana = signUp("ana@example.com");
        // The flag chooses which account creates the group and which one joins it; whatever the
        // flag, the e-mail is confirmed only for the account signed up second.
        group = createGroupFor(anaAdmin ? ana : bea, "Montaña");
        join(anaAdmin ? bea : ana, group);
        addPoi("Fuente", group);
        confirmEmail("ana@example.com");
        serverGroups();
        main();
        GroupMenu g = Common.findGroup(group);
        // The GroupMenu read back from Common's storage is passed as an extra together with the
        // hash and the name.
        Intent i = new Intent().putExtra("extraHash", group).putExtra("extraGroupName", "Montaña").putExtra("group", g);
        GroupDetailNewActivity a = Robolectric.buildActivity(GroupDetailNewActivity.class, i).setup().get();
        LinearGrowingView users = (LinearGrowingView) a.findViewById(R.id.users);
        // Members load asynchronously, so the test waits for an adapter and at least two drawn
        // rows.
        waitFor("the members", () -> users.getAdapter() != null && users.getChildCount() >= 2);
        return a;
    }

    /**
     * Waits only for a first row, so callers that need a later index wait on the child count
     * before calling it.
     */
    static View row(GroupDetailNewActivity a, int list, int i) {
        LinearGrowingView v = (LinearGrowingView) a.findViewById(list);
        waitFor("the rows", () -> v.getAdapter() != null && v.getChildCount() > 0);
        return v.getChildAt(i);
    }

    @Test
    public void membersAndPoisAreShownAndTheAdminRenamesTheGroup() throws Exception {
        GroupDetailNewActivity a = open(true);
        // With open(true) the list shows both members and the single POI, and the edit control is
        // visible.
        assertEquals(2, ((LinearGrowingView) a.findViewById(R.id.users)).getAdapter().getCount());
        LinearGrowingView pois = (LinearGrowingView) a.findViewById(R.id.pois);
        waitFor("the POIs", () -> pois.getAdapter() != null && pois.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit).getVisibility());

        a.findViewById(R.id.group_name_bt).performClick();
        idle();
        GroupNameDialog d = shown(a, GroupNameDialog.class);
        // The dialog's field is set directly and its positive button pressed; the new name must
        // appear first on the screen's button and then on the server.
        d.mEditName.setText("Sierra");
        d.getView().findViewById(R.id.possitive).performClick();
        waitFor("the new name", () -> "Sierra".equals(((Button) a.findViewById(R.id.group_name_bt)).getText().toString()));
        assertEquals("Sierra", serverGroups().get(0).getName());
    }

    @Test
    public void visibilityMapAndSoundAreSetForThisGroup() throws Exception {
        // Each unchecked box is awaited on the server, and then both flags are awaited in the
        // stored group.
        GroupDetailNewActivity a = open(false);
        ((CheckBox) a.findViewById(R.id.check_visibility)).setChecked(false);
        waitFor("the visibility", () -> !serverGroups().get(0).isIamVisible());
        ((CheckBox) a.findViewById(R.id.check_map)).setChecked(false);
        waitFor("the map flag", () -> !serverGroups().get(0).isShowedMap());
        waitFor("the stored group", () -> !Common.findGroup(group).isShowedMap() && !Common.findGroup(group).isIamVisible());

        ((CheckBox) a.findViewById(R.id.sound_push)).setChecked(false);
        assertFalse(Common.findGroup(group).isSound());
        assertFalse("the sound box keeps the new visibility", Common.findGroup(group).isIamVisible());
    }

    @Test
    public void anUnconfirmedEmailOrNoStoredGroupsOrNoContactsChangeNothing() throws Exception {
        Intent i = open(false).getIntent();
        com.welmeria.app.model.User me = (com.welmeria.app.model.User) Common.getStorage().getSerializable("storageUserEntity", null);
        // An empty confirmation value and no stored groups are set up before a second screen is
        // built from the first one's intent.
        me.setEmailConfirmed("");
        Common.getStorage().putSerializable("storageUserEntity", me);
        Common.getStorage().remove("groups");
        GroupDetailNewActivity a = Robolectric.buildActivity(GroupDetailNewActivity.class, i).setup().get();
        LinearGrowingView users = (LinearGrowingView) a.findViewById(R.id.users);
        waitFor("the members", () -> users.getAdapter() != null && users.getChildCount() >= 2);
        CheckBox visible = (CheckBox) a.findViewById(R.id.check_visibility);
        boolean was = visible.isChecked();
        // The click must be undone, leaving the box as it was, and an AlertDialog must show; the
        // sound click afterwards only has to not throw.
        visible.performClick();
        idle();
        assertEquals("the box goes back", was, visible.isChecked());
        assertTrue(shown(a, AlertDialog.class) != null);
        a.findViewById(R.id.sound_push).performClick();

        // A READ_CONTACTS denial delivered with request code 99 must not lead to a new permission
        // request.
        a.onRequestPermissionsResult(99, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertNull("a denial is not asked again", shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void theAdminInvitesAndRemovesMembers() throws Exception {
        GroupDetailNewActivity a = open(true);
        // With contacts access already granted, the add item is expected to start the invite
        // screen directly.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(a).clickMenuItem(R.id.action_add);
        Intent invite = shadowOf(a).getNextStartedActivity();
        InviteActivity i = Robolectric.buildActivity(InviteActivity.class, invite).setup().get();
        i.findViewById(R.id.add_users).performClick();
        idle();
        InviteDialog d = shown(i, InviteDialog.class);
        d.mEdit1.setText("carla@example.com");
        // One invalid address in the dialog rejects the whole entry with a toast; clearing that
        // address lets the valid one through.
        d.mEdit2.setText("not an e-mail");
        d.getView().findViewById(R.id.possitive).performClick();
        assertEquals(i.getString(R.string.error_invalid_emails), ShadowToast.getTextOfLatestToast());
        d.mEdit2.setText("");
        d.getView().findViewById(R.id.possitive).performClick();
        shadowOf(i).clickMenuItem(R.id.action_next);
        waitFor("the invitation", i::isFinishing);
        // Once the invite screen closes, the server lists three members, with the invited address
        // at index 2.
        assertEquals(3, members(group).size());
        assertEquals("carla@example.com", members(group).get(2).getEmail());

        // Calling onResume by hand is followed by a third row appearing, whose delete button is
        // then used.
        a.onResume();
        waitFor("three members", () -> ((LinearGrowingView) a.findViewById(R.id.users)).getChildCount() == 3);
        row(a, R.id.users, 2).findViewById(R.id.delete).performClick();
        waitFor("the removal", () -> members(group).size() == 2);
        assertEquals(a.getString(R.string.user_deleted, "carla@example.com"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMemberLeavesTheGroup() throws Exception {
        GroupDetailNewActivity a = open(false);
        // A chat list is stored under the group's chat key so that leaving can be seen to remove
        // it.
        Common.getStorage().putSerializable("chat_" + group, new java.util.ArrayList<>());
        assertEquals(View.VISIBLE, a.findViewById(R.id.leave_button).getVisibility());
        a.findViewById(R.id.leave_button).performClick();
        idle();
        AlertDialog sure = shown(a, AlertDialog.class);
        sure.getView().findViewById(R.id.possitive).performClick();
        waitFor("the main screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        as(bea, () -> assertEquals(1, members(group).size()));
        // The group's stored chat list is gone after leaving.
        assertNull(Common.getStorage().getSerializable("chat_" + group, null));
    }

    @Test
    public void theAdminDeletesTheGroupForAllItsMembers() throws Exception {
        GroupDetailNewActivity a = open(true);
        a.findViewById(R.id.remove_button).performClick();
        idle();
        // Confirming the deletion leads to the main screen, and the group is gone from the server.
        shown(a, AlertDialog.class).getView().findViewById(R.id.possitive).performClick();
        waitFor("the main screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(serverGroups().isEmpty());
        as(bea, () -> assertTrue(serverGroups().isEmpty()));
    }

    @Test
    public void aPoiIsDeletedOrShownOnTheMap() throws Exception {
        GroupDetailNewActivity a = open(true);
        // A second POI is added on the server and onResume is called to reload the list; deleting
        // the first row must leave one.
        addPoi("Mirador", group);
        a.onResume();
        LinearGrowingView pois = (LinearGrowingView) a.findViewById(R.id.pois);
        waitFor("the POIs", () -> pois.getAdapter() != null && pois.getAdapter().getCount() == 2 && pois.getChildCount() > 0);
        pois.getChildAt(0).findViewById(R.id.delete).performClick();
        waitFor("one POI", () -> pois.getAdapter().getCount() == 1 && pois.getChildCount() > 0);

        ((android.support.design.widget.TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        tap(pois, 5, 5);
        assertTrue(a.isFinishing());
        LatLng at = Common.getStorage().getParcelable("poiPosition", LatLng.class, null);
        assertEquals(new LatLng(40.4168, -3.7038), at);
        // Opening the map reads the stored position once: the camera moves there and the key is
        // removed.
        MainActivity main = openMap(MapTest.LAT, MapTest.LNG);
        assertEquals(at, MapTest.map(main).getCameraTarget());
        assertNull(Common.getStorage().getParcelable("poiPosition", LatLng.class, null));
    }

    @Test
    public void aMembersProfileOffersAPrivateChatAndLetsThemSeeMe() throws Exception {
        GroupDetailNewActivity a = open(true);
        ((TextView) row(a, R.id.users, 1).findViewById(R.id.txt_name)).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertTrue(profile.getBooleanExtra("fromGroup", false));

        UserDetailActivity u = Robolectric.buildActivity(UserDetailActivity.class, profile).setup().get();
        waitFor("the profile", () -> "bea".equals(((TextView) u.findViewById(R.id.alias)).getText().toString()));
        assertEquals("bea@example.com", ((TextView) u.findViewById(R.id.mail)).getText().toString());
        assertEquals(View.VISIBLE, u.findViewById(R.id.visibility).getVisibility());
        // The visibility control shows for a group member, and tapping it gives a toast naming
        // that member.
        u.findViewById(R.id.visibility).performClick();
        waitFor("the change", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("bea"));

        u.findViewById(R.id.chat_button).performClick();
        waitFor("the private chat", () -> shadowOf(u).peekNextStartedActivity() != null);
        Intent main = shadowOf(u).getNextStartedActivity();
        // Starting a private chat goes back to the main screen with newChat set and stores the
        // chat's hash under hashChat; that chat has exactly two users.
        assertTrue(main.getBooleanExtra("newChat", false));
        String pair = Common.getStorage().getString("hashChat", null);
        assertEquals(2, members(pair).size());
    }
}
