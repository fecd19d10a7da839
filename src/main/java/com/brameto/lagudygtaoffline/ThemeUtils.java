package com.brameto.lagudygtaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for the toolbar colors.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource a reference attribute of the context's theme points to, 0 when it has none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The context with the given theme applied on top of its own.
     */
    public static Context getStyledContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text color, the foreground of a toolbar styled with it.
     */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text color, or primaryColor at half its alpha when the theme sets none.
     */
    public static int getSecondaryColor(Context context, int primaryColor) {
        return resolveColor(context, android.R.attr.textColorSecondary,
                ColorUtils.setAlphaComponent(primaryColor, (primaryColor >>> 24) / 2));
    }

    /**
     * The color of a theme attribute (a color state list gives its default color), 0 when unset.
     */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
