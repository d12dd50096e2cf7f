/*
 * Collects five readiness signals sent as Handler messages and tells the splash activity to open
 * the main screen once all of them have arrived, in any order. Each signal sets its own bit in
 * mStatus. The activity is held weakly and reached through SplashCallback.
 */
package com.welmeria.app.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Este class es responsable de hacer "startMainActivity" en la actividad del Splash
 */
public class SplashController extends Handler {
  private WeakReference<SplashCallback> mRef;
  private int mStatus = 0;

  /**
   * Each constant is a single distinct bit (hex 1, 10, 100, 1000, 10000), so ORing them never
   * overlaps. MASK_COMPLETE is their union, 0x11111.
   */
  public static final int STATE_MIN_TIME_ELAPSED    = 0x00001;
  public static final int GCM_REGISTERED            = 0x00010;
  public static final int PLAY_SERVICES_READY       = 0x00100;
  public static final int API_RECEIVED              = 0x01000;
  public static final int FROM_QR                   = 0x10000;

  public static final int MASK_COMPLETE = STATE_MIN_TIME_ELAPSED | GCM_REGISTERED | PLAY_SERVICES_READY | API_RECEIVED | FROM_QR;

  public SplashController(Activity activity) {
    // This cast throws ClassCastException if the activity does not implement SplashCallback.
    this.mRef = new WeakReference<>((SplashCallback)activity);
  }

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);

    // Messages are matched on msg.what, as in sendEmptyMessage(API_RECEIVED). Other values leave
    // mStatus unchanged, and repeats are harmless because OR is idempotent.
    switch (msg.what) {
      case STATE_MIN_TIME_ELAPSED:
        this.mStatus |= STATE_MIN_TIME_ELAPSED;
        break;
      case GCM_REGISTERED:
        this.mStatus |= GCM_REGISTERED;
        break;
      case PLAY_SERVICES_READY:
        this.mStatus |= PLAY_SERVICES_READY;
        break;

      case API_RECEIVED:
        this.mStatus |= API_RECEIVED;
        break;

      case FROM_QR:
          this.mStatus |= FROM_QR;
          break;
    }

    // Once complete, the status stays complete, so every later message calls startMainActivity
    // again. An activity that has been collected is skipped silently.
    if (this.mStatus == MASK_COMPLETE) {
      SplashCallback activity = mRef.get();
      if (activity != null)
        activity.startMainActivity();
    }
  }

  /**
   * Callback de este controlador
   */
  public interface SplashCallback {

    /**
     * Hacer start a la Actividad principal
     */
    public void startMainActivity();
  }
}
