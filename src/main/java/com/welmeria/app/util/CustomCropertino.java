/*
 * Starts a screen that cuts the centred part of an image file to a given width:height proportion,
 * saves it as a JPEG in the app's cache and finishes at once. Both runCropImage overloads build
 * the same explicit intent through intent(), with the file's URI as data and the proportion as two
 * int extras, and start it under REQUEST_CROP, so the result reaches the activity or fragment that
 * started it. CropActivity reads the extras back by the same keys and answers RESULT_OK with the
 * new file's URI, or RESULT_CANCELED when the file cannot be decoded or written.
 */
package com.welmeria.app.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops a picture to a proportion. The result comes back to the caller's onActivityResult under
 * request code 3, with the cropped image's URI as the result intent's action.
 */
public class CustomCropertino {

    public static final int REQUEST_CROP = 3;

    private static final String EXTRA_ASPECT_X = "aspectX";
    private static final String EXTRA_ASPECT_Y = "aspectY";

    public static class Croperino {

        public static void runCropImage(File file, Activity activity, boolean scalable, int aspectX, int aspectY, int color, int background) {
            activity.startActivityForResult(intent(activity, file, aspectX, aspectY), REQUEST_CROP);
        }

        public static void runCropImage(File file, Fragment fragment, boolean scalable, int aspectX, int aspectY, int color, int background) {
            fragment.startActivityForResult(intent(fragment.getActivity(), file, aspectX, aspectY), REQUEST_CROP);
        }

        private static Intent intent(Activity activity, File file, int aspectX, int aspectY) {
            return new Intent(activity, CropActivity.class).setData(Uri.fromFile(file))
                    .putExtra(EXTRA_ASPECT_X, aspectX).putExtra(EXTRA_ASPECT_Y, aspectY);
        }
    }

    /**
     * Keeps the centre of the picture in the asked proportion, and returns at once.
     */
    public static class CropActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bitmap src = BitmapFactory.decodeFile(getIntent().getData().getPath());
            if (src == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // A missing, zero or negative proportion becomes 1, so the divisions below never
            // divide by zero.
            int ax = Math.max(1, getIntent().getIntExtra(EXTRA_ASPECT_X, 1));
            int ay = Math.max(1, getIntent().getIntExtra(EXTRA_ASPECT_Y, 1));
            // The width is capped by what the height allows, with integer division rounding down:
            // for 1000x500 at 16:9, w = min(1000, 500*16/9 = 888) = 888 and h = min(500, 888*9/16
            // = 499) = 499, placed at offsets 56 and 0.
            int w = Math.min(src.getWidth(), src.getHeight() * ax / ay);
            int h = Math.min(src.getHeight(), w * ay / ax);
            // Math.max keeps both sizes at least 1, since createBitmap rejects a zero size, which
            // a tiny image with a steep proportion can produce.
            Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, Math.max(1, w), Math.max(1, h));
            File out = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream os = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
                // The caller gets the cropped file's URI from getAction() on the returned intent.
                setResult(RESULT_OK, new Intent(Uri.fromFile(out).toString()));
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
