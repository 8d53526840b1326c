/*
 * Holds one static helper that starts the given intent from the given activity; the private
 * constructor prevents instances.
 */
package com.dravabex.diamondplatnumzsongs;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's own screens.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
