/*
 * Reads the installed version name from the package manager and shows it in a dialog titled with
 * the app name, with an OK button that only closes the dialog.
 */
package com.mivorio.dev245803.app307233;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Builds the about dialog (dialog id 0 of the screens): the app name and its version.
 */
final class DialogFactory {

    private DialogFactory() {
    }

    static Dialog createAboutDialog(Activity activity) {
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app looks up its own package here; if that still fails, the dialog opens with
            // "?" as the version.
            version = "?";
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
