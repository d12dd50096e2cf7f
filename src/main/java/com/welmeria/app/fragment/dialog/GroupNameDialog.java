/*
 * Asks for a group name in a single-button dialog whose text field starts out holding the given
 * message. It passes the click to a listener from the target fragment, or else the activity. The
 * listener receives the dialog itself, so it reads the typed name from mEditName and can tell
 * dialogs apart with getRequestCode.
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
import android.widget.EditText;

import com.welmeria.app.R;

public class GroupNameDialog extends DialogFragment implements OnClickListener {

  private static final String ARG_MESSAGE = "arg_message";
  private static final String ARG_ID = "arg_id";

  private int mId;
  private String mMessage;
  /**
   * This is null until onCreateView runs. It is public so the click listener can read the entered
   * name.
   */
  public EditText mEditName;

  private OnClickListenerDialogFactory mFactory;

  public static GroupNameDialog get(String message, int id) {
    final Bundle args = new Bundle();
    args.putString(ARG_MESSAGE, message);
    args.putInt(ARG_ID, id);

    final GroupNameDialog retVal = new GroupNameDialog();
    retVal.setArguments(args);

    return retVal;
  }

  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle arguments = getArguments();

    // The arguments must be set, as get does. Otherwise getArguments returns null and this line
    // throws.
    this.mMessage = arguments.getString(ARG_MESSAGE);
    this.mId = arguments.getInt(ARG_ID);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.dialog_group_name, container, false);

    final Button pos = (Button) rootView.findViewById(R.id.possitive);

    pos.setOnClickListener(this);

    mEditName = (EditText) rootView.findViewById(R.id.group_name);

    mEditName.setText(mMessage);

    return rootView;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog retVal = new Dialog(getActivity(), R.style.DialogList);
    retVal.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return retVal;
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);

    // The target fragment takes precedence over the activity. If neither implements the factory,
    // the button only dismisses.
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
      // This runs before dismiss, so mEditName still holds the entered name when the listener
      // reads it.
      OnClickListener oc = this.mFactory.getClickListener(this);
      if (oc != null) {
        oc.onClick(v);
      }
    }
    this.dismiss();
  }

  public interface OnClickListenerDialogFactory{
    public OnClickListener getClickListener(GroupNameDialog dialog);
  }
}
