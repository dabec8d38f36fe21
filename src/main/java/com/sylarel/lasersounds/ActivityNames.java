/*
 * Turns an index into R.array.activity_000_classes into the label declared for that screen, and
 * falls back to the app's own label.
 */
package com.sylarel.lasersounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The names of the app's screens as the user sees them.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /** The label of the screen at that index of activity_000_classes, else the app's label. */
    public static String getName(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < classNames.length)) {
            try {
                // The class name is made absolute by prefixing the package name, so "MainActivity"
                // becomes com.sylarel.lasersounds.MainActivity.
                return pm.getActivityInfo(new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classNames[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app: fall back to the app's label
            }
        }
        // Reached for an index out of range, such as -1 or the array's length, and for a class the
        // package manager does not know.
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
