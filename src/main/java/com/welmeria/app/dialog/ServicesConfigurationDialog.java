package com.welmeria.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog para la configuración de los endpoints de las restful services
 *
 */
public class ServicesConfigurationDialog extends DialogFragment implements
    DialogInterface.OnClickListener {
  private ServicesConfigurationDialogDelegate mDelegate;

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    // The host activity must implement the delegate, or this cast throws when the dialog is
    // attached.
    mDelegate = (ServicesConfigurationDialogDelegate) activity;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setMessage("¿Quieres ir a la configuración de los endpoins para la configuración (La aplicacion apunta a... (desarrollo o pro)?")
        .setPositiveButton("Si", this)
        .setNegativeButton("No", this)
        .create();
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    // Only the two buttons reach this method. Closing the dialog any other way calls neither
    // delegate method.
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        mDelegate.configureServices();
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        mDelegate.skipServicesConfiguration();
        break;
    }
  }

  /**
   * Este delegate esta implementado por la activity donde este dialog sera mostrado.
   */
  public static interface ServicesConfigurationDialogDelegate {

    /**
     * Comenzar la actividad de configuración.
     */
    public void configureServices();

    /**
     * Continuar con la actividad de splash
     */
    public void skipServicesConfiguration();
  }
}
