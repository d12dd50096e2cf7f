/*
 * A ListView that can be kept from intercepting touch events and that, when told its scroll
 * stopped, selects either the first or the last visible row. Nothing in the class calls
 * onScrollStopped, so that selection happens only when outside code calls it.
 */
package com.welmeria.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PagingListView extends ListView {

    boolean needScroll = true;
    private String TAG = "CustomListView";

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedScroll(boolean need) {
        needScroll = need;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false keeps the list from taking touch events away from its children, so it
        // does not start scrolling from them.
        if (!needScroll)
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        super.setOnScrollListener(l);
    }

    public void onScrollStarted() {
    }

    public void onScrollStopped() {
        centralizeTheView();
    }

    /** Selects the first or the last visible item, depending on where the top child ends relative to the screen center. */
    private void centralizeTheView() {


        int screenH = getResources().getDisplayMetrics().heightPixels;
        int screenCenterY = screenH / 2;

        // 1. Find the first and last visible items position
        int visibleFirstVisible = getFirstVisiblePosition();
        int visibleLastVisible = getLastVisiblePosition();
        Log.d(TAG, "visibleFirstVisible = " + visibleFirstVisible);
        Log.d(TAG, "visibleLastVisible = " + visibleLastVisible);

        // For any position, x % 2 - 1 is -2, -1 or 0, never positive, so this index is always 0,
        // the top child on screen.
        int firstVisible = visibleFirstVisible % 2 - 1 < 0 ? 0 : visibleFirstVisible % 2 - 1;

        FrameLayout f = (FrameLayout) getChildAt(firstVisible);
        int bottomOfCentre = f.getBottom();

        // The child's bottom is in list coordinates but is compared with half the display height:
        // on a 1920-pixel screen a bottom of 1000 selects the first visible row and 900 the last.
        if (bottomOfCentre > screenCenterY) {
            Log.d(TAG, "First Item - " + visibleFirstVisible);
            setSelection(visibleFirstVisible);
        } else {
            Log.d(TAG, "Last Item - " + visibleLastVisible);
            setSelection(visibleLastVisible);
        }
    }
}
