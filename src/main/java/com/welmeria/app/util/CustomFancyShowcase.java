package com.welmeria.app.util;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;

import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import me.toptas.fancyshowcase.OnViewInflateListener;

/**
 * A tutorial of several steps. Each step shows a title over a view (none for a null one), with a
 * shape and an optional custom layout; a tap goes to the next step, and after the last the tag
 * is stored as shown.
 */
public class CustomFancyShowcase {

    private final Builder mBuilder;
    private int mStep;
    private FancyShowCaseView mCurrent;

    private CustomFancyShowcase(Builder builder) {
        mBuilder = builder;
    }

    public void show() {
        mStep = 0;
        showStep();
    }

    private void showStep() {
        Builder b = mBuilder;
        if (mStep >= b.mTitles.size()) {
            mCurrent = null;
            if (b.mTag != null) {
                Common.getStorage().putBoolean(b.mTag, true);
            }
            return;
        }
        View focus = b.mViews != null && mStep < b.mViews.size() ? b.mViews.get(mStep) : null;
        FocusShape shape = b.mShapes != null && mStep < b.mShapes.size() ? b.mShapes.get(mStep) : b.mShape;
        int layout = b.mLayouts != null && mStep < b.mLayouts.size() ? b.mLayouts.get(mStep) : 0;
        mCurrent = new FancyShowCaseView(b.mActivity, b.mTitles.get(mStep), focus, shape, layout, b.mInflateListener);
        mCurrent.setOnDismiss(new Runnable() {
            @Override
            public void run() {
                mStep++;
                showStep();
            }
        });
        mCurrent.show(b.mEnter, b.mExit);
    }

    /**
     * Takes the current step away, without going on to the next.
     */
    public void removeView() {
        if (mCurrent != null) {
            mCurrent.removeView();
        }
    }

    /**
     * The overlay of the current step.
     */
    public View getContainerView() {
        return mCurrent;
    }

    public static class Builder {
        private final Activity mActivity;
        private List<String> mTitles;
        private List<View> mViews;
        private List<FocusShape> mShapes;
        private FocusShape mShape = FocusShape.CIRCLE;
        private List<Integer> mLayouts;
        private OnViewInflateListener mInflateListener;
        private Animation mEnter;
        private Animation mExit;
        private String mTag;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder titles(List<String> titles) {
            mTitles = titles;
            return this;
        }

        public Builder focusOnMultiple(List<View> views) {
            mViews = views;
            return this;
        }

        /**
         * The shape of each step; focusShape gives the one of the steps past this list.
         */
        public Builder focusShapes(List<FocusShape> shapes) {
            mShapes = shapes;
            return this;
        }

        public Builder focusShape(FocusShape shape) {
            mShape = shape;
            return this;
        }

        /**
         * The layout of each step (0 for none), and who is told when one is inflated.
         */
        public Builder customViews(List<Integer> layouts, OnViewInflateListener listener) {
            mLayouts = layouts;
            mInflateListener = listener;
            return this;
        }

        public Builder enterAnimation(Animation animation) {
            mEnter = animation;
            return this;
        }

        public Builder exitAnimation(Animation animation) {
            mExit = animation;
            return this;
        }

        /**
         * The storage flag set to true once every step has been seen.
         */
        public Builder tag(String tag) {
            mTag = tag;
            return this;
        }

        public CustomFancyShowcase build() {
            return new CustomFancyShowcase(this);
        }
    }
}
