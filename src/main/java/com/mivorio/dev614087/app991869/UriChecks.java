/*
 * Static helpers on Uri: scheme tests, a display form without the scheme, and the number carried
 * by a phone URI.
 */
package com.mivorio.dev614087.app991869;

import android.net.Uri;

/** Tests and display forms of the URIs the web screen meets. */
final class UriChecks {
    private UriChecks() {
    }

    /** The app's own links: mivorio://ScreenName. */
    static boolean isInternalUri(Uri uri) {
        // getScheme returns the scheme as written, so this comparison is case-sensitive.
        return "mivorio".equals(uri.getScheme());
    }

    static boolean isWebUri(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /** The URI without its scheme prefix. */
    static String getDisplayUrl(Uri uri) {
        String url = uri.toString();
        String scheme = uri.getScheme();
        if (scheme == null) {
            return url;
        }
        url = url.substring(scheme.length() + 1);
        return url.startsWith("//") ? url.substring(2) : url;
    }

    static String formatDisplayUrl(String url) {
        // Drops at most one trailing slash, so a.b/ gives a.b.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    static String getPhoneNumber(Uri uri) {
        // For tel:123 this returns 123, in decoded form.
        return uri.getSchemeSpecificPart();
    }
}
