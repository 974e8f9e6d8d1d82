package com.mivorio.dev641680.app776916;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that a theme attribute points to, such as a style, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The third argument follows references through to the final value. A value given
        // directly, such as a colour, has no resource, so this returns 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context context) {
        // White when the theme has no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, or the given colour when the theme has none. */
    public static int getSecondaryColor(Context context, int color) {
        return getColor(context, android.R.attr.textColorSecondary, color);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // Resolved against the context's own theme.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, so the array goes back even when getColor throws.
            values.recycle();
        }
    }
}
