/*
 * Exposes permission names as string constants, grouped in the nested permission class for lookup
 * from code.
 */
package com.welmeria.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.welmeria.app.debug.permission.C2D_MESSAGE";
    public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
  }
}
