/*
 * Static helpers the screens share for theme lookup, action bar setup and the common options menu.
 * A screen reads its manifest theme with getThemeId, applies it with applyTheme and sets the
 * action bar's flags with setupActionBar. setTheme affects only views inflated after it, so
 * applyTheme has to run before the content view is set.
 */
package com.mivorio.dev245803.app307233;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Theme and action bar helpers shared by the screens, and the handler of default_options_menu.
 */
final class UiHelper {

    private UiHelper() {
    }

    /** The theme the manifest gives the activity (or the application), never -1. */
    static int getThemeId(Activity activity) {
        try {
            // getThemeResource gives the activity's own theme, or the application's theme when the
            // activity has none; the catch covers a component the package manager does not know.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }

    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int displayOptions) {
        // setDisplayOptions replaces all display flags, so it runs first and the home-as-up flag
        // is then set on top of it.
        actionBar.setDisplayOptions(displayOptions);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        activity.setTheme(themeId);
        updateActionBar(actionBar, themeId);
    }

    /** Called again in onStart, where the action bar may be missing. */
    static void updateActionBar(ActionBar actionBar, int themeId) {
        // Only the title flag is set, so calling this again changes nothing more.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /** Handles the items of default_options_menu; false for any other item. */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            // Shows dialog id 0 through the managed-dialog API, so the activity's onCreateDialog
            // has to build the about dialog for that id.
            activity.showDialog(0);
            return true;
        }
        return false;
    }

    /** The app's name as the launcher shows it, e.g. for share texts; the same in every theme. */
    static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Action bar display options by screen kind; kept in static fields, so it holds no Context. */
    static final class ListThemeHelper {
        int getDisplayOptions(Context context, String key) {
            // Gives home plus title for every key.
            return ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
        }
    }
}
