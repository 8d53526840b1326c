package com.dravabex.diamondplatnumzsongs;

import android.app.Activity;
import android.content.Intent;

/**
 * How this build sets a photo as wallpaper: whether the "set as" chooser is used even where the
 * wallpaper could be set directly, and whether, when no app handles "set as", the system's
 * wallpaper picker is offered instead of setting the wallpaper directly.
 */
public final class WallpaperHelper {

    private static final boolean USE_SET_AS_CHOOSER = true;
    private static final boolean WALLPAPER_PICKER_FALLBACK = false;

    private WallpaperHelper() {
    }

    public static boolean useSetAsChooser() {
        return USE_SET_AS_CHOOSER;
    }

    public static boolean hasFallback() {
        return WALLPAPER_PICKER_FALLBACK;
    }

    public static void showFallback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.set_as_chooser_title)));
    }
}
