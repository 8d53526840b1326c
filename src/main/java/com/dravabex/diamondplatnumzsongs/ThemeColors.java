package com.dravabex.diamondplatnumzsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The colour the theme gives to attr, or 0 when it gives none. */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource id the theme gives to attr, or 0 when it gives none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme overlay themeResId applied. */
    public static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The theme's secondary text colour, or fallbackColor when it gives none. */
    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.getColor(0, fallbackColor);
        a.recycle();
        return color;
    }
}
