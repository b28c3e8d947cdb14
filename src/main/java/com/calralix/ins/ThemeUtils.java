package com.calralix.ins;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles of the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme's colour for the attribute, or 0 when the theme has none. */
    public static int getColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value, so data holds the colour itself.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource (e.g. a style) the theme's attribute points to, or 0 when there is none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resourceId is the resource the final value came from, e.g. a style.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context seen through the given theme (e.g. the toolbar's). */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, which colours the controls. */
    public static int getPrimaryColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Black when the theme does not define the attribute.
        int color = a.getColor(0, Color.BLACK);
        // The TypedArray must be recycled once and not used afterwards.
        a.recycle();
        return color;
    }

    /** The colour as the theme shows a control that is off: faded by the theme's disabled alpha. */
    public static int getSecondaryColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Half opacity when the theme defines no disabled alpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha changes: 0xFF336699 with alpha 0.5 gives round(255 × 0.5) = 128 = 0x80, so
        // 0x80336699.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0xFFFFFF);
    }
}
