/*
 * Gives every screen the same start-up order. onCreate lets the subclass set its layout and then
 * turns the Up arrow on or off. onPostCreate then reads the primary colour and a toolbar text
 * colour from the theme and passes both to the subclass. Subclasses answer the abstract questions,
 * and each action-bar step runs only when isToolbarEnabled() is true and an action bar exists.
 * ParentHelper decides whether Up leads anywhere, using the parent names the screen lists.
 */
package com.sylarel.lasersounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content through setContentView(), sets up the
 * action bar, and hands the screen the action bar's colours once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Gates every action bar step in both onCreate and onPostCreate.
     */
    protected abstract boolean isToolbarEnabled();

    /** Whether the action bar shows the Up arrow. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** The class names, relative to the package, of the screens that this one may go up to. */
    public abstract String[] getParentClassNamesArray();

    /** Called with the action bar's background and text colours once the screen is built. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Analytics hooks: no analytics service is part of this app. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // With the toolbar off or no bar present, the Up arrow is left as the theme set it.
        if (isToolbarEnabled() && (actionBar != null)) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * onPostCreate runs after onCreate and after any state has been restored, so the subclass's
     * views exist when onToolbarSwatchReady is called.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && (getSupportActionBar() != null)) {
            // If toolbar_theme resolves to id 0, the text colour comes from this screen's own
            // theme. Otherwise it comes from a context wrapped in that toolbar theme.
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.getThemeColor((toolbarTheme != 0) ? ThemeUtils.getThemedContext(this, toolbarTheme) : this));
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Finishes the options menu that the screen inflated; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // inflater and addOwnItems are not used, and the result is whatever the superclass's
        // onCreateOptionsMenu returns.
        return super.onCreateOptionsMenu(menu);
    }

    /** Tells whether a screen has another screen to go up to. */
    public static class ParentHelper {
        /**
         * style is not consulted. The method returns true as soon as one listed parent differs
         * from this screen's simple class name. For MainActivity, the list {"MainActivity"} gives
         * false and {"MainActivity", "Menu"} gives true. Any activity that is not an
         * AndromoActivity gets false.
         */
        public boolean isParentReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String ownName = activity.getClass().getSimpleName();
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!ownName.equals(name)) return true;
                }
            }
            return false;
        }
    }
}
