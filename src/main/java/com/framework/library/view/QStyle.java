package com.framework.library.view;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Loads a framework view's text style, its colour and size, from the XML attributes, the default
 * style attribute and the default style resource. The platform constructors take the default
 * style as an attribute only, so a view built with a style resource gets it from here.
 */
public class QStyle {

    /**
     * Sorted by attribute id, as obtainStyledAttributes needs.
     */
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor};

    public static void style(TextView view, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes);
        if (a.hasValue(0)) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
        }
        ColorStateList color = a.getColorStateList(1);
        if (color != null) {
            view.setTextColor(color);
        }
        a.recycle();
    }
}
