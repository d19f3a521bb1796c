/*
 * Reads colours from the current theme and derives readable foreground colours for the music
 * controls. getThemeResId finds a style, getBackgroundColor reads that style's colour, and the
 * contrast methods pick text and indicator colours for that background.
 */
package com.mivorio.dev614087.app991869;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours taken from the activity's theme, for the music controls. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style a theme attribute names, 0 when it is not set. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving with references followed means resourceId holds the final style, not an
        // attribute reference to it.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The style's background colour, else its primary colour. */
    static int getBackgroundColor(Context context, int themeRes) {
        TypedArray array = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.colorBackground, R.attr.colorPrimary});
        // Index 0 is colorBackground and index 1 is colorPrimary, matching the order of the
        // attribute array. The result is white when neither is set.
        int color = array.getColor(0, array.getColor(1, Color.WHITE));
        // TypedArrays are pooled, so each one is recycled after its last read.
        array.recycle();
        return color;
    }

    /** White on a dark background, black on a light one. */
    static int getContrastColor(int background) {
        // This is a weighted sum of the channels, ranging from 0 to 255. For pure red, 0.299 × 255
        // ≈ 76, which is under 128, so the result is white.
        double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background);
        return luminance > 128 ? Color.BLACK : Color.WHITE;
    }

    /** The contrast colour at half strength, for indicators that are off. */
    static int getSecondaryContrastColor(int background, int primary) {
        // Keeps the RGB of primary and sets the alpha to 0x80. For example, black becomes
        // 0x80000000.
        return (primary & 0x00FFFFFF) | 0x80000000;
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // The result is 0, fully transparent, when the theme does not set the attribute.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
