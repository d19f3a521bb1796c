/*
 * Gives every screen the same start-up. onCreate lets the subclass set its layout, then turns on
 * the action bar's Up arrow when ActivityChecker finds a parent in the screen's string array.
 * Pressing Up starts the array's first class and finishes the current screen. The other methods
 * are hooks with fixed defaults for subclasses to override.
 */
package com.mivorio.dev614087.app991869;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass sets its content through setContentView(), the action
 * bar shows the title and, when the parent screen is reachable, an Up arrow back to it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to: a class named in its parent array other
     * than its own.
     */
    public static class ActivityChecker {
        public ActivityChecker() {
        }

        public boolean check(Activity activity, String themeFamily) {
            // Activities of other types carry no parent array, so they never get an Up arrow.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            // Example: on a.Detail, the array {"a.Main"} differs at its first name and gives true.
            // An array of only {"a.Detail"}, or an empty array, gives false.
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Sets the screen's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // This is null when the theme provides no action bar; the Up arrow is then skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return new ActivityChecker().check(this, "material");
    }

    public String[] getParentClassNamesArray() {
        // Unless a subclass overrides this, every screen reads the same array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Called when an ad loads late; the ad stand-in never does. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colours; -1 means no colour. */
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up always targets the first name in the array. CLEAR_TOP brings an instance of that
            // screen already in the task to the top and closes the screens above it, and finish()
            // removes this screen in any case.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
