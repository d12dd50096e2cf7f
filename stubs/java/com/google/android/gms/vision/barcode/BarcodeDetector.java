/*
 * Stand-in for Google Play services' vision API (com.google.android.gms.vision.barcode): finds
 * QR codes in a picture with ZXing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector extends Detector<Barcode> {

    private final int mFormats;

    private BarcodeDetector(int formats) {
        mFormats = formats;
    }

    public static class Builder {
        private int mFormats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            mFormats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(mFormats);
        }
    }

    @Override
    protected SparseArray<Barcode> detect(Bitmap picture) {
        SparseArray<Barcode> found = new SparseArray<>();
        // Reads at most one QR code per picture, under key 0; formats of 0, which the library
        // treats as all formats, find nothing here.
        if ((mFormats & Barcode.QR_CODE) != 0) {
            int[] pixels = new int[picture.getWidth() * picture.getHeight()];
            picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)));
            try {
                found.put(0, new Barcode(new QRCodeReader().decode(bitmap).getText()));
            } catch (ReaderException e) {
                // no QR code in this picture
            }
        }
        return found;
    }
}
