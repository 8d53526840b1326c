/*
 * Shows a grid of photos bundled as app assets, opens a detail screen when one is tapped, and
 * offers "set as wallpaper" and "share" from a long-press context menu. onCreate sizes square
 * thumbnails from the display and hands them to PhotoAdapter, whose view holders report taps to
 * onPhotoSelected and build menus that onContextItemSelected dispatches by group id. The wallpaper
 * action first checks write-storage permission, resuming in onRequestPermissionsResult if needed,
 * then setWallpaper either streams the asset into WallpaperManager or saves a copy to public
 * Pictures and offers an "attach data" chooser. The wallpaperPending flag is shared between
 * setWallpaper and WallpaperReceiver so a success toast appears only for changes this screen
 * started.
 */
package com.dravabex.diamondplatnumzsongs;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery199477 extends AndromoActivity implements PhotoClickListener {

    /**
     * Registered in onCreate and unregistered in onDestroy, so the same instance must be kept for
     * both calls.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter photoAdapter;
    /**
     * -1 means the theme color has not been read yet; onCreate fills it once from ThemeHelper.
     */
    int colorTheme = -1;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Static so the nested static PhotoViewHolder can read it; it is computed once when the class
     * loads and decides whether a wallpaper menu entry exists at all.
     */
    private static boolean canSetWallpaper = !WallpaperSupport.isDisabled();
    private static boolean canShare = true;
    /**
     * Set to 2 before the rationale dialog so the dialog's permission request uses the code
     * onRequestPermissionsResult handles.
     */
    int permissionRequestCode;
    /**
     * Remembers which photo the wallpaper action was for, because the permission result arrives
     * later in a separate callback.
     */
    private int selectedPosition;
    private int pendingIndex = -1;
    /**
     * True while a direct WallpaperManager change from this screen is in flight; cleared on
     * failure or by WallpaperReceiver after it shows the success toast.
     */
    private boolean wallpaperPending = false;

    private int thumbnailSize = 0;

    private int columnCount = 0;

    /**
     * 0 gives a single-column list, 1 a grid with columnCount columns and spacing, and any other
     * value falls back to the list.
     */
    private int layoutType = 1;

    private Uri saveImage(int imageId, boolean isWallpaper) {

        String assetName = getPhotoPath(imageId);
        Uri assetUri;
        String fileName = "";

        if (!"".equals(assetName)) {
            assetUri = Uri.parse(assetName);
        } else {
            return null;
        }

        if (assetUri != null) {
            // The last segment is the asset's own file name, for example "beach.png" from the
            // folder path built by getPhotoPath.
            fileName = assetUri.getLastPathSegment();
        } else {
            return null;
        }

        // The extension keeps its leading dot, so it can be appended directly to a base name.
        String extension = fileName.substring(fileName.lastIndexOf("."));
        if (isWallpaper) {
            if (fileName == null || "".equals(fileName)) {
                fileName = "wallpaper";
                extension = ".jpg";
            } else {
                extension = fileName.substring(fileName.lastIndexOf("."));
                fileName = "wallpaper";
            }
        } else {
            if (fileName == null || "".equals(fileName)) {
                fileName = "image";
                extension = ".jpg";
            }
        }

        File imageDirectory;

        // API 8 and later ask the platform for the public pictures directory; older builds
        // assemble the same Pictures path under external storage by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            imageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "DIAMOND PLATNUMZ");
        } else {
            imageDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "DIAMOND PLATNUMZ");
        }

        if (!imageDirectory.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // output file fails with an IOException, which is caught further down.
            imageDirectory.mkdirs();
        }

        String imagePath = imageDirectory.getAbsolutePath();

        if (imagePath != null) {
            imagePath = uniqueFileName(imagePath, fileName, extension);
        }

        Uri uri = null;
        File file = null;
        if (imagePath != null) {
            uri = Uri.parse(imagePath);
            if (uri != null) {
                file = new File(uri.getPath());
            }
        }

        if (file != null) {

            try {

                // The asset is copied to public storage, then the media scanner is asked to index
                // it so other apps can find it. On IOException the stack trace is printed, the
                // partial file is deleted and the URI is still returned, so callers must check
                // that the file exists.
                copyAssetToFile(getResources().getAssets().openFd(assetName), file);

                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(uri);
                sendBroadcast(mediaScanIntent);
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }

        return uri;
    }

    private static String uniqueFileName(String basePath, String fileName, String extension) {
        String newFileName = fileName + extension;
        File file = new File(basePath, newFileName);
        int i = 0;
        while (file.exists()) {
            i++;
            newFileName = fileName + String.valueOf(i) + extension;
            file = new File(basePath, newFileName);
        }

        return "file://" + basePath + File.separator + newFileName;
    }

    /**
     * Streams the asset into destFile in 8 KB chunks. Errors are printed and rethrown so saveImage
     * can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File destFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            final byte[] buffer = new byte[8192];

            inputStream = new BufferedInputStream(afd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destFile));

            int n = 0;
            while (-1 != (n = inputStream.read(buffer))) {
                // Only n bytes are written because the last read usually fills just part of the
                // buffer.
                outputStream.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    // Closing the buffered output stream flushes its remaining bytes; without it
                    // the tail of the image would not reach the file.
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a position to an asset path by reading the photo_files array, so imageId must be a
     * valid index in it. An entry "a.jpg" becomes
     * "Gallery199477/gallery_960141_683406_199477/a.jpg", and an empty entry gives "", which
     * callers treat as "no photo".
     */
    private String getPhotoPath(int imageId) {
        String photoPath;
        String[] imageNames = getResources().getStringArray(R.array.Gallery199477_photo_files);
        photoPath = !"".equals(imageNames[imageId]) ? "Gallery199477/" + "gallery_960141_683406_199477" + "/" + imageNames[imageId] : "";

        return photoPath;
    }

    /**
     * Takes one of two routes. Below Gingerbread, unless WallpaperHelper asks for the chooser, the
     * asset is streamed straight into WallpaperManager. Otherwise a copy is saved, matched to a
     * media store URI and offered to other apps through an ACTION_ATTACH_DATA chooser, with a
     * fallback screen or a direct set when no app can handle it.
     */
    private void setWallpaper(int imageId) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser()) {
                String path = getPhotoPath(imageId);

                if (!"".equals(path)) {

                    try {
                        // Raised before setStream so the WALLPAPER_CHANGED broadcast that follows
                        // finds it set and shows the success toast.
                        wallpaperPending = true;
                        InputStream stream = getResources().getAssets().open(path);
                        try {
                            WallpaperManager.getInstance(this).setStream(stream);
                        } finally {
                            // The finally closes the asset stream even when setStream throws.
                            stream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery199477.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (canSetWallpaper) {
                    String path = getPhotoPath(imageId);

                    if (!"".equals(path)) {
                        // canSetWallpaper is true on this route, so the copy is always named
                        // "wallpaper" with the asset's extension.
                        Uri uri = saveImage(imageId, canSetWallpaper);
                        File image = new File(uri.getPath());
                        String filePath = image.getAbsolutePath();
                        ContentResolver cr = getContentResolver();
                        // Look up the saved file in the media store, registering it if missing
                        Cursor cursor = cr.query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.ImageColumns._ID},
                                MediaStore.Images.ImageColumns.DATA + "=? ",
                                new String[]{filePath}, null);

                        Uri mediaUri = null;
                        // Reuses an existing media store row for this path. A row is inserted only
                        // when the saved file really exists. If neither applies, mediaUri stays
                        // null and nothing is shown.
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (image.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                            mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // The cursor is closed whichever branch produced mediaUri.
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (mediaUri != null) {

                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            String mimeType = "image/*";
                            intent.setDataAndType(mediaUri, mimeType);

                            // The MIME type goes both on the intent and in a "mimeType" extra for
                            // receivers that read the extra.
                            intent.putExtra("mimeType", mimeType);

                            // Grants the chosen app access to the media store URI so it can read
                            // the image.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {

                                // A WallpaperHelper fallback takes priority over setting the
                                // wallpaper directly; returning here skips the direct path.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.showFallback(this);
                                    return;
                                }

                                // No app handles "set as": set the wallpaper directly
                                try {
                                    if (!"".equals(path)) {

                                        try {
                                            wallpaperPending = true;

                                            InputStream stream = getResources().getAssets().open(path);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(stream);
                                            } finally {
                                                stream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (IOException wallpaperException) {
                                            wallpaperPending = false;
                                            Toast.makeText(Gallery199477.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPhotoSelected(int imageId) {

        Class<?> photoActivityClass = null;

        try {
            photoActivityClass = Class.forName("com.dravabex.diamondplatnumzsongs.Gallery199477_Content");
            Intent intent = new Intent(this, photoActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("index_position", imageId);

            ActivityLauncher.start(this, intent);

        } catch (ClassNotFoundException e) {

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery199477_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a resource array rather than code, so navigation
        // targets are changed there.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so every instance of this screen shares one checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {

                case Menu.FIRST:

                    if (canSetWallpaper) {
                        permissionRequestCode = 2;
                        selectedPosition = index;
                        final String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        if (ContextCompat.checkSelfPermission(this, writePermission) != PackageManager.PERMISSION_GRANTED) {
                            // When the user has denied before, a rationale dialog is shown first;
                            // only its OK button requests the permission, and Cancel leaves the
                            // action undone.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                    this,
                                    writePermission)) {

                                final String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:

                                                ActivityCompat.requestPermissions(Gallery199477.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                        }
                                    }
                                };

                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).create().show();
                                return true;
                            } else {

                                // The literal 2 matches permissionRequestCode and the case handled
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Gallery199477.this, new String[]{writePermission}, 2);
                                return true;
                            }
                        } else {

                            // With permission already held, the wallpaper is set at once for the
                            // stored position.
                            setWallpaper(selectedPosition);
                        }
                    }
                    return true;

                case Menu.FIRST + 1:

                    return true;

                case Menu.FIRST + 2:

                    if (canShare) {

                        Intent intent = null;
                        String path = "";

                        if (canShare) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            path = getPhotoPath(index);
                            if (!"".equals(path)) {
                                // The image is shared as a content URI through the app's asset
                                // provider, so the receiving app reads the bundled asset without a
                                // copy being saved. The type is always image/jpeg, whatever the
                                // file's extension.
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.dravabex.diamondplatnumzsongs.provider.FileAssetProvider/" + path));
                                intent = Intent.createChooser(intent, getString(R.string.share_using));
                            } else {
                                // An empty photo entry yields no intent, so nothing is started.
                                intent = null;
                            }
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any other setup so a wallpaper change is caught however this screen
        // triggered it.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        if (colorTheme == -1) {

            colorTheme = ThemeHelper.getThemeColor(this);
        }

        setToolbarTitle(R.string.Gallery199477_activity_title);

        recyclerView = findViewById(R.id.recycler);

        if (recyclerView != null) {

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Fit at least three thumbnails across the shorter screen side
            thumbnailSize = Math.min((display.getWidth() / 3), (display.getHeight() / 3));

            // Width divided by thumbnail size is rounded up, and the size is then recomputed so
            // the columns fill the width exactly. On 1080x1920: size = min(360, 640) = 360,
            // columns = 3, size stays 360. On 1000x1600: size = 333, 1000/333 = 3 is below 3.003,
            // so columns become 4 and size = 250.
            columnCount = display.getWidth() / thumbnailSize;

            if (columnCount < ((double) display.getWidth() / thumbnailSize)) {
                columnCount++;
            }

            thumbnailSize = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:

                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:

                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:

                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            // This activity is passed as the click listener, so taps come back to onPhotoSelected.
            photoAdapter = new PhotoAdapter(this, thumbnailSize, this);

            if (layoutType == 1) {

                // The 4.0f spacing decoration is added only in grid mode.
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0f));
            }
            recyclerView.setAdapter(photoAdapter);
        }

        // Ads load into contentAdLayout here and again from onDelayedAdLoad.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver is kept for the whole life of the
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 2 is handled here. An empty grantResults array, as from an interrupted
        // request, leaves the action undone, and a grant sets the wallpaper for the position
        // stored before the request.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setWallpaper(selectedPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {

        // This layout is expected to contain R.id.recycler and R.id.contentAdLayout; without the
        // recycler, onCreate skips all list setup.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Reacts to every WALLPAPER_CHANGED broadcast but shows a toast only while wallpaperPending is
     * set, so changes made by other apps stay silent. Clearing the flag limits it to one toast per
     * set.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Binds thumbnails named in photo_index_files. Tapped positions are later used to index
     * photo_files through getPhotoPath, so both arrays are expected to list the same photos in the
     * same order.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        int photoArrayId = R.array.Gallery199477_photo_index_files;
        private final LayoutInflater inflater;
        private ImageCache imageCache = null;
        Resources resources;
        private PhotoClickListener listener;

        String[] photoNames;

        private int thumbSize;

        /**
         * Names are read once here, so the item count stays fixed for the adapter's lifetime;
         * ImageCache is obtained as a shared instance rather than created per adapter.
         */
        public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener listener) {

            inflater = LayoutInflater.from(context);

            imageCache = ImageCache.getInstance(context);

            resources = context.getResources();

            photoNames = resources.getStringArray(photoArrayId);

            this.thumbSize = thumbnailSize;

            this.listener = listener;
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            private PhotoClickListener listener;

            public PhotoViewHolder(View view, int thumbnailSize, PhotoClickListener listener) {
                super(view);

                this.listener = listener;

                view.setOnClickListener(this);

                // The long-press menu is attached only when at least one of its actions is
                // enabled.
                if (canSetWallpaper || canShare) {
                    view.setOnCreateContextMenuListener(this);
                }

                thumbnail = view.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // Forces each thumbnail to a square of the size computed in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {

                if (listener != null) {
                    // getAdapterPosition can be -1 while the list is being laid out, and that
                    // value is passed on unchanged.
                    int position = getAdapterPosition();
                    listener.onPhotoSelected(position);
                }
            }

            @Override
            public final void onCreateContextMenu(android.view.ContextMenu menu, android.view.View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {

                int position = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (canSetWallpaper) {
                    // The position goes in as the item id and the action as the group id;
                    // onContextItemSelected decodes both.
                    menu.add(Menu.FIRST, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (canShare) {
                    menu.add(Menu.FIRST + 2, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return photoNames.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            if (viewHolder != null) {
                ImageView thumbView = viewHolder.thumbnail;
                if (thumbView != null) {
                    // Built the same way as getPhotoPath, but from the thumbnail array.
                    String path = "Gallery199477/" + "gallery_960141_683406_199477" + "/" + photoNames[position];
                    ImageLoadTask task = new ImageLoadTask(thumbView, path);
                    // The view is tagged with the path before the cache lookup; on a cache hit the
                    // drawable is set at once and the tag cleared, while on a miss the tag stays
                    // and the task handed to getBitmap is there to load the image.
                    thumbView.setTag(path);
                    BitmapDrawable drawable = imageCache.getBitmap(path, task);
                    if (drawable != null) {
                        thumbView.setImageDrawable(drawable);
                        thumbView.setTag(null);
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself; the parent is
            // still passed so the layout params are resolved.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, thumbSize, listener);
        }
    }
}
