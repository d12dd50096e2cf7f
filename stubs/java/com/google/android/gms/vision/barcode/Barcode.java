/* Stand-in for Google Play services' vision API (com.google.android.gms.vision.barcode): a barcode read from a picture. */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public final String displayValue;

    Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
