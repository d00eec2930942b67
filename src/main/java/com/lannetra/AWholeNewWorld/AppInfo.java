/*
 * Gets the application's label, either from its string resource or from the manifest's text.
 */
package com.lannetra.AWholeNewWorld;

import android.content.Context;

/** The application's name, as share texts give it. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the application's label, or 0 when the manifest gives the label as text. */
    public static int getNameIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The application's name: the string at the given index, else the manifest's label. */
    public static String getAppName(Context context, int nameIndex) {
        // A nameIndex of 0 or below falls back to the label the package manager loads.
        return nameIndex > 0 ? context.getString(nameIndex)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
