/*
 * Tests of SettingsActivity and AboutActivity. The language test picks entries from a two-item
 * ListDialog and builds a new SettingsActivity after each choice, because the change is checked
 * only on a freshly created screen. The other test follows each settings row to the activity it
 * starts and checks the extras and storage it leaves, ending with the toolbar's navigation button
 * returning to MainActivity.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welmeria.app.AppTest;
import com.welmeria.app.R;
import com.welmeria.app.fragment.dialog.ListDialog;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {

    @Test
    public void choosingALanguageShowsTheScreensInIt() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        c.get().findViewById(R.id.language).performClick();
        idle();
        ListView list = (ListView) shown(c.get(), ListDialog.class).getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 is chosen with a null view. The new language is then seen in the title of a
        // newly built settings screen.
        list.performItemClick(null, 0, 0);
        idle();
        SettingsActivity spanish = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Ajustes", spanish.getSupportActionBar().getTitle());

        spanish.findViewById(R.id.language).performClick();
        idle();
        ((ListView) shown(spanish, ListDialog.class).getView().findViewById(R.id.list)).performItemClick(null, 1, 1);
        SettingsActivity english = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Settings", english.getSupportActionBar().getTitle());
    }

    @Test
    public void theSettingsOpenAboutTermsTheNumberAndTheTutorial() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.terms1).performClick();
        Intent web = shadowOf(s).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.legal-site.example/legal/condicionesuso.html", web.getStringExtra("url"));
        s.findViewById(R.id.phone_number).performClick();
        assertEquals(setNumberPhone.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // The flag is set to true first, so that its reset to false by the tutorial row can be
        // seen; it is read with a default of true.
        Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
        s.findViewById(R.id.tutorial).performClick();
        assertFalse(Common.getStorage().getBoolean("TUTO_2_SHOWN", true));
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        s.findViewById(R.id.about).performClick();
        // The about screen is built from the intent that settings started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals("v.1.4.2", ((TextView) about.findViewById(R.id.ab_version)).getText().toString());
        about.findViewById(R.id.mail).performClick();
        // The mail intent is wrapped in a chooser and read from its EXTRA_INTENT; the address is
        // the first recipient.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@sample-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        about.findViewById(R.id.web).performClick();
        assertEquals("http://www.sample-app.example", shadowOf(about).getNextStartedActivity().getDataString());

        android.support.v7.widget.Toolbar bar = (android.support.v7.widget.Toolbar) s.findViewById(R.id.appbar);
        // The toolbar's navigation button is found by its type, not by an id. Clicking it starts
        // MainActivity and finishes settings.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }
}
