/*
 * Replaces ShadowActivity's four managed-dialog methods with calls into Activity's own
 * implementations, so showing, dismissing and removing go through onCreateDialog, onPrepareDialog
 * and the activity's own dialog records.
 */
package com.mivorio.dev614087.app991869;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them. Robolectric's ShadowActivity keeps its own map instead:
 * it prepares a dialog only when it creates it, does not dismiss on removeDialog and does not keep
 * dialogs across recreation. This shadow hands the calls back to Activity's own code.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    /**
     * The activity this shadow stands beside; every call is forwarded to it.
     */
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        reflector(ActivityDialogs.class, activity).showDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
