/*
 * Tests of SplashActivity's start-up paths: a launcher start, choosing the server, an invitation
 * link on a fresh install, and an invitation link for a signed-up user. launch builds the splash
 * with the given intent and runs idle so that its configuration dialog and first requests can
 * proceed. answer clicks one button of that dialog, found by TAG_CONFIGURATION_DIALOG. Each path
 * ends by awaiting the next started activity and checking the session keys in Common.getStorage().
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import com.welmeria.app.AppTest;
import com.welmeria.app.R;
import com.welmeria.app.connection.ConnectionCrearGrupo;
import com.welmeria.app.model.BodyCreateGroup;
import com.welmeria.app.model.ResponseCrearGrupo;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    private SplashActivity launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        idle();
        return splash;
    }

    /**
     * The dialog has to be shown already, which launch's idle ensures; idle after the click lets
     * the chosen path start.
     */
    private static void answer(SplashActivity splash, int button) {
        DialogFragment d = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag(SplashActivity.TAG_CONFIGURATION_DIALOG);
        ((AlertDialog) d.getDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void firstStartRegistersForPushGetsAnApiKeyAndOffersLogin() {
        SplashActivity splash = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A push token is stored during the launch, before the dialog is answered.
        assertNotNull(Common.getStorage().getString("pushToken", null));

        // The negative button skips the server choice and goes on to fetch an API key.
        answer(splash, DialogInterface.BUTTON_NEGATIVE);
        waitFor("the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(PreLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(Common.getStorage().getString("storageApiKey", null));
    }

    @Test
    public void choosingTheServerDropsTheSession() {
        signUp("ana@example.com");
        SplashActivity splash = launch(new Intent(Intent.ACTION_MAIN));
        answer(splash, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the configuration screen for a result. The same start also
        // sits in the plain queue and is taken off, so the later check sees the next screen.
        Intent config = shadowOf(splash).getNextStartedActivityForResult().intent;
        shadowOf(splash).getNextStartedActivity();

        ServicesConfigurationActivity services = Robolectric.buildActivity(ServicesConfigurationActivity.class, config).setup().get();
        ((Spinner) services.findViewById(R.id.url_spinner)).setSelection(0);
        services.findViewById(R.id.possitive).performClick();
        assertTrue(services.isFinishing());
        shadowOf(splash).receiveResult(config, shadowOf(services).getResultCode(), null);

        waitFor("the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(PreLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Changing the server drops the user token but leaves a new API key.
        assertNull(Common.getStorage().getString("storageUser", null));
        assertNotNull(Common.getStorage().getString("storageApiKey", null));
    }

    @Test
    public void anInvitationLinkOnAFreshInstallGetsAnApiKeyAndOffersLogin() {
        // With no user signed up, an invitation link leads to the login offer after an API key is
        // fetched.
        SplashActivity splash = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.chatbox.example/invitation/abc123")));
        waitFor("the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(PreLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(Common.getStorage().getString("storageApiKey", null));
    }

    @Test
    public void anInvitationLinkJoinsTheGroup() {
        ResponseLogin owner = signUp("owner@example.com");
        final String[] hash = new String[1];
        // The group is created as the owner through a direct request that is awaited. The hash
        // goes into an array because the lambda can only write to an effectively final variable.
        as(owner, () -> {
            Outcome o = new Outcome();
            ConnectionCrearGrupo conn = new ConnectionCrearGrupo(app(), null, o);
            conn.setBody(new BodyCreateGroup("Montaña"));
            conn.request();
            hash[0] = ((ResponseCrearGrupo) o.await()).getHash();
        });
        // A second user signs up and becomes the one who opens the link.
        signUp("guest@example.com");

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.chatbox.example/invitation/" + hash[0]));
        SplashActivity splash = launch(link);
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Opening the link leads to MainActivity with the group's hash and name stored for its
        // chat.
        assertEquals(hash[0], Common.getStorage().getString("hashChat", null));
        assertEquals("Montaña", Common.getStorage().getString("nameChat", null));
    }
}
