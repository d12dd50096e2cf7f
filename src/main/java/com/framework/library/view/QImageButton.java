/*
 * An ImageButton that draws a foreground drawable over its content through a ForegroundHelper, set
 * up from the q_foreground, q_foregroundGravity and q_foregroundInsidePadding attributes. Unlike
 * QButton, init runs in every constructor, including in the layout editor, and no QStyle is
 * applied. Each drawable, layout, size and draw callback calls super first and then passes the
 * event to the helper.
 */
package com.framework.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;

import com.framework.library.R;

/**
 * The image button supports foreground.
 */
public class QImageButton extends ImageButton {
	
	private ForegroundHelper mForegroundHelper;

	public QImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		init(context, attrs, defStyle);
	}

	public QImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A style of 0 means obtainStyledAttributes falls back to android's buttonStyle theme
		// attribute for defaults.
		init(context, attrs, 0);
	}

	public QImageButton(Context context) {
		super(context);
		init(context, null, 0);
	}
	
	private void init(Context context, AttributeSet attrs, int style) {
		TypedArray a = context.obtainStyledAttributes(attrs, 
				R.styleable.q_QImageButton, android.R.attr.buttonStyle, style);
		/*foreground*/
		Drawable d  = a.getDrawable(
				R.styleable.q_QImageButton_q_foreground);
		// Without q_foregroundGravity the foreground fills the view, and without
		// q_foregroundInsidePadding it is kept inside the padding.
		int gravity = a.getInt(
				R.styleable.q_QImageButton_q_foregroundGravity, Gravity.FILL);
		boolean inPadding = a.getBoolean(
				R.styleable.q_QImageButton_q_foregroundInsidePadding,true);
		mForegroundHelper = new ForegroundHelper(this, d);
		mForegroundHelper.setForegroundInPadding(inPadding);
		mForegroundHelper.setForegroundGravity(this, gravity);
		a.recycle();
	}
	
    @Override
    protected boolean verifyDrawable(Drawable who) {
        boolean verified = false;
        // The helper is assigned in every constructor, but it is still null when the superclass
        // constructor calls these overrides before init runs.
        if (mForegroundHelper != null) {
        	verified = mForegroundHelper.verifyDrawable(who);
        }
        // Both checks run, so a drawable counts as verified if either the ImageButton or the
        // foreground owns it.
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
        // The helper is told to recompute after every layout and size change, so the foreground
        // follows the view's new bounds.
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
		// The helper draws after super, so the foreground is painted over the image and
		// background.
		super.draw(canvas);
        if (mForegroundHelper != null) {
        	mForegroundHelper.draw(this, canvas);
        }
	}


}
