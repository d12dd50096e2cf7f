/*
 * Robolectric tests of three views. They cover LinearGrowingView's choice modes, listener calls
 * and positions across adapters; ForegroundHelper's hold on its drawable and the drawable's size;
 * and QButton's text while the language loader's attribute flag is on. The helpers build an
 * adapter with fixed item sizes and lay out and tap a view, so each tap's x-coordinate maps onto
 * an item or a divider.
 */
package com.framework.library.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.framework.library.R;
import com.framework.library.language.LanguageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Items 100 px wide, with 5 px dividers between them and a title if one is given.
     */
    private static LinearGrowingView.LinearGrowingViewAdapter<String> adapter(final String title, final String... items) {
        return new LinearGrowingView.LinearGrowingViewAdapter<String>() {
            public int getCount() { return items.length; }
            public String getItemAtPosition(int position) { return items[position]; }
            // The fixed 100x50 size makes positions predictable: item 0 spans x 0-100, a divider x
            // 100-105, and item 1 x 105-205.
            public View getView(int position, ViewGroup parent) {
                TextView t = new TextView(ctx());
                t.setText(items[position]);
                t.setLayoutParams(new LinearLayout.LayoutParams(100, 50));
                return t;
            }
            public View getTitleView(ViewGroup parent) {
                // A title reuses item 0's view and size.
                return title == null ? null : getView(0, parent);
            }
        };
    }

    private static void tap(View v, float x) {
        // A zero spec is MeasureSpec.UNSPECIFIED, so the view takes its content width; the height
        // is then set to 50.
        v.measure(0, 0);
        v.layout(0, 0, v.getMeasuredWidth(), 50);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void aGrowingListSelectsItemsByTapsAndKeepsItsPositionsAcrossAdapters() {
        LinearGrowingView list = new LinearGrowingView(ctx());
        list.setDivider(android.R.color.black);
        list.setAdapter(adapter(null, "a", "b"));
        final List<String> taps = new ArrayList<>();
        list.setOnItemStateChangedListener(new LinearGrowingView.OnItemStateChangeListener() {
            public void onItemSelected(LinearGrowingView parent, View view, int position, boolean isSelected) {
                taps.add((isSelected ? "+" : "-") + position);
            }
            public void onItemTap(LinearGrowingView parent, View view, int position) {
                taps.add("tap" + position);
            }
        });
        list.setChoiceMode(LinearGrowingView.SINGLE_CHOICE);
        // x 102 falls in the divider between items 0 and 1, so no listener call and no selection
        // follow.
        tap(list, 102);
        assertEquals("a tap on a divider is no item's", "[]", taps.toString());
        assertNull(list.getSelection());

        list.setChoiceMode(LinearGrowingView.MULTI_CHOICE);
        // x 150 is inside item 1: in multi choice the first tap selects it and the second
        // unselects it, each after its tap call.
        tap(list, 150);
        tap(list, 150);
        assertEquals("[tap1, +1, tap1, -1]", taps.toString());
        assertNull(list.getSelection());

        // Item 1 is selected again here, so the next assertion shows that a new adapter drops the
        // old selection.
        tap(list, 150);
        list.setAdapter(adapter("title", "c", "d"));
        assertNull("the new items are not selected", list.getSelection());
        list.setAdapter(adapter(null, "e", "f"));
        // Position 0 is the first item, not the earlier adapter's title.
        assertEquals("e", ((TextView) list.getViewAtPosition(0)).getText().toString());
    }

    @Test
    public void aForegroundFollowsItsViewAndIsDrawnAtItsSize() {
        View v = new View(ctx());
        ColorDrawable first = new ColorDrawable(0xff00ff00);
        ForegroundHelper helper = new ForegroundHelper(v, first);
        // The view becomes the drawable's callback, so the drawable's invalidations reach it, and
        // willNotDraw is cleared, so the view's draw is not skipped.
        assertSame(v, first.getCallback());
        assertFalse(v.willNotDraw());

        v.layout(0, 0, 40, 20);
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        // Drawing once before the swap checks that the new drawable gets the view's 40 px at the
        // next draw rather than keeping its own empty bounds.
        helper.draw(v, canvas);
        ColorDrawable second = new ColorDrawable(0xffff0000);
        helper.setForeground(v, second);
        helper.draw(v, canvas);
        assertEquals(40, second.getBounds().width());
    }

    @Test
    public void aButtonKeepsItsTextReferenceWhenAndroidTextIsNotAKey() {
        // The flag lives on a shared singleton, so it is reset in finally and other tests never
        // see it set.
        LanguageLoader.getInstance().setOverLoadedAndroidAttr(true);
        try {
            // An activity gives QButton a themed context; the assertion shows that a reference
            // that is not a key is shown as written.
            QButton b = new QButton(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                    Robolectric.buildAttributeSet().addAttribute(R.attr.q_textReference, "Save").build());
            assertEquals("Save", b.getText().toString());
        } finally {
            LanguageLoader.getInstance().setOverLoadedAndroidAttr(false);
        }
    }
}
