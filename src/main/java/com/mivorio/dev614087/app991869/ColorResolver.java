package com.mivorio.dev614087.app991869;

import android.content.Context;

/** The app's own icon and name, as the screens show them. */
final class ColorResolver {
    private ColorResolver() {
    }

    static int getDefaultIconRes(Context context) {
        return context.getApplicationInfo().icon;
    }
}
