/*
 * Stand-in for Google Play services' vision API (com.google.android.gms.vision): a detector finds
 * items in each picture the camera takes and hands them to its processor.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> mItems;

        Detections(SparseArray<T> items) {
            mItems = items;
        }

        public SparseArray<T> getDetectedItems() {
            return mItems;
        }
    }

    private Processor<T> mProcessor;

    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    public void release() {
        if (mProcessor != null) {
            mProcessor.release();
        }
        mProcessor = null;
    }

    protected abstract SparseArray<T> detect(Bitmap picture);

    void receivePicture(Bitmap picture) {
        if (mProcessor != null) {
            mProcessor.receiveDetections(new Detections<>(detect(picture)));
        }
    }
}
