/*
 * Base activity whose onCreate runs the subclass hooks in a fixed order: content view first, then
 * toolbar setup, up button and swatch callback. The remaining abstract methods are the values each
 * screen must supply. ThemeHelper decides whether up is shown from the manifest parent alone and
 * never reads the theme name it is given.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the subclass's content view, then, when the subclass
 * wants one, makes R.id.toolbar the action bar and reports its colours through
 * onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen shows the up button.
     */
    public static class ThemeHelper {

        /**
         * True when the activity names a parent activity (parentActivityName in the manifest), so
         * up leads somewhere, whatever the theme.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById below, because without a content view the toolbar
        // lookup returns null.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar is tolerated; the action bar is then whatever the
            // theme supplies, which may be none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            // Up is shown only when an action bar exists and the subclass reports a reachable
            // parent.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // -1 for the swatch: there is none. -1 for the text colour: the screens then take the
            // toolbar theme's title colour themselves.
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        // Sets both the activity title and the action bar title, so the title stays right whether
        // or not a toolbar replaced the action bar.
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Called by the subclasses at the end of onCreateOptionsMenu(Menu), after they have inflated
     * their own items. Returns whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // Passes the subclass's choice through unchanged.
        return showMenu;
    }

    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * onCreate passes -1 for both arguments.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int textColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();
}
