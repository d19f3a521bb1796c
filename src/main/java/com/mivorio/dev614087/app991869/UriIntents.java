/*
 * Builds and starts intents for a URI. mivorio links map to activities in this package by host
 * name, other URLs go to ACTION_VIEW, and message links go to ACTION_SENDTO.
 */
package com.mivorio.dev614087.app991869;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents that hand a URI to this app's screens or to other apps. */
final class UriIntents {
    private UriIntents() {
    }

    /** Opens the screen a mivorio:// link names by its host; false when there is none. */
    static boolean openInternalUri(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, UriIntents.class.getPackage().getName() + "." + uri.getHost());
        // Checking resolveActivity first turns an unknown host into a false return instead of an
        // ActivityNotFoundException.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /** Throws ActivityNotFoundException when no app can view the URL. */
    static void openUrl(Context context, String url) {
        // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a context that is not an
        // activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** An intent that sends a message to the sms: or smsto: URI. */
    static Intent buildIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
