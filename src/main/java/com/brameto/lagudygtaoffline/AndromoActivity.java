package com.brameto.lagudygtaoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays the screen out through the setContentView() hook, then
 * sets up the toolbar, so a subclass finds its views right after super.onCreate. Ads are loaded
 * through onDelayedAdLoad a moment after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent to navigate up to: any class named by
     * getParentClassNamesArray() that is an Activity declared in the manifest, other than the
     * screen itself.
     */
    public static class ParentChecker {
        /**
         * template names the screen template; parents are looked up alike for every template.
         */
        public boolean isReachable(AndromoActivity activity, String template) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : activity.getParentClassNamesArray()) {
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    if (Activity.class.isAssignableFrom(Class.forName(className))) {
                        packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                        return true;
                    }
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // Not a reachable parent; the next name is tried.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.initialize(this);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // There is no image palette here, so no swatch: -1 for both colors.
        onToolbarSwatchReady(-1, -1);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** The screen's title as analytics reports it. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind as analytics reports it. */
    protected abstract String getActivityTypeForAnalytics();

    /** True for a screen showing one item, false for a list screen. */
    protected abstract boolean isDetailActivity();

    /** True when the screen colors the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Whether up-navigation is offered; Up then finishes the screen. */
    protected abstract boolean isParentReachable();

    /** Whether onCreate makes R.id.toolbar the support action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called from onCreate once the toolbar is set up; -1 means no swatch color.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int toolbarColor);

    /**
     * Lays the screen out; onCreate calls it before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /** Class names of the activities this screen may navigate up to. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called a moment after onCreate; subclasses load their ads here. A direct call drops the
     * scheduled one.
     */
    public void onDelayedAdLoad() {
        handler.removeCallbacks(delayedAdLoad);
    }

    /**
     * The base adds no items of its own. Returns whether the menu is shown: only when display is
     * true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        return super.onCreateOptionsMenu(menu) && display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }
}
