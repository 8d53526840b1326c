/*
 * Tests the photo gallery opened from the player's "Photos" menu entry: Gallery199477 shows asset
 * photos as thumbnails in a RecyclerView, a tap opens Gallery199477_Content, and each cell's
 * context menu sets a wallpaper or shares the photo through the FileAssetProvider content URI.
 * setUp makes AsyncTask background steps run inline and routes media store calls to
 * MediaStoreStandIn. As a result, image loads finish once the main looper idles, and each media
 * registration is recorded as a row. Thumbnails are checked by identity against ImageCache
 * entries, which ties ImageLoadTask, the cache and the views together. The last test measures
 * AspectRatioImageView under exact specs with different adjust settings.
 */
package com.dravabex.diamondplatnumzsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Asset folder of the photos; the same path starts ImageCache keys and follows the provider
     * authority in share URIs.
     */
    private static final String DIR = "Gallery199477/gallery_960141_683406_199477/";
    /**
     * Content URI prefix of the app's asset provider; a shared photo's URI is this prefix, then
     * DIR, then the file name.
     */
    private static final String PROVIDER = "content://com.dravabex.diamondplatnumzsongs.provider.FileAssetProvider/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder under the public Pictures directory where the tests expect saved wallpapers.
     */
    private final File saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DIAMOND PLATNUMZ");
    private final MediaStoreStandIn mediaStore = new MediaStoreStandIn();
    private Gallery199477 gallery;

    /**
     * Stand-in for the platform's media store, which since Android 11 takes the path of a file the
     * app saved (Robolectric's FakeMediaProvider refuses any _data). It finds no row, so each
     * registration inserts one.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * The values of each insert, in order; insert returns an id equal to the row count, so the
         * first registration gets id 1 and the second gets id 2.
         */
        final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Stand-in for Robolectric's ShadowWallpaperManager, which cannot load below SDK 36 (it names
     * android.app.wallpaper.WallpaperDescription): keeps the bytes of the wallpaper set.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperStandIn {
        /**
         * Static, so the test reads the bytes without reaching the WallpaperManager instance.
         */
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect crop, boolean backup, int which) throws IOException {
            // Reads the whole stream before returning, so the bytes can be compared with the asset
            // afterwards.
            wallpaper = bytes(data);
            return 1;
        }
    }

    @Before
    public void setUp() {
        // Runnable::run runs each AsyncTask's background step at once on the calling thread, while
        // results delivered through the main looper still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Content resolver calls for MediaStore.AUTHORITY now reach mediaStore, whose rows the
        // wallpaper tests inspect.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
    }

    /** Starts the app and opens the gallery through the player's menu entry. */
    private void openGallery() {
        AppHost.prepare();
        Audio520588 player = Robolectric.buildActivity(Audio520588.class).setup().get();
        // A hand-built MenuBuilder lets the test inflate the player's options menu and pick the
        // entry by its title, without an action bar.
        Menu menu = new MenuBuilder(player);
        player.onCreateOptionsMenu(menu);
        player.onOptionsItemSelected(item(menu, "Photos"));
        // The intent the player asked to start is reused to build the gallery, so any extras it
        // carries reach that screen.
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(Gallery199477.class.getName(), intent.getComponent().getClassName());
        gallery = Robolectric.buildActivity(Gallery199477.class, intent).setup().get();
        // Lets queued thumbnail loads deliver their drawables before the test inspects the cells.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the title's characters, whatever CharSequence type the menu
            // holds.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private View cell(int position) {
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // The holder is null for a position that was not laid out, and then this line throws
        // NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a cell and picks an entry of its context menu. */
    private void longPress(int position, String entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        // createContextMenu fills the builder through the view's own context-menu handling, and
        // the chosen entry goes to onContextItemSelected as a real long press would send it.
        cell(position).createContextMenu(menu);
        gallery.onContextItemSelected(item(menu, entry));
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1 and then closes the stream, so callers
        // pass only streams they are done with.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private byte[] asset(String name) throws IOException {
        return bytes(app.getAssets().open(DIR + name));
    }

    private BitmapDrawable cached(String name) {
        // Looks the photo up by the same DIR-prefixed key that ImageLoadTask is given.
        return ImageCache.getInstance(app).getBitmap(DIR + name, null);
    }

    @Test
    public void gridShowsEveryThumbnailInSquareCells() {
        openGallery();
        String[] names = {"photo_red.png", "photo_green.png", "photo_blue.png"};
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // Three photos give three children; each thumbnail holds exactly the cached drawable and
        // is laid out square.
        assertEquals(3, recycler.getChildCount());
        for (int i = 0; i < names.length; i++) {
            ImageView thumbnail = cell(i).findViewById(R.id.thumbnail);
            assertNotNull(cached(names[i]));
            assertSame(cached(names[i]), thumbnail.getDrawable());
            assertTrue(thumbnail.getWidth() > 0);
            assertEquals(thumbnail.getWidth(), thumbnail.getHeight());
        }
    }

    @Test
    public void aLoadForAViewNowAwaitingAnotherPhotoIsCachedButNotShown() {
        ImageView view = new ImageView(app);
        // The view's tag names photo_blue, so neither load, the one for other.png or the one for
        // photo_green, matches it: the drawable stays null, yet the green photo still lands in the
        // cache.
        view.setTag(DIR + "photo_blue.png");
        new ImageLoadTask(view, DIR + "other.png").execute();
        new ImageLoadTask(view, DIR + "photo_green.png").execute();
        idle();
        assertNull(view.getDrawable());
        assertNotNull(cached("photo_green.png"));
    }

    @Test
    public void tapOpensThePhotoScreenWithThatPhoto() {
        openGallery();
        cell(1).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery199477_Content.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("index_position", -1));

        Gallery199477_Content screen = Robolectric.buildActivity(Gallery199477_Content.class, intent).setup().get();
        idle();
        ImageView photo = screen.findViewById(R.id.photo);
        assertSame(cached("photo_green.png"), photo.getDrawable());
        assertEquals("Photos", screen.getSupportActionBar().getTitle().toString());
        // the 320x240 photo fitted into the screen keeps its ratio
        assertTrue(photo.getWidth() > 0);
        // A delta of 320 allows one pixel of rounding in the height: a photo 400 px wide must be
        // 300 px tall, giving 96000 on both sides, and 299 or 301 still passes.
        assertEquals(320 * photo.getHeight(), 240 * photo.getWidth(), 320);
    }

    @Test
    public void wallpaperWithStorageSavesRegistersAndOffersSetAsUnderAFreeName() throws IOException {
        openGallery();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same photo is pressed twice: the first save writes wallpaper.png with the red
        // photo's exact bytes, and the second finds that name taken and writes wallpaper1.png. Its
        // registration is the second row, so the chooser's ATTACH_DATA intent carries id 2.
        longPress(0, "Set as wallpaper");
        longPress(0, "Set as wallpaper");

        assertArrayEquals(asset("photo_red.png"), bytes(new FileInputStream(new File(saveDir, "wallpaper.png"))));
        assertTrue(new File(saveDir, "wallpaper1.png").exists());
        assertEquals(new File(saveDir, "wallpaper1.png").getAbsolutePath(),
                mediaStore.rows.get(1).getAsString(MediaStore.Images.ImageColumns.DATA));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), setAs.getData());
    }

    @Test
    @Config(shadows = WallpaperStandIn.class)
    public void wallpaperWithNoSetAsAppIsSetDirectlyAndOnlyThenToasted() throws IOException {
        openGallery();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // the set-as chooser cannot open and the wallpaper goes straight to WallpaperManager.
        shadowOf(app).checkActivities(true);
        // A wallpaper change the gallery did not make raises no toast; only the change after the
        // gallery's own set shows "Wallpaper set".
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertNull(ShadowToast.getLatestToast());

        longPress(2, "Set as wallpaper");
        assertArrayEquals(asset("photo_blue.png"), WallpaperStandIn.wallpaper);
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperWithStorageDeniedSavesNothing() {
        openGallery();
        longPress(0, "Set as wallpaper");
        // Without storage permission, the press asks for it with request code 2; a denied answer
        // leaves no file and no media row.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        gallery.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(new File(saveDir, "wallpaper.png").exists());
        assertTrue(mediaStore.rows.isEmpty());
    }

    @Test
    public void shareSendsTheProvidersUriThatReadsAsThePhoto() throws IOException {
        openGallery();
        longPress(1, "Share");
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        // The stream URI sits inside the chooser's target intent; reading it through the content
        // resolver must give the asset's exact bytes and its MIME type.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PROVIDER + DIR + "photo_green.png", uri.toString());
        assertArrayEquals(asset("photo_green.png"), bytes(app.getContentResolver().openInputStream(uri)));
        assertEquals("image/png", app.getContentResolver().getType(uri));
    }

    @Test
    public void providerRefusesAMissingAsset() throws IOException {
        try {
            // A path with no such asset makes openInputStream throw FileNotFoundException; any
            // other outcome fails the test.
            app.getContentResolver().openInputStream(Uri.parse(PROVIDER + DIR + "missing.png"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * attrs come in pairs: an attribute id as a decimal string, then its value. The view sits in a
     * FrameLayout with id photoFrame, set as a fresh activity's 400 by 400 content, and is
     * measured with exact specs.
     */
    private int[] measure(Drawable drawable, int width, int height, String... attrs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attrs.length; i += 2) {
            builder.addAttribute(Integer.parseInt(attrs[i]), attrs[i + 1]);
        }
        ImageView view = new AspectRatioImageView(app, builder.build());
        FrameLayout reference = new FrameLayout(app);
        reference.setId(R.id.photoFrame);
        reference.addView(view);
        // in a window, so that a walk up from the view ends at the window's root
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(reference, new FrameLayout.LayoutParams(400, 400));
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewMeasuring() {
        // The 100 by 50 bitmap has a 2:1 ratio. Adjusting both fits it into 300 by 200 as 300 by
        // 150. Adjusting width keeps the 200 px width and makes the height 100, and adjusting
        // height keeps the 100 px height and makes the width 200.
        Drawable wide = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        String adjust = String.valueOf(R.attr.adjust);
        assertArrayEquals(new int[]{300, 150}, measure(wide, 300, 200, adjust, "width|height"));
        assertArrayEquals(new int[]{200, 100}, measure(wide, 200, 500, adjust, "width"));
        assertArrayEquals(new int[]{200, 100}, measure(wide, 500, 100, adjust, "height"));
        // capped to half the reference view's 400 px width
        assertArrayEquals(new int[]{200, 100}, measure(wide, 300, 300, adjust, "width|height",
                String.valueOf(R.attr.referenceView), "@id/photoFrame", String.valueOf(R.attr.widthRatio), "0.5"));
        // a reference id that no ancestor carries caps nothing
        assertArrayEquals(new int[]{300, 150}, measure(wide, 300, 200, adjust, "width|height",
                String.valueOf(R.attr.referenceView), "@id/photo", String.valueOf(R.attr.widthRatio), "0.5"));
        // no usable ratio, or no adjusting: measured as a plain ImageView
        assertArrayEquals(new int[]{300, 200}, measure(new ColorDrawable(), 300, 200, adjust, "width|height"));
        assertArrayEquals(new int[]{300, 200}, measure(wide, 300, 200));
    }
}
