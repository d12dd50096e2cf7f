/*
 * Robolectric tests of the main screen, where each test signs a user up, creates groups on the
 * server and builds MainActivity through main(). They then check the drawer's group list, a row's
 * visibility eye, row and menu navigation, and the "logout" broadcast. Results are read from the
 * views, from Common.getStorage() and from serverGroups(). Effects that come back asynchronously
 * are awaited with waitFor, and idle is called after clicks so that fragment changes have run
 * before the content frame is read.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.welmeria.app.AppTest;
import com.welmeria.app.R;
import com.welmeria.app.connection.ConnectionCrearGrupo;
import com.welmeria.app.connection.ConnectionMenuLat;
import com.welmeria.app.fragment.GroupFragment;
import com.welmeria.app.model.BodyCreateGroup;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseCrearGrupo;
import com.welmeria.app.model.ResponseMenu;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class MainTest extends AppTest {

    @Test
    public void theDrawerListsTheGroupsWithTheirColoursAndTheUser() {
        signUp("ana@example.com");
        createGroupFor(null, "Montaña");
        createGroupFor(null, "Playa");
        MainActivity a = main();
        // The count passed to drawer matches the number of groups created above.
        RecyclerView list = drawer(a, 2);
        // The first row is the group created first, so the list keeps creation order.
        assertEquals("Montaña", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        // The stored "groups" list is the source of each group's colour index checked below.
        ArrayList<GroupMenu> stored = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
        for (GroupMenu g : stored) {
            // The colour is derived from the hash: the absolute value of its String hashCode,
            // modulo 24, plus 1, giving a value from 1 to 24. For example, a hashCode of -50 gives
            // 50, then 50 % 24 = 2, and the colour is 3.
            assertEquals(Math.abs(g.getHash().hashCode()) % 24 + 1, g.getColor());
        }
        // The drawer header shows the alias, which is the part of the sign-up address before the
        // '@'.
        assertEquals("ana", ((TextView) a.findViewById(R.id.alias_user)).getText().toString());
    }

    @Test
    public void theEyeOfARowTurnsTheVisibilityInThatGroupOff() {
        signUp("ana@example.com");
        createGroupFor(null, "Montaña");
        MainActivity a = main();
        RecyclerView list = drawer(a, 1);
        // The eye is the row's visible child, not the row itself, since a click on the row opens
        // the chat.
        list.getChildAt(0).findViewById(R.id.visible).performClick();
        // The server answers first and the stored copy is updated after it, so each is awaited
        // separately; Common.findGroup reads the local copy.
        waitFor("the server", () -> !serverGroups().get(0).isIamVisible());
        waitFor("the stored groups", () -> !Common.findGroup(serverGroups().get(0).getHash()).isIamVisible());
    }

    @Test
    public void aRowOpensItsChatAndTheDrawerOpensMapSettingsAndProfile() {
        signUp("ana@example.com");
        createGroupFor(null, "Montaña");
        MainActivity a = main();
        RecyclerView list = drawer(a, 1);
        // A row click opens the group's chat fragment in content_frame, and idle lets the fragment
        // transaction commit before it is looked up.
        list.getChildAt(0).performClick();
        idle();
        GroupFragment chat = (GroupFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("Montaña", ((TextView) a.findViewById(R.id.title_text)).getText().toString());
        assertTrue(chat.isAdded());

        // The map replaces the chat under the tag "mapaFragment". Settings and profile are started
        // as activities instead, and each getNextStartedActivity call takes one intent off the
        // queue, so the second check sees the profile start.
        a.onClick(a.findViewById(R.id.map));
        idle();
        assertEquals("mapaFragment", a.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());
        a.onClick(a.findViewById(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onClick(a.findViewById(R.id.lin_user));
        assertEquals(ProfileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLogoutBroadcastEndsTheSession() {
        signUp("ana@example.com");
        MainActivity a = main();
        // Only the intent action "logout" is needed to trigger the session end.
        a.sendBroadcast(new Intent("logout"));
        idle();
        // Both session keys are cleared: the token string under storageUser and the user object
        // under storageUserEntity.
        waitFor("the session to end", () -> Common.getStorage().getString("storageUser", null) == null);
        assertNull(Common.getStorage().getSerializable("storageUserEntity", null));
        // The activity still holds its fragments, so the session is cleared before the screen is
        // torn down.
        assertFalse(a.getSupportFragmentManager().getFragments().isEmpty());
        waitFor("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        // The flow restarts at SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
