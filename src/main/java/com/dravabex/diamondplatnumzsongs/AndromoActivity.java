package com.dravabex.diamondplatnumzsongs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. It sets the screen's content view and title, and adds to the
 * options menu one entry for each of the app's other screens, which starts that screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether any other screen named by an activity's parent class names can be loaded.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String mode) {
            return !activity.getReachableScreens().isEmpty();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isDetailActivity()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Sets the layout of the screen; called from onCreate. */
    protected abstract void setContentView();

    /** True for a screen opened from another one, which gets an up button that closes it. */
    protected abstract boolean isDetailActivity();

    /** True when the screen shows its title in the action bar. */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the app's screens, offered in the options menu. */
    public abstract String[] getParentClassNamesArray();

    /** True when at least one other screen of getParentClassNamesArray() can be started. */
    protected abstract boolean isParentReachable();

    protected void onToolbarSwatchReady(int vibrantColor, int textTitleColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setTitle(titleResId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Ends the building of a screen's options menu: unless skipNavigation is set, one entry for
     * each other reachable screen is added.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean skipNavigation) {
        if (!skipNavigation && isParentReachable()) {
            PackageManager packageManager = getPackageManager();
            for (Class<?> screen : getReachableScreens()) {
                CharSequence title;
                try {
                    title = packageManager.getActivityInfo(new ComponentName(this, screen), 0).loadLabel(packageManager);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                Intent intent = new Intent(this, screen);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, title).setIntent(intent);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        if (item.getIntent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private java.util.List<Class<?>> getReachableScreens() {
        java.util.List<Class<?>> screens = new java.util.ArrayList<>();
        String[] classNames = getParentClassNamesArray();
        if (classNames != null) {
            for (String className : classNames) {
                if (className.equals(getClass().getName())) {
                    continue;
                }
                try {
                    screens.add(Class.forName(className));
                } catch (ClassNotFoundException e) {
                    // a screen that is not in this build is not offered
                }
            }
        }
        return screens;
    }
}
