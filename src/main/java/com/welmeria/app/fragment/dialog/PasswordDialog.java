/*
 * Shows a password dialog with a confirmation field and a single positive button. A click proceeds
 * only when both fields match exactly. It then asks a factory for a click listener, runs it and
 * dismisses the dialog; otherwise it shows a short toast and the dialog stays open. onAttach takes
 * the factory from the target fragment, or else from the hosting activity. The request code and
 * type arrive as fragment arguments and are read back in onCreate, and button text set through
 * setPositiveText is carried across recreation in the saved state.
 */
package com.welmeria.app.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welmeria.app.R;

public class PasswordDialog extends DialogFragment implements View.OnClickListener {
	
	private static final String ARG_ID = "arg_id";
	private static final String ARG_MESSAGE = "arg_message";
	private static final String ARG_TYPE = "arg_type";
	
	/**
	 * onCreateView finds the positive button by this id, and that same button is the view
	 * forwarded to the factory's listener.
	 */
	public static final int POSSITIVE = R.id.possitive;
	
	
	public static final int TYPE_SINGLE_BUTTON = 0;
	public static final int TYPE_DUAL_BUTTON = 1;
	public static final int TYPE_AREA_BUTTON = 2;
	
	private static final String SAVED_POSITIVE = "possitive_text";
	private static final String SAVED_NEGATIVE = "negative_text";
	
	/**
	 * The factory receives the dialog itself, so the listener it returns can read mEditPass and
	 * mEditConfirm before the dialog is dismissed; returning null means a matching click only
	 * dismisses.
	 */
	public interface OnClickListenerDialogFactory {
		View.OnClickListener getClickListener(PasswordDialog dialog);
	}
	
	
	
	/**
	 * Set in onCreateView, so both fields are null until the view has been inflated.
	 */
	public EditText mEditPass;
	public EditText mEditConfirm;
	
	private int mId;
	private int mType;
	private CharSequence mPositiveText;
	private OnClickListenerDialogFactory mFactory;
	private Context mContext;
	
	/**
	 * reqCode and type are stored as arguments rather than fields, so they survive recreation of
	 * the fragment and are read back in onCreate.
	 */
	public static PasswordDialog get(String message, int reqCode, int type) {
		Bundle extras = new Bundle();
		extras.putInt(ARG_ID, reqCode);
		extras.putInt(ARG_TYPE, type);
		PasswordDialog retVal = new PasswordDialog();
		retVal.setArguments(extras);
		return retVal;
	}
	
	/**
	 * Stores the same two arguments as the other factory, with the parameters in the opposite
	 * order.
	 */
	public static PasswordDialog get(int type, int reqCode) {
		Bundle extras = new Bundle();
		extras.putInt(ARG_ID, reqCode);
		extras.putInt(ARG_TYPE, type);
		PasswordDialog retVal = new PasswordDialog();
		retVal.setArguments(extras);
		return retVal;
	}
	
	/**
	 * Returns this for chaining; the text is applied only in onCreateView, so it must be set
	 * before the view is created.
	 */
	public PasswordDialog setPositiveText(CharSequence text) {
		mPositiveText = text;
		return this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mId = args.getInt(ARG_ID);
		mType = args.getInt(ARG_TYPE);
		
		// After recreation the saved value replaces whatever was set; if it is null, the layout's
		// own button label stays.
		if(savedInstanceState != null) {
			mPositiveText = savedInstanceState.getCharSequence(SAVED_POSITIVE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_pass, container,
				false);
		
		
		Button possitive = (Button) rootView.findViewById(POSSITIVE);
		possitive.setOnClickListener(this);
		if(mPositiveText != null) {
			possitive.setText(mPositiveText.toString());
		}
		
		mEditPass = (EditText) rootView.findViewById(R.id.password);
		mEditConfirm = (EditText) rootView.findViewById(R.id.password_confirm);

		return rootView;
	}
	
	/**
	 * Saves null as well when no text was set, so a restore leads back to the default label.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence(SAVED_POSITIVE, mPositiveText);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// requestWindowFeature has to run before the dialog gets its content; DialogFragment
		// attaches the view from onCreateView later, so calling it here is in time.
		Dialog retVal = new Dialog(getActivity(), R.style.DialogList);
		retVal.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return retVal;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// The target fragment is checked first; if neither it nor the activity implements the
		// factory, mFactory stays null and a matching click only dismisses.
		if (getTargetFragment() instanceof OnClickListenerDialogFactory) {
			mFactory = (OnClickListenerDialogFactory) getTargetFragment();
		} else if (activity instanceof OnClickListenerDialogFactory) {
			mFactory = (OnClickListenerDialogFactory) activity;
		}
	}
	
	public int getRequestCode() {
		return mId;
	}

	@Override
	public void onClick(View v) {
		// Exact, case-sensitive comparison: "abc" and "abc " differ, while two empty fields are
		// equal and pass.
		if(mEditPass.getText().toString().equals(
				mEditConfirm.getText().toString())) {
			if (mFactory != null) {
				View.OnClickListener listener = mFactory.getClickListener(PasswordDialog.this);
				if (listener != null) {
					listener.onClick(v);
				}

			}
			// Runs after the listener, so the listener can still read the fields; the dismissal
			// happens even with no factory or listener.
			dismiss();
		}
		else {
			// Uses the activity context stored in onAttach.
			Toast.makeText(mContext, R.string.not_equal,
					Toast.LENGTH_SHORT).show();
		}
	}

	

}
