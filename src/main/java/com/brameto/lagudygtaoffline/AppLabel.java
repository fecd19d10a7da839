package com.brameto.lagudygtaoffline;

import android.content.Context;

/**
 * The app's label, as used in the share text.
 */
public final class AppLabel {
    private AppLabel() {
    }

    /**
     * The string resource id of the app's label, 0 when the label is not a resource.
     */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of resId, or the package manager's application label when resId is 0.
     */
    public static String getText(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
