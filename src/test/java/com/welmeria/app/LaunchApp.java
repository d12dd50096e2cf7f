/*
 * Starts whichever activity the manifest declares for the launcher and lets the main looper run
 * for two seconds. It then draws the activity window, plus any dialog still showing, into one
 * bitmap, and gathers their texts with collectTexts in the same order. Nothing is asserted, so the
 * run fails only if a step throws.
 */
package com.welmeria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way the device's launcher does, against the server of the first base URL
 * (the backend stand-in, started first), and writes what the screen then shows: its texts to the
 * output and to target/app-screen.txt, and a picture to target/app-screen.png. The README has the
 * command; a plain "mvn test" does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Limiting the query to the app's own package keeps other packages' launcher activities
        // out of the result.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first match is taken; if no launcher activity is declared, get(0) throws here.
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // The explicit intent is what the activity then sees through getIntent(), as after a real
        // launch.
        launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        // The class is known only by its manifest name, so it is loaded by reflection and the cast
        // cannot be checked; setup() takes it through create, start and resume.
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(entry.activityInfo.name), launcher).setup().get();
        // Idling every 50 ms for two seconds of wall time (about 40 rounds) lets replies posted
        // from background threads arrive and be handled before the screen is captured.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        // Only the latest dialog counts, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        View screen = windows.get(0);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        StringBuilder texts = new StringBuilder(entry.activityInfo.name + "\n");
        for (View window : windows) {
            if (window != screen) {
                // A dialog is drawn over the screen after dimming it with black at alpha 0x99 and
                // centring the canvas; e.g. a 400×300 dialog on a 480×800 screen is shifted by
                // (40, 250).
                canvas.drawColor(Color.argb(0x99, 0, 0, 0));
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            }
            window.draw(canvas);
            collectTexts(window, texts);
        }
        File dir = new File("target");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "app-screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "app-screen.txt"), "UTF-8")) {
            out.print(texts);
        }
        System.out.println("The screen shows:\n" + texts + "(written to target/app-screen.txt and target/app-screen.png)");
    }

    /**
     * Walks the tree depth first in child order, adding each non-empty TextView text, buttons and
     * edit fields included, as an indented line; a view that is not VISIBLE is skipped together
     * with its whole subtree.
     */
    private static void collectTexts(View v, StringBuilder texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
