/*
 * Drives the sign-up, login, password-reminder and entry screens through their buttons and checks
 * where each one leads: which activity starts next, which toast appears and what session data ends
 * up in Common's storage. Accounts come from signUp and the waiting helpers from AppTest. next()
 * takes each started intent off the queue in turn, so a test can follow one screen into the next
 * by building it from that intent.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welmeria.app.AppTest;
import com.welmeria.app.R;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * Peeking inside waitFor does not consume the start, and taking it afterwards means a second
     * call only sees a later start.
     */
    private static Intent next(Activity from) {
        waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The same value goes into all three terms boxes, so passing false leaves every one of them
     * unchecked.
     */
    private RegisterActivity registerForm(String email, String password, boolean terms) {
        apiKey();
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.email, email);
        type(a, R.id.password, password);
        for (int id : new int[]{R.id.terms_check1, R.id.terms_check2, R.id.terms_check3}) {
            ((CheckBox) a.findViewById(id)).setChecked(terms);
        }
        return a;
    }

    @Test
    public void registeringWithAnEmailKeepsTheSessionAndCompletesTheProfile() {
        RegisterActivity a = registerForm("Ana@Example.com", "secret1", true);
        a.findViewById(R.id.email_register_button).performClick();
        assertEquals(Register2Activity.class.getName(), next(a).getComponent().getClassName());
        // After a successful registration the user entity, its hash and the session string are all
        // stored, and the address typed in mixed case comes back lowercased.
        User user = (User) Common.getStorage().getSerializable("storageUserEntity", null);
        assertEquals("ana@example.com", user.getEmail());
        assertEquals(user.getHash(), Common.getStorage().getString("storageUserHash", null));
        assertNotNull(Common.getStorage().getString("storageUser", null));
    }

    @Test
    public void registeringChecksTheFormAndRefusesAKnownEmail() {
        // "1234" is marked on the password field, while "secret1" passes the form checks in the
        // later forms.
        RegisterActivity a = registerForm("ana@example.com", "1234", true);
        a.findViewById(R.id.email_register_button).performClick();
        assertNotNull(((EditText) a.findViewById(R.id.password)).getError());
        a = registerForm("ana@example.com", "secret1", false);
        a.findViewById(R.id.email_register_button).performClick();
        // With the terms unchecked, the error sits on the third terms box; settle() gives any
        // start time to happen before the test checks that none did.
        assertNotNull(((CheckBox) a.findViewById(R.id.terms_check3)).getError());
        settle();
        assertNull(shadowOf(a).getNextStartedActivity());

        // Once the address is registered through signUp, a valid form reaches the server and is
        // refused with a toast.
        signUp("ana@example.com");
        a = registerForm("ana@example.com", "secret1", true);
        a.findViewById(R.id.email_register_button).performClick();
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.register_ko), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeringWithFacebookHandsItsProfileOn() {
        // The Facebook button works with an empty form and unchecked terms; the profile it fetched
        // travels on as the facebookUser extra, with the birthday in month/day/year form.
        RegisterActivity a = registerForm("", "", false);
        a.findViewById(R.id.email_register_button_fb).performClick();
        Intent register2 = next(a);
        User fb = (User) register2.getSerializableExtra("facebookUser");
        assertEquals("female", fb.getGender());
        assertEquals("03/14/1990", fb.getBirthday());

        // Building the profile screen from that same intent is what pre-fills the gender; saving
        // with a typed alias leads to the main screen and stores the alias as the user name.
        Register2Activity profile = Robolectric.buildActivity(Register2Activity.class, register2).setup().get();
        assertEquals("female", ((EditText) profile.findViewById(R.id.gender)).getText().toString());
        type(profile, R.id.alias, "Lucía");
        profile.findViewById(R.id.save_button).performClick();
        assertEquals(MainActivity.class.getName(), next(profile).getComponent().getClassName());
        assertEquals("Lucía", ((User) Common.getStorage().getSerializable("storageUserEntity", null)).getUserName());
    }

    @Test
    public void theTermsOpenInAPage() {
        RegisterActivity a = registerForm("", "", false);
        a.findViewById(R.id.terms_text2).performClick();
        Intent web = next(a);
        // The page screen is built from the started intent; both the address it loaded and its
        // action-bar title are checked.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, web).setup().get();
        assertEquals("http://www.legal-site.example/legal/politicaprivacidad.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(a.getString(R.string.s_terms2), page.getSupportActionBar().getTitle());
    }

    @Test
    public void loggingInKeepsTheSessionAndAWrongPasswordIsRefused() {
        signUp("ana@example.com");
        // Removing the two session keys logs out locally while the account stays known to the
        // server.
        Common.getStorage().remove("storageUser");
        Common.getStorage().remove("storageUserEntity");

        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.email, "ana@example.com");
        type(a, R.id.password, "wrong1");
        a.findViewById(R.id.email_login_button).performClick();
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.login_ko), ShadowToast.getTextOfLatestToast());
        assertNull(Common.getStorage().getString("storageUser", null));

        type(a, R.id.password, "secret1");
        a.findViewById(R.id.email_login_button).performClick();
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        assertNotNull(Common.getStorage().getString("storageUser", null));
        assertEquals("ana@example.com", ((User) Common.getStorage().getSerializable("storageUserEntity", null)).getEmail());
    }

    @Test
    public void loggingInWithFacebookFindsTheFacebookAccount() {
        RegisterActivity r = registerForm("", "", false);
        r.findViewById(R.id.email_register_button_fb).performClick();
        next(r);
        // Only the hash is kept. The session key and the Facebook SDK's active session are
        // cleared, and logging in through Facebook must give back the same hash.
        String hash = Common.getStorage().getString("storageUserHash", null);
        Common.getStorage().remove("storageUser");
        com.facebook.Session.setActiveSession(null);

        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.email_login_button_fb).performClick();
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals(hash, Common.getStorage().getString("storageUserHash", null));
    }

    @Test
    public void aForgottenPasswordIsSentOnlyForAKnownEmail() {
        signUp("ana@example.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot).performClick();
        ForgotActivity a = Robolectric.buildActivity(ForgotActivity.class, next(login)).setup().get();

        type(a, R.id.email, "nobody@example.com");
        a.findViewById(R.id.send_button).performClick();
        waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.forgot_ko), ShadowToast.getTextOfLatestToast());
        // An unknown address is refused with a toast and the screen stays open; a known one closes
        // the screen, so the test waits on isFinishing.
        assertFalse(a.isFinishing());

        type(a, R.id.email, "ana@example.com");
        a.findViewById(R.id.send_button).performClick();
        waitFor("the answer", a::isFinishing);
        assertEquals(a.getString(R.string.forgot_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prologinLeadsToLoginAndRegister() {
        PreLoginActivity a = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
        a.findViewById(R.id.login_button).performClick();
        // Each next() call takes one start off the queue, so the second check sees the register
        // screen; the screen is expected to be finishing after the register button.
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
        a.findViewById(R.id.register_button).performClick();
        assertEquals(RegisterActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
