package com.dravabex.diamondplatnumzsongs;

import android.content.Context;

/**
 * The app theme's colours as the screens use them.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The theme's accent colour (colorAccent). */
    public static int getDefaultAccent(Context context) {
        return ThemeColors.getColor(context, R.attr.colorAccent);
    }

    /** The theme's primary colour (colorPrimary). */
    public static int getThemeColor(Context context) {
        return ThemeColors.getColor(context, R.attr.colorPrimary);
    }

    /**
     * The name that goes with the app's accent colour: the app's own label, which the share text
     * falls back to when no track gives one.
     */
    public static String getAccentName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
