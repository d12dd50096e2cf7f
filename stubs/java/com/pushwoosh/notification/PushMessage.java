/* Stand-in for the Pushwoosh push service (com.pushwoosh.notification): a push as it arrives. */
package com.pushwoosh.notification;

public class PushMessage {
    private final String mHeader;
    private final String mMessage;
    private final String mCustomData;

    public PushMessage(String header, String message, String customData) {
        mHeader = header;
        mMessage = message;
        mCustomData = customData;
    }

    public String getHeader() {
        return mHeader;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * The push's custom data, a JSON text, or null.
     */
    public String getCustomData() {
        return mCustomData;
    }
}
