package com.dravabex.diamondplatnumzsongs;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The photo screen: shows one photo of the gallery, chosen by the extra "index_position", at the
 * largest size that fits the screen.
 */
public class Gallery199477_Content extends AndromoActivity {

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery199477_activity_title);

        int position = getIntent().getIntExtra("index_position", 0);
        String[] photoNames = getResources().getStringArray(R.array.Gallery199477_photo_files);
        ImageView photoView = findViewById(R.id.photo);

        // The grid may pass -1 for a cell that was just unbound; then no photo is shown.
        if (photoView != null && position >= 0 && position < photoNames.length) {
            String path = "Gallery199477/" + "gallery_960141_683406_199477" + "/" + photoNames[position];
            photoView.setTag(path);
            BitmapDrawable drawable = ImageCache.getInstance(this).getBitmap(path, new ImageLoadTask(photoView, path));
            if (drawable != null) {
                photoView.setImageDrawable(drawable);
                photoView.setTag(null);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery199477_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }
}
