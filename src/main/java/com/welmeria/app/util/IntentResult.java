package com.welmeria.app.util;

/**
 * The text read by a barcode scan.
 */
public class IntentResult {

    private final String mContents;

    IntentResult(String contents) {
        mContents = contents;
    }

    public String getContents() {
        return mContents;
    }
}
