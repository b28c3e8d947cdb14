package com.calralix.ins;

import android.content.Context;
import android.util.TypedValue;

/** Colours and styles of the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme's colour for the attribute, or 0 when the theme has none. */
    public static int getColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
