/*
 * Tests of ProfileActivity and the screens it leads to: saving the alias, listing and deleting the
 * user's own POIs, the notification sound switch, changing the password and then logging in with
 * it, logging out, and MapActivity showing the map. myPois counts the user's POIs by asking the
 * server directly through ConnectionMyPois and blocking on an Outcome until the parsed answer
 * arrives. Assertions read the views, the toasts and the keys in Common.getStorage().
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.framework.library.view.LinearGrowingView;
import com.welmeria.app.AppTest;
import com.welmeria.app.R;
import com.welmeria.app.connection.ConnectionCrearPoi;
import com.welmeria.app.connection.ConnectionMyPois;
import com.welmeria.app.fragment.dialog.PasswordDialog;
import com.welmeria.app.model.BodyPoi;
import com.welmeria.app.model.ResponsePoi;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfileTest extends AppTest {

    /**
     * Each call sends a new request, so inside waitFor the server is polled until the count
     * reaches the expected value.
     */
    private static int myPois() {
        Outcome o = new Outcome();
        new ConnectionMyPois(app(), null, o).request();
        return ((ResponsePoi) o.await()).getPois().size();
    }

    @Test
    public void editingTheProfileKeepsTheStoredUserCurrent() {
        signUp("ana@example.com");
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("ana@example.com", ((TextView) a.findViewById(R.id.mail)).getText().toString());
        ((EditText) a.findViewById(R.id.alias)).setText("Anita");
        a.findViewById(R.id.save_button).performClick();
        // The wait is on the stored user entity, not on the field, so it passes only once the
        // server's answer has been saved locally.
        waitFor("the save", () -> "Anita".equals(((User) Common.getStorage().getSerializable("storageUserEntity", null)).getUserName()));
        assertEquals(a.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // Saving shows a toast and keeps the profile open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void theUsersOwnPoisAreListedAndDeleted() {
        signUp("ana@example.com");
        addPoi("Fuente", null);
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        LinearGrowingView list = (LinearGrowingView) a.findViewById(R.id.pois);
        // The adapter is set once the POIs arrive, but its rows are added later, so both are
        // awaited before the delete button in the first row is clicked.
        waitFor("the POIs", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        waitFor("the rows", () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        // The server is checked first, then the list, and then the empty-list message has to
        // become visible.
        waitFor("the deletion", () -> myPois() == 0);
        waitFor("the list", () -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_no_pois).getVisibility());
    }

    @Test
    public void thePasswordAndTheSoundOfNotificationsChange() {
        signUp("ana@example.com");
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((CheckBox) a.findViewById(R.id.sound_notif)).setChecked(false);
        assertFalse(Common.getStorage().getBoolean("soundNotif", true));

        a.findViewById(R.id.change_password).performClick();
        idle();
        PasswordDialog d = shown(a, PasswordDialog.class);
        // The dialog's two password fields are set directly and hold the same value, which the
        // positive button needs in order to save.
        d.mEditPass.setText("newpass");
        d.mEditConfirm.setText("newpass");
        d.getView().findViewById(R.id.possitive).performClick();
        waitFor("the save", () -> a.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));

        // The new password is proven by a fresh LoginActivity: the login succeeded once it starts
        // another activity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("ana@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("newpass");
        login.findViewById(R.id.email_login_button).performClick();
        waitFor("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
    }

    @Test
    public void loggingOutEndsTheSessionAndStartsOver() {
        signUp("ana@example.com");
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Logging out starts SplashActivity and removes both session keys.
        a.findViewById(R.id.logout_button).performClick();
        waitFor("the splash screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(Common.getStorage().getString("storageUser", null));
        assertNull(Common.getStorage().getSerializable("storageUserEntity", null));
    }

    @Test
    public void theMapDestinationShowsTheMap() {
        signUp("ana@example.com");
        MapActivity a = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("source_activity", "x")).setup().get();
        idle();
        // The MapActivity puts the map fragment in content_frame under the tag "mapaFragment".
        assertEquals("mapaFragment", a.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());
    }
}
