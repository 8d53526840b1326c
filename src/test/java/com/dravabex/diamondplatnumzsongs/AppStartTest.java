/*
 * Robolectric tests of the app's entry. The first resolves the launcher intent to its activity and
 * builds it through setup. It then runs the services the activity started, prints every visible
 * text and saves a PNG of the window, and checks that the screen's title and each track title are
 * shown. The second opens the gallery from the player's options menu and checks that pressing back
 * finishes only the gallery.
 */
package com.dravabex.diamondplatnumzsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The app's start: the README's start command runs startsFromLauncher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Before
    public void setUp() {
        // Must run before any activity is built, so that service binding finds the service objects
        // and each test starts with a fresh LocalBroadcastManager.
        AppHost.prepare();
    }

    @Test
    public void startsFromLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launcher intent rather than being named here, so a wrong
        // launcher entry shows up as the mismatch asserted below.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Delivers the service intents the screen started during setup and idles the main looper,
        // so their broadcasts have reached the screen before its texts are read.
        AppHost.runServices();

        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Screen " + screen.getSimpleName() + " shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // Draws the laid-out window into a bitmap of its own size; the class's native graphics
        // mode makes this produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());

        assertEquals(Audio520588.class, screen);
        assertTrue(texts.contains(activity.getString(R.string.Audio520588_activity_title)));
        // Each title is asserted on its own, with the title as the message, so a failure names the
        // missing one.
        for (String title : activity.getResources().getStringArray(R.array.Audio520588_track_titles)) {
            assertTrue(title, texts.contains(title));
        }
    }

    @Test
    public void menuEntryOpensGalleryAndBack() {
        Audio520588 player = Robolectric.buildActivity(Audio520588.class).setup().get();
        // A menu built here receives whatever entries the activity adds in onCreateOptionsMenu.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(player);
        player.onCreateOptionsMenu(menu);
        MenuItem entry = null;
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by the gallery screen's title text, not by id; with several
            // matches the last one is kept.
            if (player.getString(R.string.Gallery199477_activity_title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                entry = menu.getItem(i);
            }
        }
        player.onOptionsItemSelected(entry);
        // Robolectric records the started intent instead of launching it, so the gallery is built
        // from that same intent.
        Intent started = shadowOf(player).getNextStartedActivity();
        assertEquals(Gallery199477.class.getName(), started.getComponent().getClassName());

        Gallery199477 gallery = Robolectric.buildActivity(Gallery199477.class, started).setup().get();
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
        assertTrue(!player.isFinishing());
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses count too; empty texts are left out, and order is
        // depth-first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
