package com.welmeria.app.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Reads the result of a barcode scan app (ZXing's Intent contract).
 */
public class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;

    /**
     * The scan's result, or null when this is not a finished scan.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
    }
}
