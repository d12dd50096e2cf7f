package com.welmeria.app.util;

/**
 * Paths of the server's calls, relative to the base URL (UrlPreferences), which ends with "/".
 */
public class ConnectionConstants {
    public static final String CREAR_API = "apikeys";
    public static final String REGISTER = "account/register";
    public static final String LOGIN = "account/login";
    public static final String FORGOT = "account/forgot";
    /**
     * Followed by the user hash.
     */
    public static final String UPDATE = "users/";
    /**
     * The upload address itself, so it ends with "/".
     */
    public static final String IMAGE = "images/";
}
