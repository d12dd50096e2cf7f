/*
 * Draws one foreground drawable over a host view for that view: the host passes itself into each
 * call and forwards its own drawing, drawable-state and drawable-verification callbacks here. The
 * drawable, its gravity and a flag marking its bounds stale are the shared state. setForeground,
 * setForegroundGravity and invalidate set the flag, and draw recomputes the bounds from the view's
 * current size and padding only while it is set, then clears it.
 */
package com.framework.library.view;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.GravityCompat;
import android.view.Gravity;
import android.view.View;

public class ForegroundHelper {

	private Drawable mForeground;

	private final Rect mSelfBounds = new Rect();

	private final Rect mOverlayBounds = new Rect();

	private int mForegroundGravity = Gravity.FILL;

	protected boolean mForegroundInPadding = true;

	/**
	 * Starts true so the first draw computes bounds. A later resize is picked up only after
	 * invalidate() sets it again, because draw does not compare sizes.
	 */
	boolean mForegroundBoundsChanged = true;

	public ForegroundHelper(View v, Drawable drawable) {
		if (mForeground != drawable) {
			if (mForeground != null) {
				mForeground.setCallback(null);
				v.unscheduleDrawable(mForeground);
			}

			mForeground = drawable;

			if (drawable != null) {
				// Clearing willNotDraw lets the host's own draw pass run, which the foreground
				// needs; a null drawable sets it back.
				v.setWillNotDraw(false);
				// The host becomes the drawable's callback so the drawable's invalidations and
				// animation scheduling reach that view.
				drawable.setCallback(v);
				if (drawable.isStateful()) {
					drawable.setState(v.getDrawableState());
				}
				if (mForegroundGravity == Gravity.FILL) {
					Rect padding = new Rect();
					drawable.getPadding(padding);
				}
			} else {
				v.setWillNotDraw(true);
			}
			v.requestLayout();
			v.invalidate();
		}
	}

	/**
	 * @see View#setForegroundGravity(int)
	 */
	public void setForegroundGravity(View v, int foregroundGravity) {
		if (mForegroundGravity != foregroundGravity) {
			int gravity = foregroundGravity;
			// Missing axes are filled in: START when no horizontal bits are set and TOP when no
			// vertical bits are set, so CENTER_VERTICAL alone becomes START|CENTER_VERTICAL. FILL
			// already has both axes and is kept as is.
			if ((gravity & GravityCompat.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
				gravity |= GravityCompat.START;
			}

			if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
				gravity |= Gravity.TOP;
			}

			mForegroundGravity = gravity;
			mForegroundBoundsChanged = true;
			if (mForegroundGravity == Gravity.FILL && mForeground != null) {
				Rect padding = new Rect();
				mForeground.getPadding(padding);
			}
			v.requestLayout();
		}
	}

	/**
	 * @see View#setForeground(android.graphics.drawable.Drawable)
	 */
	@SuppressLint("NewApi")
	public void setForeground(View v, Drawable drawable) {
		if (mForeground != drawable) {
			if (mForeground != null) {
				mForeground.setCallback(null);
				v.unscheduleDrawable(mForeground);
			}

			mForeground = drawable;
			mForegroundBoundsChanged = true;

			if (drawable != null) {
				v.setWillNotDraw(false);
				drawable.setCallback(v);
				if (drawable.isStateful()) {
					drawable.setState(v.getDrawableState());
				}
				if (mForegroundGravity == Gravity.FILL) {
					Rect padding = new Rect();
					drawable.getPadding(padding);
				}
			} else {
				v.setWillNotDraw(true);
			}
			v.requestLayout();
			v.invalidate();
		}
	}

	/**
	 * @see View#verifyDrawable(android.graphics.drawable.Drawable)
	 */
	public boolean verifyDrawable(Drawable who) {
		// A true result lets the host accept invalidation and scheduling requests coming from this
		// drawable.
		return mForeground == who;
	}

	/**
	 * @see View#jumpDrawablesToCurrentState()
	 */
	@SuppressLint("NewApi")
	public void jumpToCurrentState() {
		// Drawable.jumpToCurrentState exists only from Honeycomb on, so older platforms skip the
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mForeground != null) {
				mForeground.jumpToCurrentState();
			}
		}
	}

	/**
	 * @see View#drawableStateChanged()
	 */
	public void drawableStateChanged(View v) {

		if (mForeground != null && mForeground.isStateful()) {
			mForeground.setState(v.getDrawableState());
		}
		v.invalidate();
	}

	public void invalidate() {
		mForegroundBoundsChanged = true;
	}

	/**
	 * @see View#draw(android.graphics.Canvas)
	 */
	public void draw(View v, Canvas canvas) {
		if (mForeground != null) {
			final Drawable foreground = mForeground;

			if (mForegroundBoundsChanged) {
				mForegroundBoundsChanged = false;
				final Rect selfBounds = mSelfBounds;
				final Rect overlayBounds = mOverlayBounds;


				final int w = v.getRight() - v.getLeft();
				final int h = v.getBottom() - v.getTop();

				if (mForegroundInPadding) {
					selfBounds.set(0, 0, w, h);
				} else {
					// Example: a 200x100 view with 10px padding on every side gives selfBounds
					// (10,10,190,90); with the foreground in the padding it is (0,0,200,100).
					selfBounds.set(v.getPaddingLeft(), v.getPaddingTop(),
							w - v.getPaddingRight(), h - v.getPaddingBottom());
				}

				// Places a box of the drawable's intrinsic size inside selfBounds by the stored
				// gravity; with FILL the result covers selfBounds whatever that size is.
				Gravity.apply(mForegroundGravity, foreground.getIntrinsicWidth(),
						foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
				foreground.setBounds(overlayBounds);
			}

			foreground.draw(canvas);
		}
	}

	public void setForegroundInPadding(boolean b) {
		this.mForegroundInPadding = b;
	}

}
