package com.welmeria.app.push;

/**
 * Constants common to other classes in the app.
 */
public final class CommonUtilities {

    /**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMDemo";
    /**
     * Intent action and extra keys for registration broadcasts; sender and receiver must use these
     * exact strings to match.
     */
    public static final String ACTION_REGISTERED =
            "com.kubide.platepatrol.REGISTERED";
    public static final String EXTRA_REGISTRATION_ID =
            "com.kubide.platepatrol.REGISTRATION_ID";
    public static final String EXTRA_NEED_UPDATE =
            "com.kubide.platepatrol.NEED_UPDATE";

    /**
     * URL of the app server.
     */
    static final String SERVER_URL = null;
}
