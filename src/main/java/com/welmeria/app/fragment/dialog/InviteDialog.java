/*
 * Collects up to five invitee entries from QEditText fields and passes them to a listener supplied
 * by the target fragment, or else the activity. On the positive button, checkValidEmails requires
 * every field to pass isRightFilled and copies each non-empty field into a UserInvite in the
 * public users list. Only then is the listener called and the dialog dismissed. If any field
 * fails, a toast is shown and the dialog stays open.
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
import android.widget.Toast;

import com.welmeria.app.R;
import com.welmeria.app.model.UserInvite;
import com.framework.library.view.QEditText;

import java.util.ArrayList;

public class InviteDialog extends DialogFragment implements OnClickListener {

  private static final String ARG_MESSAGE = "arg_message";
  private static final String ARG_ID = "arg_id";

  private int mId;
  private String mMessage;

  /**
   * These are public and null until onCreateView, so they can only be read while the view exists.
   */
  public QEditText mEdit1;
  public QEditText mEdit2;
  public QEditText mEdit3;
  public QEditText mEdit4;
  public QEditText mEdit5;

  /**
   * checkValidEmails fills this and the click listener reads it through the dialog reference. It
   * is only appended to, never cleared, and duplicate entries are not filtered.
   */
  public ArrayList<UserInvite> users = new ArrayList<>();

  private OnClickListenerDialogFactory mFactory;

  public static InviteDialog get(String message, int id) {
    final Bundle args = new Bundle();
    args.putString(ARG_MESSAGE, message);
    args.putInt(ARG_ID, id);

    final InviteDialog retVal = new InviteDialog();
    retVal.setArguments(args);

    return retVal;
  }

  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle arguments = getArguments();

    this.mMessage = arguments.getString(ARG_MESSAGE);
    this.mId = arguments.getInt(ARG_ID);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.dialog_invite, container, false);
    final Button pos = (Button) rootView.findViewById(R.id.possitive);

    pos.setOnClickListener(this);

    mEdit1 = (QEditText) rootView.findViewById(R.id.user_1);
    mEdit2 = (QEditText) rootView.findViewById(R.id.user_2);
    mEdit3 = (QEditText) rootView.findViewById(R.id.user_3);
    mEdit4 = (QEditText) rootView.findViewById(R.id.user_4);
    mEdit5 = (QEditText) rootView.findViewById(R.id.user_5);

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

    // The target fragment takes precedence over the activity. Without any factory, a valid submit
    // just dismisses.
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
    // On failure neither the listener nor dismiss runs, so the fields keep their text for another
    // try.
    if(checkValidEmails()){
      if (this.mFactory != null) {
        OnClickListener oc = this.mFactory.getClickListener(this);
        if (oc != null) {
          // users is already filled at this point, so the listener can read the invitees from the
          // dialog it receives.
          oc.onClick(v);
        }
      }
      this.dismiss();
    }
    else{
      Toast.makeText(getActivity(), getString(R.string.error_invalid_emails), Toast.LENGTH_SHORT).show();
    }
  }

  private boolean checkValidEmails(){
    // Validation is all-or-nothing: if any one field fails isRightFilled, the result is false and
    // nobody is added.
    boolean result = false;

    if(mEdit1.isRightFilled() && mEdit2.isRightFilled() && mEdit3.isRightFilled() && mEdit4.isRightFilled() && mEdit5.isRightFilled()){
      result = true;
    }

    // Fields are visited in order, first to fifth. If all five pass but only the first and third
    // hold text, users gains two entries: the first field's, then the third's. Text is stored as
    // typed, without trimming.
    if(result){
      if(mEdit1.isRightFilled() && !mEdit1.getText().toString().isEmpty()) {
          UserInvite u = new UserInvite();
          u.setUser(mEdit1.getText().toString());
          users.add(u);
      }

      if(mEdit2.isRightFilled() && !mEdit2.getText().toString().isEmpty()) {
        UserInvite u = new UserInvite();
        u.setUser(mEdit2.getText().toString());
        users.add(u);
      }

      if(mEdit3.isRightFilled() && !mEdit3.getText().toString().isEmpty()) {
        UserInvite u = new UserInvite();
        u.setUser(mEdit3.getText().toString());
        users.add(u);
      }

      if(mEdit4.isRightFilled() && !mEdit4.getText().toString().isEmpty()) {
        UserInvite u = new UserInvite();
        u.setUser(mEdit4.getText().toString());
        users.add(u);
      }

      if(mEdit5.isRightFilled() && !mEdit5.getText().toString().isEmpty()) {
        UserInvite u = new UserInvite();
        u.setUser(mEdit5.getText().toString());
        users.add(u);
      }
    }

    return result;
  }

  public interface OnClickListenerDialogFactory{
    public OnClickListener getClickListener(InviteDialog dialog);
  }
}
