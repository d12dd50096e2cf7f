package com.welmeria.app.util;

import android.graphics.Bitmap;

/**
 * Scales images.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        /**
         * The whole image fits in the given size, keeping its proportions.
         */
        FIT
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
        float scale = Math.min((float) dstWidth / src.getWidth(), (float) dstHeight / src.getHeight());
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
                Math.max(1, Math.round(src.getHeight() * scale)), true);
    }
}
