/*
 * Shows a titled single-choice list whose adapter and item-click handling come from the host
 * through ListDialogFactory; the host is the target fragment, or else the activity. The factory is
 * asked for the adapter once the view exists and for a listener on every tap. Each time it
 * receives the dialog, so it can check getRequestCode or getList. Any tap dismisses the dialog.
 */
package com.welmeria.app.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welmeria.app.R;
import com.framework.library.language.LanguageLoader;

public class ListDialog extends DialogFragment implements OnItemClickListener {

  private static final String ARG_TITLE = "arg_title";
  private static final String ARG_ID = "arg_id";

  private int mId;
  private String mTitle;
  private ListView mList;

  private ListDialogFactory mFactory;

  public static ListDialog get(String title, int id) {
    final Bundle args = new Bundle();
    args.putString(ARG_TITLE, title);
    args.putInt(ARG_ID, id);

    final ListDialog retVal = new ListDialog();
    retVal.setArguments(args);

    return retVal;
  }

  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle arguments = getArguments();

    this.mTitle = arguments.getString(ARG_TITLE);
    this.mId = arguments.getInt(ARG_ID);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.dialog_list, container, false);

    final TextView message = (TextView) rootView.findViewById(R.id.title);
    // The title shown is whatever LanguageLoader returns for mTitle, not mTitle itself.
    message.setText(LanguageLoader.getInstance().get(mTitle));

    this.mList = (ListView) rootView.findViewById(R.id.list);
    this.mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    this.mList.setOnItemClickListener(this);

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Unlike the click path, this has no null check, so the host must implement ListDialogFactory
    // or this line throws NullPointerException. onAttach runs earlier in the lifecycle, so a
    // factory that exists is already set here.
    this.mList.setAdapter(this.mFactory.getAdapter(this));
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

    // The target fragment takes precedence over the activity when both implement the factory.
    if (getTargetFragment() instanceof ListDialogFactory) {
      this.mFactory = (ListDialogFactory) getTargetFragment();
    } else if (activity instanceof ListDialogFactory) {
      this.mFactory = (ListDialogFactory) activity;
    }
  }

  public int getRequestCode() {
    return this.mId;
  }

  public ListView getList() {
    return this.mList;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The listener runs before dismiss while the list is still attached, so it can use position or
    // getList to read the choice.
    if (this.mFactory != null) {
      OnItemClickListener ilc = this.mFactory.getItemClickListener(this);
      if (ilc != null) {
        ilc.onItemClick(parent, view, position, id);
      }
    }
    this.dismiss();
  }

  public interface ListDialogFactory{
    public OnItemClickListener getItemClickListener(ListDialog dialog);
    public BaseAdapter getAdapter(ListDialog dialog);
  }
}
