/*
 * An EditText that, outside the layout editor, applies a QStyle style and then reads its q_
 * attributes: a validation bitmask, two error messages, the id of a notifier TextView, and text
 * and hint keys resolved through LanguageLoader. Callers invoke isRightFilled to check the current
 * text. It tests the mask for the required and pattern bits and matches the text against an entry
 * of q_validation_patterns. It then passes the resulting error code to notifyError, which shows or
 * hides the notifier TextView. The fields filled in initAttr are read only by these two methods.
 */
package com.framework.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.framework.library.R;
import com.framework.library.language.LanguageLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This edit text supports the language string loading from class
 * {@link com.framework.library.language.LanguageLoader}
 * 
 * <ul>
 * <li>loading the style.
 * <li>loading the text string and hint string from {@link LanguageLoader}.
 * <li>validation for the filled text against the patterns in
 * {@link R.array#q_validation_patterns}.
 * When the text string is not valid, it will print the error text to the 
 * TextView.
 * </ul>
 * 
 */
public class QEditText extends EditText {
	
	/**
	 * Negative codes mark a failure; 0, used when nothing failed, makes notifyError hide the
	 * notifier.
	 */
	public static final int ERROR_CODE_EMPTY = -1;
	public static final int ERROR_CODE_PATTERN = -2;
	
	/* bits of q_validationType */
	private static int TYPE_CLASS_REQUIRED = 0x01;
	/**
	 * Bits above the low byte of q_validationType hold an index into q_validation_patterns, so
	 * 0x0103 means required, pattern-checked, pattern 1.
	 */
	private static int TYPE_CLASS_VALIDATION = 0x02;
	
	private int mValidationMask = 0;
	private CharSequence mEmptyErrorStr = null;
	private CharSequence mPatternErrorStr = null;
	/**
	 * Only assigned when q_notifierId is present; otherwise it keeps the int default 0.
	 */
	private int mNotifier;

	public QEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if (!isInEditMode()) {
			QStyle.style(this, attrs, android.R.attr.editTextStyle, defStyle);
			initAttr(attrs);
		}
	}

	public QEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public QEditText(Context context) {
		this(context, null);
	}
	
	private void initAttr(AttributeSet attrs) {
		
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.q_QEditText);
        // getIndexCount covers only the attributes actually set, so each branch runs only for
        // attributes present.
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int attr = a.getIndex(i);

            /* q_validationType */
            if (attr == R.styleable.q_QEditText_q_validationType)
            	mValidationMask = a.getInt(attr, -1);

            /* q_textWrongFilled */
            else if (attr == R.styleable.q_QEditText_q_textWrongFilled)
            	mPatternErrorStr = a.getText(attr);

            /* q_textNoFilled */
            else if (attr == R.styleable.q_QEditText_q_textNoFilled)
            	mEmptyErrorStr = a.getText(attr);

            /* q_notifierId */
            else if (attr == R.styleable.q_QEditText_q_notifierId)
            	mNotifier = a.getResourceId(attr, -1);
            
            /* q_textReference */
            else if (attr == R.styleable.q_QEditText_q_textReference) {
            	String key = a.getString(attr);
            	if (!isInEditMode())
            		setText(LanguageLoader.getInstance().get(key));
            	else
            		setText(key);
            	
            } else if (attr == R.styleable.q_QEditText_q_hintReference) {
            	String key = a.getString(attr);
            	if (!isInEditMode())
            		setHint(LanguageLoader.getInstance().get(key));
            	else
            		setHint(key);
            	
            }
            	
        }
        
        a.recycle();
        
		//overload android:text
        if (LanguageLoader.getInstance()
				.isOverLoadedAndroidAttr()) {
	        // Runs after the loop, so android:text and android:hint, where given, are used as keys
	        // and replace any q_textReference or q_hintReference values.
	        int[] attrsArray = new int[] {
	                android.R.attr.text, 
	                android.R.attr.hint
	        };
	        // Runs after the loop, so an android:text or android:hint value is used as a key and
	        // replaces what q_textReference or q_hintReference set.
	        a = this.getContext().obtainStyledAttributes(attrs, attrsArray);
	        //set the language
	    	String textKey = a.getString(0);
	    	if (textKey != null)
	    		setText(LanguageLoader.getInstance().get(textKey));
	    	textKey = a.getString(1);
	    	if (textKey != null)
	    		setHint(LanguageLoader.getInstance().get(textKey));
	        a.recycle();
        }
	}
	
	/**
	 * Returns true without any check or notification when the view is not VISIBLE.
	 */
	public boolean isRightFilled() {
		int errorCode = 0;
		boolean rslt = true;
		if (this.getVisibility() == View.VISIBLE) {
			String value = this.getText().toString();
			rslt = true;
			boolean isRequired = ((mValidationMask&TYPE_CLASS_REQUIRED) == TYPE_CLASS_REQUIRED);
			boolean isValidation = ((mValidationMask&TYPE_CLASS_VALIDATION) == TYPE_CLASS_VALIDATION);
			// Empty text fails only when the required bit is set; non-empty text fails only when
			// the validation bit is set and the pattern does not match.
			if (!value.equals("")) {
				if (isValidation) {
					/*the bits above the low byte select the pattern index.*/
					int index = mValidationMask>>8;
					//file: <string-array name="q_validation_patterns">
					final String strPattern = this.getContext().getResources().
							getStringArray(R.array.q_validation_patterns)[index];
					// matches() needs the whole text to fit, so a pattern of [0-9]+ rejects "12a".
					// The index comes from the mask, so an index past the array end throws.
					final Pattern pattern = Pattern.compile(strPattern);
					Matcher matcher = pattern.matcher(value);
					rslt = matcher.matches();
					if (!rslt) {
						errorCode = ERROR_CODE_PATTERN;
					}
				}
				
			} else {
				if (isRequired) {
					rslt = false;
					errorCode = ERROR_CODE_EMPTY;
				}
			}
			
			// Sets both negative codes to false, so rslt and errorCode always agree.
			if (errorCode < 0) {
				rslt = false;
			}
			// Also called with 0 on success, which hides a notifier left showing by an earlier
			// failure.
			notifyError(errorCode);
		}
		
		return rslt;
	}
	
	private void notifyError(int errorCode) {
		CharSequence promptStr = null;
		// A notifier id of -1 turns off all notification.
		if (mNotifier != -1) {
			switch (errorCode) {
			case ERROR_CODE_EMPTY:
				promptStr = mEmptyErrorStr;
				break;
				
			case ERROR_CODE_PATTERN:
				promptStr = mPatternErrorStr;
				break;
				
			}
			// Searched from the root view, so the notifier can sit anywhere in the window's
			// hierarchy, not only next to this field.
			TextView tv = (TextView) this.getRootView().
					findViewById(mNotifier);
			// When no message is set for the code, including code 0, the notifier is made
			// INVISIBLE rather than GONE, so it keeps its space in the layout.
			if (tv != null && promptStr != null) {
				tv.setText(promptStr);
				tv.setVisibility(View.VISIBLE);
			} else if (tv != null) {
				tv.setVisibility(View.INVISIBLE);
			}
			
		}
	}

}
