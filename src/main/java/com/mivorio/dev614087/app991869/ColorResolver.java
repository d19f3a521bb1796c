/*
 * Reads the app's icon resource id and label from its ApplicationInfo, so screens can show them
 * without resources of their own.
 */
package com.mivorio.dev614087.app991869;

import android.content.Context;

/** The app's own icon and name, as the screens show them. */
final class ColorResolver {
    private ColorResolver() {
    }

    static int getDefaultIconRes(Context context) {
        // This is 0 when the manifest sets no icon.
        return context.getApplicationInfo().icon;
    }

    /** The app's name; the icon is not needed for it. */
    static String getName(Context context, int iconRes) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
