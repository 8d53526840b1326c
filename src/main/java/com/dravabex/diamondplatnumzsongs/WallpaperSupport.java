package com.dravabex.diamondplatnumzsongs;

/**
 * Whether this build offers "set as wallpaper" for its photos.
 */
public final class WallpaperSupport {

    /** Set to true to build the app without the wallpaper action. */
    private static final boolean WALLPAPER_DISABLED = false;

    private WallpaperSupport() {
    }

    public static boolean isDisabled() {
        return WALLPAPER_DISABLED;
    }
}
