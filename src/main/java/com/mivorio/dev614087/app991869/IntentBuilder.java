/*
 * Wraps a number in a tel: Uri with the number as its opaque part, and passes other Uris back
 * unchanged.
 */
package com.mivorio.dev614087.app991869;

import android.net.Uri;

/** The URIs the web screen hands to other apps. The int arguments are not interpreted. */
final class IntentBuilder {
    private IntentBuilder() {
    }

    static Uri buildUri(String number, int flags) {
        return Uri.fromParts("tel", number, null);
    }

    static Uri rebuildUri(Uri uri, int flags) {
        return uri;
    }

    static Uri resolveUri(Uri uri) {
        return uri;
    }
}
