/*
 * Builds a LinearLayout's children from a small adapter and turns taps on them into item tap and
 * selection events. Children are an optional title at index 0, then the adapter items with a
 * tagged divider view between neighbours when a divider resource is set; itemToChild and
 * childToItem translate between adapter positions and child indices under that layout.
 * onTouchEvent records the child hit on ACTION_DOWN and reports it on ACTION_UP through
 * childClicked, which applies the choice mode via childSelected. populateChilds rebuilds all
 * children and clears the selection on each adapter change and each attach to a window.
 */
package com.framework.library.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.framework.library.util.Functions;

public class LinearGrowingView extends LinearLayout {

    public interface OnItemStateChangeListener {
        void onItemSelected(LinearGrowingView parent, View view, int position, boolean isSelected);
        void onItemTap(LinearGrowingView parent, View view, int position);
    }
    public interface LinearGrowingViewAdapter<T>{
        int getCount();
        T getItemAtPosition(int position);
        View getView(int position, ViewGroup parent);
        View getTitleView(ViewGroup parent);
    }

    private static final Object DIVIDER_TAG = "divider";
    private static final int DEF_DIVIDER_WIDTH = 5;
    private static final int NONE = 0;
    public static final int SINGLE_CHOICE = 1;
    public static final int MULTI_CHOICE = 2;

    private LinearGrowingViewAdapter<?> mAdapter;
    /**
     * Masked actions seen since the last ACTION_DOWN that hit an item, OR-ed together; -1 after a
     * DOWN that hit nothing.
     */
    private int mTouchedState;
    private View mTouchedChild;
    private int mTouchedPos;
    private boolean mHasTitle;
    /**
     * Keys are adapter positions, values the child views shown for them.
     */
    private SparseArray<View> mSelectedItems;
    private int mChoiceMode;
    private OnItemStateChangeListener mOnItemStateChangeListener;
    /**
     * -1 means no divider; any other value also doubles the step between item children in the
     * position mapping.
     */
    private int mDividerResource;
    private int mDividerWidth;

    public LinearGrowingView(Context context) {
        this(context, null, null);
    }
    public LinearGrowingView(Context context, LinearGrowingViewAdapter<?> adapter) {
        this(context, null, adapter);
    }
    public LinearGrowingView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }
    public LinearGrowingView(Context context, AttributeSet attrs, LinearGrowingViewAdapter<?> adapter) {
        super(context, attrs);
        this.mAdapter=adapter;
        mChoiceMode=NONE;
        mDividerResource=-1;
        mDividerWidth = DEF_DIVIDER_WIDTH;
        mHasTitle=false;
        mSelectedItems = new SparseArray<>();
    }

    public void setAdapter(LinearGrowingViewAdapter<?> adapter){
        this.mAdapter=adapter;
        populateChilds();
    }
    /**
     * Only SINGLE_CHOICE and MULTI_CHOICE change tap handling; any other value acts like no choice
     * mode.
     */
    public void setChoiceMode(int mode){
        this.mChoiceMode=mode;

    }
    public void setOnItemStateChangedListener(OnItemStateChangeListener listener){
        this.mOnItemStateChangeListener=listener;
    }

    public void setDivider(int resourceId, int widthInDips){
        this.mDividerResource = resourceId;
        // Takes the width in dips, unlike DEF_DIVIDER_WIDTH in the constructor, which is used as
        // pixels. Already built children are not rebuilt until populateChilds runs.
        this.mDividerWidth = Functions.dipToPixels(getContext(), widthInDips);
    }
    public void setDivider(int resourceId){
        setDivider(resourceId, DEF_DIVIDER_WIDTH);
    }

    public SparseArray<View> getSelection() {
        // An empty selection is returned as null; otherwise the field itself is returned, so
        // callers see later changes.
        return (mSelectedItems.size() == 0) ? null : mSelectedItems;
    }

    public LinearGrowingViewAdapter<?> getAdapter(){
        return mAdapter;
    }
    public void setSelected(final int itemPosition){
        // Posted to the view's message queue rather than run at once; when it runs, the item's
        // child must exist. It neither notifies the listener nor clears an earlier selection, even
        // in SINGLE_CHOICE mode.
        post(new Runnable() {
            @Override
            public void run() {
                int childIndex = itemToChild(itemPosition);
                View tmp = getChildAt(childIndex);
                tmp.setSelected(true);
                mSelectedItems.append(itemPosition, tmp);
            }
        });
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int xPos = (int) event.getX();
        int yPos = (int) event.getY();
        int actionPerformed = event.getAction();

        switch(actionPerformed){
            // Moves leave mTouchedState untouched, so dragging inside the view does not cancel a
            // tap.
            case MotionEvent.ACTION_MOVE:
                return false;
            case MotionEvent.ACTION_DOWN:
                Rect tmpRect = new Rect();
                // Starts past the title, so the title can never be tapped.
                for(int i = (mHasTitle?1:0); i<getChildCount(); i++){
                    mTouchedChild = getChildAt(i);
                    mTouchedChild.getHitRect(tmpRect);
                    // Only untagged children are hit candidates. Dividers and any other tagged child
                    // are skipped.
                    if(mTouchedChild.getTag() == null && tmpRect.contains(xPos, yPos)){
                        // On ACTION_DOWN this is 0, and mTouchedPos holds a child index, not an
                        // adapter position.
                        mTouchedState = event.getActionMasked();
                        mTouchedPos = i;
                        return true;
                    }
                }
                mTouchedChild = null;
                mTouchedState = -1;
                break;
            case MotionEvent.ACTION_UP:
                // A tap counts only if the state holds no bits other than ACTION_UP's: after a
                // plain DOWN it is 0, while an action in between such as ACTION_CANCEL (3) leaves
                // bits set and no click is reported.
                if(mTouchedChild != null && (mTouchedState & ~MotionEvent.ACTION_UP) == 0) {
                    childClicked(mTouchedChild, mTouchedPos);
                    return true;
                }
                break;
            default:
                // Marks the gesture so the following ACTION_UP is not taken as a tap.
                mTouchedState |= event.getActionMasked();
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        // Each attach rebuilds the children from the adapter and empties the selection.
        populateChilds();
        super.onAttachedToWindow();
    }

    private void childClicked(View view, int position){
        if(mOnItemStateChangeListener != null)
            mOnItemStateChangeListener.onItemTap(this, view, childToItem(position));
        switch (mChoiceMode){
            case NONE:
                break;
            // Deselects the held item by its adapter position, then selects the touched child;
            // tapping the item already selected deselects and reselects it, giving two listener
            // calls.
            case SINGLE_CHOICE:
                if(mSelectedItems.size() > 0)
                    childSelected(mSelectedItems.keyAt(0), false);
                childSelected(mTouchedPos, true);
                break;
            case MULTI_CHOICE:
                // A selected item is deselected by its adapter position.
                if(mSelectedItems.indexOfKey(childToItem(mTouchedPos)) >= 0)
                    childSelected(childToItem(mTouchedPos), false);
                else
                    childSelected(mTouchedPos, true);
                break;
        }
    }

    /**
     * childPos is a child index when isSelected is true and an adapter position when it is false;
     * the listener always receives the adapter position.
     */
    private void childSelected(int childPos, boolean isSelected){
        View tmp;
        int itemPos;
        if(isSelected){
            tmp = getChildAt(childPos);
            itemPos = childToItem(childPos);
            mSelectedItems.append(itemPos, tmp);
        } else {
            itemPos = childPos;
            childPos = itemToChild(itemPos);
            tmp = getChildAt(childPos);
            mSelectedItems.remove(itemPos);
        }
        tmp.setSelected(isSelected);

        if(mOnItemStateChangeListener != null)
            mOnItemStateChangeListener.onItemSelected(this, tmp, (isSelected? childToItem(childPos) : itemPos), isSelected);
    }

    // Inverse of childToItem: the title (if any) comes first, then items interleaved with dividers
    private int itemToChild(int itemPos){
        // Example with a title and a divider: children are title 0, item0 1, divider 2, item1 3,
        // divider 4, item2 5, so item 2 maps to 2*2+1 = 5 and child 5 maps back to (5-1)/2 = 2.
        return ((itemPos * (mDividerResource != -1? 2 : 1)) + (mHasTitle?1:0));
    }

    private int childToItem(int childPos){
        return ((childPos - (mHasTitle?1:0)) / (mDividerResource != -1? 2 : 1));
    }

    private View getDivider(){
        View rslt = null;
        if(mDividerResource != -1){
            // A new view is made on each call because a view can have only one parent; the tag
            // keeps it out of hit-testing.
            rslt = new View(getContext());
            rslt.setLayoutParams(new LayoutParams(mDividerWidth, LayoutParams.MATCH_PARENT));
            rslt.setBackgroundResource(mDividerResource);
            rslt.setTag(DIVIDER_TAG);
        }
        return rslt;
    }

    public View invalidateChild(int itemPosition){
        int childIndex = itemToChild(itemPosition);
        removeViewAt(childIndex);
        View v = mAdapter.getView(itemPosition, this);
        // Only the new view's selected flag is restored; the replacement goes back to the same
        // child index.
        if(mSelectedItems.indexOfKey(itemPosition) >= 0)
            v.setSelected(true);
        addView(v, childIndex);
        return getChildAt(childIndex);
    }

    /**
     * Returns the child view showing the given adapter position.
     * @param itemPosition The item position from the adapter
     * @return View at adapter's position.
     */
    public View getViewAtPosition(int itemPosition){
        return getChildAt(itemToChild(itemPosition));
    }

    private void populateChilds(){
        // Clears every child and the selection, whose entries would point at removed views.
        removeAllViews();
        mSelectedItems.clear();
        mHasTitle = false;
        if(mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View divider = getDivider();
                /*
                 * divider != null only if exists a resource to represent
                 * the divider.
                 *
                 * i != 0, because a divider before the first item has
                 * no sense.
                 */
                if(divider != null && i != 0)
                    addView(divider);
                addView(mAdapter.getView(i, this));
            }
            View title = mAdapter.getTitleView(this);
            if(title != null) {
                mHasTitle = true;
                // Inserted at index 0 after all items are added, so mHasTitle then shifts every
                // position mapping by one.
                addView(title, 0);
            }
        }
    }

}
