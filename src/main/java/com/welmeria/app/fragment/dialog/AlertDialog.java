/*
 * Shows a custom alert inflated from dialog_alert with a message and one or two buttons, and
 * passes button clicks to a listener supplied by its host. The host is the target fragment, or
 * else the activity, and implements OnClickListenerDialogFactory. The host is asked for a listener
 * on every click and receives the dialog itself, so it can read getRequestCode. Message, id and
 * type travel in the fragment arguments, while button labels are kept in fields and saved with the
 * instance state.
 */
package com.welmeria.app.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welmeria.app.R;

public class AlertDialog extends DialogFragment implements OnClickListener {
  /**
   * Only TYPE_SINGLE_BUTTON changes the layout, by hiding the negative button. The dual and area
   * types both show both buttons.
   */
  public static final int TYPE_SINGLE_BUTTON = 0;
  public static final int TYPE_DUAL_BUTTON = 1;
  public static final int TYPE_AREA_BUTTON = 2;

  private static final String ARG_MESSAGE = "arg_message";
  private static final String ARG_ID = "arg_id";
  private static final String ARG_TYPE = "arg_type";

  private static final String SAVED_POSITIVE = "possitive_text";
  private static final String SAVED_NEGATIVE = "negative_text";

  /**
   * These equal the button view ids, so a listener can compare v.getId() against them to tell
   * which button was pressed.
   */
  public static final int NEGATIVE = R.id.negative;
  public static final int POSSITIVE = R.id.possitive;

  private int mId, mType;
  private String mMessage;

  private CharSequence mPositiveText;
  private CharSequence mNegativeText;

  private OnClickListenerDialogFactory mFactory;

  public static AlertDialog get(String message, int id, int type) {
    final Bundle args = new Bundle();
    args.putString(ARG_MESSAGE, message);
    args.putInt(ARG_ID, id);
    args.putInt(ARG_TYPE, type);

    final AlertDialog retVal = new AlertDialog();
    retVal.setArguments(args);

    return retVal;
  }

  /**
   * This variant stores displayable as the type and puts no message, so ARG_MESSAGE is absent and
   * mMessage is read back as null.
   */
  public static AlertDialog get(int displayable, int id) {
    final Bundle args = new Bundle();
    args.putInt(ARG_ID, id);
    args.putInt(ARG_TYPE, displayable);

    final AlertDialog retVal = new AlertDialog();
    retVal.setArguments(args);

    return retVal;
  }

  /**
   * Labels live in fields, not in the arguments, so they must be set before the view is created.
   * onSaveInstanceState carries them across recreation.
   */
  public AlertDialog setPositiveText(CharSequence value) {
    this.mPositiveText = value;
    return this;
  }

  public AlertDialog setNegativeText(CharSequence value) {
    this.mNegativeText = value;
    return this;
  }

  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The arguments must come from one of the get factories. An instance created any other way has
    // none, and the next line throws.
    final Bundle arguments = getArguments();

    this.mMessage = arguments.getString(ARG_MESSAGE);
    this.mId = arguments.getInt(ARG_ID);
    this.mType = arguments.getInt(ARG_TYPE);

    // After recreation the new instance's fields start out null, so the saved labels are what
    // restores the setter values.
    if (savedInstanceState != null) {
      this.mPositiveText = savedInstanceState.getCharSequence(SAVED_POSITIVE);
      this.mNegativeText = savedInstanceState.getCharSequence(SAVED_NEGATIVE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.dialog_alert, container, false);

    final Button negative = (Button) rootView.findViewById(R.id.negative);
    Button pos = (Button) rootView.findViewById(R.id.possitive);

    if (this.mType == TYPE_SINGLE_BUTTON) {
      negative.setVisibility(View.GONE);
    }

    negative.setOnClickListener(this);
    pos.setOnClickListener(this);

    // A null label keeps the text defined in the layout.
    if (this.mPositiveText != null) {
      pos.setText(this.mPositiveText.toString());
    }

    if (this.mNegativeText != null) {
      negative.setText(this.mNegativeText.toString());
    }

    final TextView message = (TextView) rootView.findViewById(R.id.message);
    message.setText(mMessage);

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putCharSequence(SAVED_POSITIVE, this.mPositiveText);
    outState.putCharSequence(SAVED_NEGATIVE, this.mNegativeText);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // This is a plain Dialog without a title bar; its content is the view returned by
    // onCreateView.
    final Dialog retVal = new Dialog(getActivity());
    retVal.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return retVal;
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);

    // The target fragment takes precedence over the activity. If neither implements the factory,
    // mFactory stays null and a click only dismisses.
    if (getTargetFragment() instanceof OnClickListenerDialogFactory) {
      this.mFactory = (OnClickListenerDialogFactory) getTargetFragment();
    } else if (activity instanceof OnClickListenerDialogFactory) {
      this.mFactory = (OnClickListenerDialogFactory) activity;
    }
  }

  public int getRequestCode() {
    return this.mId;
  }

  @Override
  public void onClick(View v) {
    if (this.mFactory != null) {
      OnClickListener oc = this.mFactory.getClickListener(this);
      if (oc != null) {
        oc.onClick(v);
      }
    }
    this.dismiss();
  }

  public interface OnClickListenerDialogFactory{
    public OnClickListener getClickListener(AlertDialog dialog);
  }
}
