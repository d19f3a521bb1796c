/*
 * Opens one activity under Robolectric: the launcher activity, or a class named by the activity
 * system property. After setup it runs the services the activity asked for, lays out the decor
 * view at 480x800 and saves it as a PNG. It then prints the visible, non-empty texts depth first.
 */
package com.mivorio.dev614087.app991869;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: the manifest's launcher activity, or the one named by
 * -Dactivity=ClassName, with AppHost delivering the services it starts and binds; draws its screen
 * to target/screen.png and prints the texts on it.
 * Run: mvn test -Dtest=Launch [-Dactivity=Website749004]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // An empty property means no activity was named, so the launcher intent chooses one.
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            name = intent.getComponent().getClassName();
        } else {
            // A bare class name is taken from this test's package, e.g. "Website749004" becomes
            // the package name plus ".Website749004".
            if (!name.contains(".")) {
                name = Launch.class.getPackage().getName() + "." + name;
            }
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        // The host is created before the activity is built, and its services are run only after
        // setup has taken the activity through create, start and resume.
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        host.runServices();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the window to 480x800; drawing an unmeasured, unlaid view would
        // produce an empty bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the project
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + name + " in target/screen.png; its texts:");
        print(root);
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are left out so only shown words are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
