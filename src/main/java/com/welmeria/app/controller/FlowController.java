/*
 * Turns a screen choice from the Activities enum into an explicit Intent and launches it from the
 * given source activity, so callers name destinations by constant rather than by class.
 * startActivity picks the class, sets launch flags for the main, splash and oneOnTop cases, and
 * writes the source class name into the extras under EXTRA_SOURCE_ACTIVITY. It then starts the
 * activity and, if asked, finishes the source. Nothing is kept between calls.
 */
package com.welmeria.app.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.welmeria.app.activity.AboutActivity;
import com.welmeria.app.activity.AddPoiActivity;
import com.welmeria.app.activity.CreateGroupActivity;
import com.welmeria.app.activity.DetailPoiActivity;
import com.welmeria.app.activity.ForgotActivity;
import com.welmeria.app.activity.GroupDetailNewActivity;
import com.welmeria.app.activity.ImageDetailActivity;
import com.welmeria.app.activity.InviteActivity;
import com.welmeria.app.activity.LoginActivity;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.MapActivity;
import com.welmeria.app.activity.PreLoginActivity;
import com.welmeria.app.activity.ProfileActivity;
import com.welmeria.app.activity.Register2Activity;
import com.welmeria.app.activity.RegisterActivity;
import com.welmeria.app.activity.SearchActivity;
import com.welmeria.app.activity.SettingsActivity;
import com.welmeria.app.activity.SplashActivity;
import com.welmeria.app.activity.UserDetailActivity;
import com.welmeria.app.activity.WebviewActivity;
import com.welmeria.app.activity.setNumberPhone;

/**
 * Controlador centralizado para cambiar de una actividad a otra.
 *
 */
public class FlowController {

  //INTENT EXTRAS
  public static final String EXTRA_SOURCE_ACTIVITY = "source_activity";

  //TIPOS DE ACTIVIDAD
  public enum Activities {
    splash,
    main,
    register,
    register2,
    prelogin,
    login,
    forgot,
    detail_poi,
    add_poi,
    profile,
    invite,
    /**
     * group_detail and group_detail_new both open GroupDetailNewActivity, so either constant leads
     * to the same screen.
     */
    group_detail,
    group_detail_new,
    create_group,
    search,
    image,
    map,
    settings,
    about,
    user_detail,
    web,
    phone_number
  }

  /**
   * Se comienza la actividad de un tipo especifico.
   *
   * @param source   actividad de la fuente
   * @param dest     tipo de destino
   * @param finish   indica si se debe finalizar la actividad
   * @param oneOnTop indica si debe tener solo una instancia al tope
   */
  public static void startActivity(final Activity source, final Activities dest,
      boolean finish, final Bundle extras, boolean oneOnTop) {
    // Every branch of the switch assigns this, including default, so Java's definite-assignment
    // rule is met before the Intent is built.
    Class<?> activityClass;
    // These record which destination was chosen, so the flag steps after the switch can act on it.
    boolean main = false;
    boolean splash = false;

    // Each current enum constant has its own case. A null dest throws NullPointerException here,
    // before anything is started.
    switch (dest) {
      case splash:
        activityClass = SplashActivity.class;
        splash = true;
        break;
      case prelogin:
        activityClass = PreLoginActivity.class;
        break;
      case login:
        activityClass = LoginActivity.class;
        break;
      case register:
        activityClass = RegisterActivity.class;
        break;
      case register2:
        activityClass = Register2Activity.class;
        break;
      case main:
        activityClass = MainActivity.class;
        main = true;
        break;
      case forgot:
        activityClass = ForgotActivity.class;
        break;
      case profile:
        activityClass = ProfileActivity.class;
        break;
      case add_poi:
        activityClass = AddPoiActivity.class;
        break;
      case detail_poi:
        activityClass = DetailPoiActivity.class;
        break;
      case invite:
        activityClass = InviteActivity.class;
        break;
      case create_group:
        activityClass = CreateGroupActivity.class;
        break;
      case group_detail:
      case group_detail_new:
        activityClass = GroupDetailNewActivity.class;
        break;
      case image:
        activityClass = ImageDetailActivity.class;
        break;
      case search:
        activityClass = SearchActivity.class;
        break;
      case user_detail:
        activityClass = UserDetailActivity.class;
        break;
      case map:
        activityClass = MapActivity.class;
        break;
      case settings:
        activityClass = SettingsActivity.class;
        break;
      case about:
        activityClass = AboutActivity.class;
        break;
      case web:
        activityClass = WebviewActivity.class;
        break;
      case phone_number:
          activityClass = setNumberPhone.class;
          break;
      // No current constant reaches this branch; only one without a case would. Such a destination
      // opens MainActivity without the CLEAR_TOP flag, because main stays false.
      default:
        //Activity de inicio por defecto es la principal.
        activityClass = MainActivity.class;
        break;
    }

    //Se comienza la actividad
    final Intent intent = new Intent(source, activityClass);

    // setFlags replaces the whole flag set instead of adding to it, so the last of these three
    // blocks that applies wins. For example, splash with oneOnTop leaves only
    // FLAG_ACTIVITY_CLEAR_TOP on the intent.
    if (main) {
      //Solo debe existir una instancia
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    // NEW_TASK together with CLEAR_TASK empties the existing task, so the splash becomes its root
    // with nothing beneath it to go back to.
    if(splash){
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    if(oneOnTop){
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    // A Bundle passed in by the caller is written to directly, so after the call it also holds the
    // source class name. A null one is replaced with a fresh Bundle.
    Bundle data = extras;
    if (data == null) {
      data = new Bundle();
    }

    // The fully qualified class name of the source lets the destination know which screen opened
    // it; launched from MainActivity it equals MainActivity.class.getName().
    data.putString(EXTRA_SOURCE_ACTIVITY, source.getClass().getName());
    intent.putExtras(data);
    // The empty options Bundle passes no activity options.
    ActivityCompat.startActivity(source, intent, new Bundle());

    // The source finishes only after the new activity has been requested, and it is then removed
    // from the back stack instead of being returned to.
    if (finish) {
      source.finish();
    }
  }
}
