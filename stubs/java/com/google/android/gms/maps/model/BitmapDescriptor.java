/* Stand-in for Google Maps (com.google.android.gms.maps.model): a marker's image, a bitmap or a drawable resource. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
