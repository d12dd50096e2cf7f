/*
 * Stand-in for FancyShowCaseView (me.toptas.fancyshowcase): an overlay over the whole screen that
 * darkens it, outlines the focused view with the given shape, shows a title (and a custom layout,
 * if given) and goes away at a tap.
 */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Draws a dimmed overlay over the activity's whole decor view, with a white outline around the
 * focused view, a centred title and an optional inflated layout. A tap starts the exit animation,
 * removes the overlay at once and then runs the dismiss callback. dispatchDraw places the outline
 * from the two views' window positions, and skips it while the focused view has no width.
 */
public class FancyShowCaseView extends FrameLayout {

    private final Activity mActivity;
    private final View mFocus;
    private final FocusShape mShape;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] mLocation = new int[2];
    private Runnable mOnDismiss;
    private Animation mExit;

    public FancyShowCaseView(Activity activity, String title, View focus, FocusShape shape,
                             int customLayout, OnViewInflateListener listener) {
        super(activity);
        mActivity = activity;
        mFocus = focus;
        mShape = shape == null ? FocusShape.CIRCLE : shape;
        setWillNotDraw(false);
        setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);
        mPaint.setColor(Color.WHITE);
        if (customLayout != 0) {
            View custom = LayoutInflater.from(activity).inflate(customLayout, this, false);
            addView(custom);
            if (listener != null) {
                listener.onViewInflated(custom);
            }
        }
        TextView text = new TextView(activity);
        text.setText(title);
        text.setTextColor(Color.WHITE);
        text.setTextSize(20);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void setOnDismiss(Runnable onDismiss) {
        mOnDismiss = onDismiss;
    }

    public void show(Animation enter, Animation exit) {
        mExit = exit;
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (enter != null) {
            startAnimation(enter);
        }
    }

    /**
     * Takes the overlay away at once, without telling anyone.
     */
    public void removeView() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private void hide() {
        if (mExit != null) {
            startAnimation(mExit);
        }
        removeView();
        if (mOnDismiss != null) {
            mOnDismiss.run();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFocus == null || mFocus.getWidth() == 0) {
            return;
        }
        int[] me = new int[2];
        getLocationInWindow(me);
        mFocus.getLocationInWindow(mLocation);
        RectF r = new RectF(mLocation[0] - me[0], mLocation[1] - me[1],
                mLocation[0] - me[0] + mFocus.getWidth(), mLocation[1] - me[1] + mFocus.getHeight());
        if (mShape == FocusShape.CIRCLE) {
            canvas.drawCircle(r.centerX(), r.centerY(), Math.max(r.width(), r.height()) / 2 + 8, mPaint);
        } else {
            r.inset(-8, -8);
            canvas.drawRoundRect(r, 16, 16, mPaint);
        }
    }
}
