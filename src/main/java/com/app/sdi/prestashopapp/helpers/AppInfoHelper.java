/*
 * Reads the app's display label and its version name from the package manager.
 */
package com.app.sdi.prestashopapp.helpers;

import android.app.Activity;
import android.content.pm.PackageManager;

public class AppInfoHelper {

    public static String getNombreApp(Activity activity) {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    public static String getVersionApp(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version is an empty string when the package info cannot be found.
            return "";
        }
    }
}
