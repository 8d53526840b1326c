package com.dravabex.diamondplatnumzsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner loader: no ad network is reachable here, so the banner
 * area a screen hands in stays empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner into adLayout; the stand-in leaves it empty. */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume the banner after the screen comes back; the stand-in has none. */
    public static void resume() {
    }
}
