/*
 * A Button that, outside the layout editor, applies a QStyle style and then reads its q_
 * attributes in init. An optional q_image resource becomes an ImageSpan, which setText puts over
 * the first "%img" in any text set later. A q_textReference key, or android:text when
 * LanguageLoader reports it as overloaded, is replaced by the LanguageLoader string. Foreground
 * attributes configure a ForegroundHelper, and the draw, layout, size and drawable-state callbacks
 * pass to that helper after calling super.
 */
package com.framework.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.framework.library.R;
import com.framework.library.language.LanguageLoader;

/**
 * QButton has below features.
 *
 * <li>loading the style.
 * <li>loading the text string from {@link LanguageLoader}.
 * <li>supports the foreground drawable.
 *
 */
public class QButton extends Button {
	
	private static final String SPAN_PATTERN = "%img";
	
	private ForegroundHelper mForegroundHelper;
	/**
	 * Null until init finds q_image, so text set before then, including by the superclass
	 * constructor, is left unchanged.
	 */
	private ImageSpan mSpannable;

	public QButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			QStyle.style(this, attrs, android.R.attr.buttonStyle, defStyle);
			init(context, attrs, defStyle);
		}
	}

	public QButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public QButton(Context context) {
		this(context, null);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.TextView#setText(java.lang.CharSequence, android.widget.TextView.BufferType)
	 */
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		if (mSpannable != null) {
			SpannableString ss = new SpannableString(text);
			// Only the first placeholder is found: for "Go %img" start is 3 and the span covers
			// indices 3 to 7, drawing the image in place of those four characters.
			int start = ss.toString().indexOf(SPAN_PATTERN);
			// only place the image where the placeholder appears
			if (start >= 0) {
				ss.setSpan(mSpannable, start, 
						start + SPAN_PATTERN.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			text = ss;
		}
		super.setText(text, type);
	}
	
	private void init(Context context, AttributeSet attrs, int style) {
		TypedArray a = context.obtainStyledAttributes(attrs, 
				R.styleable.q_QButton, android.R.attr.buttonStyle, style);
		// -1 is returned when q_image is absent, leaving mSpannable null.
		int res = a.getResourceId(R.styleable.q_QButton_q_image, -1);
		if (res != -1) {
			mSpannable = new ImageSpan(getContext(), res, ImageSpan.ALIGN_BOTTOM);
			// Text was already set by the superclass constructor before the span existed, so it is
			// set again here to put the image in.
			setText(getText(), TextView.BufferType.SPANNABLE);
		}
		String key = a.getString(R.styleable.q_QButton_q_textReference);
		if (!isInEditMode()) {
			if (!TextUtils.isEmpty(key)) {
				setText(LanguageLoader.getInstance().get(key));
			}
		}
		/*foreground*/
		Drawable d  = a.getDrawable(
				R.styleable.q_QButton_q_foreground);
		// Without q_foregroundGravity the foreground fills the view, and without
		// q_foregroundInsidePadding it stays inside the padding.
		int gravity = a.getInt(
				R.styleable.q_QButton_q_foregroundGravity, Gravity.FILL);
		boolean inPadding = a.getBoolean(
				R.styleable.q_QButton_q_foregroundInsidePadding,true);
		mForegroundHelper = new ForegroundHelper(this, d);
		mForegroundHelper.setForegroundInPadding(inPadding);
		mForegroundHelper.setForegroundGravity(this, gravity);
		// Recycled before a is reused for the android:text lookup below.
		a.recycle();
		
		//overload android:text
		if (LanguageLoader.getInstance()
				.isOverLoadedAndroidAttr()) {
			// Runs after q_textReference, so when android:text is given and used as a key its
			// value replaces any text set above.
			int[] attrsArray = { android.R.attr.text };
			a = this.getContext().obtainStyledAttributes(attrs,
					attrsArray);
			// set the language
			String textKey = a.getString(0);
			// getString returns null when android:text is absent, so the text set above is kept.
			if (textKey != null)
				setText(LanguageLoader.getInstance().get(textKey));
			a.recycle();
		}
	}
	
    @Override
    protected boolean verifyDrawable(Drawable who) {
        boolean verified = false;
        // The helper is null in the layout editor, where the constructor skips init; the same
        // check guards each callback below.
        if (mForegroundHelper != null) {
        	verified = mForegroundHelper.verifyDrawable(who);
        }
        // Both checks run, so a drawable is accepted if either the Button or the helper owns it.
        return super.verifyDrawable(who) || verified;
    }
    
	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (mForegroundHelper != null) {
			mForegroundHelper.jumpToCurrentState();
		}
	}
	
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mForegroundHelper != null) {
        	mForegroundHelper.drawableStateChanged(this);
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mForegroundHelper != null) {
        	mForegroundHelper.invalidate();
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mForegroundHelper != null) {
        	mForegroundHelper.invalidate();
        }
    }
    
	@Override
	public void draw(Canvas canvas) {
		// The helper draws after super, so the foreground is painted over the button's background
		// and text.
		super.draw(canvas);
        if (mForegroundHelper != null) {
        	mForegroundHelper.draw(this, canvas);
        }
	}

}
