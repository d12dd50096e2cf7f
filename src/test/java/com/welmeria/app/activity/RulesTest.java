/*
 * Tests of per-group rules on visibility, chat and POIs. group builds a GroupMenu in memory whose
 * name equals its hash, with the given visibility mode and system flag. The first test drives
 * AdapterGroupLatRecycler directly by creating and binding a view holder for each row and counting
 * its callbacks. The other tests either change a server group locally before passing it to a
 * screen and then use settle and the server's data to show that nothing was sent, or store groups
 * for AddPoiActivity to offer.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.welmeria.app.AppTest;
import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterGroupLatRecycler;
import com.welmeria.app.fragment.ChatTest;
import com.welmeria.app.fragment.dialog.ListDialog;
import com.welmeria.app.model.BodyVisibilityGroup;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class RulesTest extends AppTest {

    /**
     * The name is set equal to the hash, so the POI test can find a group by its name.
     */
    private static GroupMenu group(String hash, String visibility, boolean system) {
        GroupMenu g = new GroupMenu();
        g.setHash(hash);
        g.setName(hash);
        g.setVisibility(visibility);
        g.setSystem(system);
        g.setVisibilityDeltaTime(15);
        return g;
    }

    @Test
    public void aSystemVisibilityChangesOnlyForSystemMembersAndATemporaryOneIsTimed() {
        GroupMenu fixed = group("fixed", "system", false);
        GroupMenu temporary = group("temporary", "systemTemporarilyVisible", true);
        GroupMenu free = group("free", null, false);
        // timed records the menu argument of each callback and changes[0] counts the calls; an
        // array lets the anonymous listener update the count.
        final ArrayList<GroupMenu> timed = new ArrayList<>();
        final int[] changes = {0};
        AdapterGroupLatRecycler adapter = new AdapterGroupLatRecycler(app(), new AdapterGroupLatRecycler.OnVisibilityChange() {
            @Override
            public void onVisibilityChanged(BodyVisibilityGroup body, ArrayList<Object> hashs, GroupMenu menu) {
                changes[0]++;
                timed.add(menu);
            }

            @Override
            public void onNavItemSelected(int id) {
            }
        }, new ArrayList<>(Arrays.asList(fixed, temporary, free)));
        FrameLayout parent = new FrameLayout(app());
        RecyclerView.Adapter rows = adapter;
        // Each row is bound and its eye clicked in order. The fixed row (visibility "system", not
        // a system member) shows a toast and makes no callback. The temporary row
        // ("systemTemporarilyVisible", a system member) calls back with its own GroupMenu. The
        // free row (null visibility) calls back with a null menu. That gives two calls, with
        // temporary first and null second.
        for (int i = 0; i < 3; i++) {
            RecyclerView.ViewHolder h = rows.createViewHolder(parent, 0);
            rows.bindViewHolder(h, i);
            h.itemView.findViewById(R.id.visible).performClick();
        }
        // This is the latest toast although the fixed row was clicked first, so the other two
        // clicks showed none.
        assertEquals("No se puede cambiar la visibilidad en este grupo", ShadowToast.getTextOfLatestToast());
        assertEquals(2, changes[0]);
        assertSame(temporary, timed.get(0));
        assertNull(timed.get(1));
        // The temporarily visible group is switched to visible locally.
        assertTrue(temporary.isIamVisible());
    }

    @Test
    public void aGroupWhoseVisibilityIsFixedKeepsItInItsScreen() throws Exception {
        signUp("ana@example.com");
        String hash = createGroupFor(null, "Montaña");
        confirmEmail("ana@example.com");
        GroupMenu g = serverGroups().get(0);
        // The mode is changed only on the local copy that is passed to the screen as the "group"
        // extra.
        g.setVisibility("system");
        Intent i = new Intent().putExtra("extraHash", hash).putExtra("extraGroupName", "Montaña").putExtra("group", g);
        GroupDetailNewActivity a = Robolectric.buildActivity(GroupDetailNewActivity.class, i).setup().get();
        CheckBox visible = (CheckBox) a.findViewById(R.id.check_visibility);
        // The checkbox is checked once membership has loaded. Unchecking it afterwards is reverted
        // at once and shows the visibility_requirede toast.
        waitFor("the membership", visible::isChecked);
        visible.setChecked(false);
        assertTrue(visible.isChecked());
        assertEquals(a.getString(R.string.visibility_requirede), ShadowToast.getTextOfLatestToast());
        settle();
        // settle lets any request run, and the server still reports the user as visible.
        assertTrue(serverGroups().get(0).isIamVisible());
    }

    @Test
    public void nobodyWritesInAGroupClosedToChat() throws Exception {
        signUp("ana@example.com");
        String hash = createGroupFor(null, "Avisos");
        confirmEmail("ana@example.com");
        MainActivity a = main();
        GroupMenu closed = serverGroups().get(0);
        // chatData "nobody" is set on the menu passed to selectFragment, which opens the chat for
        // that group.
        closed.setChatData("nobody");
        a.selectFragment(0, closed);
        idle();
        ((EditText) a.findViewById(R.id.text)).setText("Hola");
        a.findViewById(R.id.send).performClick();
        // Sending is refused with the permission_chat toast, and after settle the server holds no
        // message for the group.
        assertEquals(a.getString(R.string.permission_chat), ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(ChatTest.messages(hash).isEmpty());
    }

    @Test
    public void aPoiGoesOnlyInAGroupThatTakesPois() {
        signUp("ana@example.com");
        GroupMenu open = group("open", null, false);
        GroupMenu closed = group("closed", null, false);
        closed.setPoiData("nobody");
        GroupMenu system = group("system", null, false);
        system.setPoiData("system");
        // Three groups are stored under "groups", which AddPoiActivity reads for its group dialog.
        // The list ends with two entries, so at least one group is left out by its poi rule.
        Common.getStorage().putSerializable("groups", new ArrayList<>(Arrays.asList(open, closed, system)));
        Intent i = new Intent().putExtra("extraLatLng", new com.google.android.gms.maps.model.LatLng(40.4, -3.7));
        AddPoiActivity p = Robolectric.buildActivity(AddPoiActivity.class, i).setup().get();
        p.findViewById(R.id.select_group_button).performClick();
        idle();
        ListView list = (ListView) shown(p, ListDialog.class).getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("open", ((GroupMenu) list.getAdapter().getItem(1)).getName());
    }
}
