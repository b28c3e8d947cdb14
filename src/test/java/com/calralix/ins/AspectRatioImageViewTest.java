/*
 * Measures an AspectRatioImageView that holds a 2:1 drawable under each keepAspect flag, and
 * checks the side it derives from the other.
 */
package com.calralix.ins;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view with the keepAspect flags given, showing a 100 x 50 drawable, measured in 400 x 400 at most. */
    private static int[] measure(String keepAspect) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.keepAspect, keepAspect).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        // The bounds are 400 wide and 160 high, both AT_MOST, so the drawable's 100 x 50 must be
        // scaled up to reach them.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(160, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesTheDrawableToWidthHeightOrBoth() {
        int[] width = measure("width");
        // "width" takes the 400 width and derives the height from it: 400 / 2 = 200, which is past
        // the 160 bound.
        assertEquals(200, width[1]);
        int[] height = measure("height");
        // "height" takes the 160 height and derives the width from it: 160 * 2 = 320.
        assertEquals(320, height[0]);
        int[] both = measure("width|height");
        assertEquals(320, both[0]);
        // With both flags the result fits the box: 320 x 160.
        assertEquals(160, both[1]);
    }
}
