/*
 * Stand-in for Google Play services' vision API (com.google.android.gms.vision): the camera. Once
 * started on a surface, it hands every picture it takes (capture, which stands for what the lens
 * sees) to its detector, until it is stopped.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSource {

    private static final List<CameraSource> STARTED = new ArrayList<>();

    private final Detector<?> mDetector;

    private CameraSource(Detector<?> detector) {
        mDetector = detector;
    }

    public static class Builder {
        private final Detector<?> mDetector;

        public Builder(Context context, Detector<?> detector) {
            mDetector = detector;
        }

        public CameraSource build() {
            return new CameraSource(mDetector);
        }
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (holder == null) {
            throw new IOException("No surface to preview on");
        }
        synchronized (STARTED) {
            if (!STARTED.contains(this)) {
                STARTED.add(this);
            }
        }
        return this;
    }

    public void stop() {
        synchronized (STARTED) {
            STARTED.remove(this);
        }
    }

    public void release() {
        stop();
    }

    /**
     * The camera takes this picture: every started camera source passes it to its detector.
     */
    public static void capture(Bitmap picture) {
        List<CameraSource> started;
        synchronized (STARTED) {
            started = new ArrayList<>(STARTED);
        }
        for (CameraSource source : started) {
            source.mDetector.receivePicture(picture);
        }
    }
}
