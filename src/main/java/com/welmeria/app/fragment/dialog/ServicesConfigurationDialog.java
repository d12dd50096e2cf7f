/*
 * Asks a yes/no question in an AlertDialog and forwards the answer to the hosting activity: the
 * positive button calls configureServices and the negative button calls skipServicesConfiguration.
 */
package com.welmeria.app.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class ServicesConfigurationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface ServicesConfigurationDialogDelegate {
        void configureServices();
        void skipServicesConfiguration();
    }

    private ServicesConfigurationDialogDelegate mDelegate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement the delegate; any other activity makes this cast
        // throw ClassCastException at attach time.
        mDelegate = (ServicesConfigurationDialogDelegate) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both buttons share this fragment as their listener, so onClick tells them apart by the
        // which value; AlertDialog dismisses itself after either button.
        return new AlertDialog.Builder(getActivity())
                .setMessage("\u00bfQuieres ir a la configuraci\u00f3n de los endpoins para la configuraci\u00f3n (La aplicacion apunta a... (desarrollo o pro)?")
                .setPositiveButton("Si", this).setNegativeButton("No", this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only a positive and a negative button are set, so these two cases cover every click.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                mDelegate.configureServices();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                mDelegate.skipServicesConfiguration();
                break;
        }
    }
}
