/*
 * Drives Website749004 from the launcher and plays the WebView's part by hand. Tests call the
 * client's callbacks and the download listener directly, then read ShadowWebView's record of loads
 * and back steps, and the activities and toasts the screen produced. openFromLauncher clicks the
 * Website row and builds the screen from the intent the launcher recorded, so each test takes the
 * real launch path. checkActivities(true) switches a test from every intent finding an app to none
 * finding one unless registered, which is how the fallbacks are reached.
 */
package com.mivorio.dev614087.app991869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private static final String START_PAGE = "file:///android_asset/Website749004/index.html";
    private static final String OTHER_PAGE = "file:///android_asset/Website749004/other.html";

    /** Opens the web screen the way a user does: from the launcher's list. */
    private ActivityController<Website749004> openFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launch intent, so StartActivity starts as it would from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The last row labelled Website is kept; if there is none, position stays -1.
            if ("Website".equals(list.getAdapter().getItem(i).toString())) {
                position = i;
            }
        }
        shadowOf(list).performItemClick(position);
        // The click only records the start; the screen is then built from that recorded intent.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(Website749004.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Website749004.class, next).setup();
    }

    private static ShadowWebView web(Website749004 activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    private static void pressBack(Website749004 activity) {
        // Both halves of a press are sent, so back handling tied to either key down or key up sees
        // it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void launcherOpensTheWebScreenWithTitleAndUp() {
        Website749004 activity = openFromLauncher().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Website", bar.getTitle().toString());
        // The Up arrow shows only when the home-as-up bit is set in the display options.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Home must start StartActivity with FLAG_ACTIVITY_CLEAR_TOP and finish this screen,
        // returning to the existing launcher.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLoadsReloadsStepsBackAndSurvivesRotation() {
        ActivityController<Website749004> controller = openFromLauncher();
        Website749004 activity = controller.get();
        ShadowWebView web = web(activity);
        assertEquals(START_PAGE, web.getLastLoadedUrl());

        // The user follows a link; refresh loads the page that last started.
        WebView view = activity.findViewById(R.id.webView1);
        // The shadow does not navigate, so the client is told of a page start and finish as a
        // followed link would produce them.
        web.getWebViewClient().onPageStarted(view, OTHER_PAGE, null);
        web.getWebViewClient().onPageFinished(view, OTHER_PAGE);
        // Refresh must load the last started page, OTHER_PAGE, not START_PAGE, which the screen
        // opened with.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(OTHER_PAGE, web.getLastLoadedUrl());

        // Two history entries give the view a page to go back to.
        web.pushEntryToHistory(START_PAGE);
        web.pushEntryToHistory(OTHER_PAGE);
        // Recreation builds a new activity and WebView, whose loads are then read from a new
        // shadow.
        controller.recreate();
        activity = controller.get();
        ShadowWebView restored = web(activity);
        // The new view shows OTHER_PAGE rather than START_PAGE, so the page carries over.
        assertEquals(OTHER_PAGE, restored.getLastLoadedUrl());

        // The first back steps the web view back once and leaves the screen open; the second finds
        // no history left and finishes the screen.
        pressBack(activity);
        assertEquals(1, restored.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksGoToMatchingAppsOrToastWhenNoneCanTakeThem() {
        Website749004 activity = openFromLauncher().get();
        WebView view = activity.findViewById(R.id.webView1);
        WebViewClient client = web(activity).getWebViewClient();
        // Each row holds the link, the expected intent action, and the toast shown when no app
        // takes it; only tel: dials, and the others view.
        String[][] links = {
                {"tel:5551234", Intent.ACTION_DIAL, "No dialer is available"},
                {"mailto:someone@example.com", Intent.ACTION_VIEW, "No email client is configured"},
                {"geo:0,0?q=harbour", Intent.ACTION_VIEW, "No app found to open the map location"},
                {"market://details?id=com.example", Intent.ACTION_VIEW, "No app found to open the store link"},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, "No app found to open the link"},
        };
        for (String[] link : links) {
            // True means the screen handled the link itself instead of letting the WebView load
            // it.
            assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getData().toString());
        }
        // Plain web links return false, so the WebView loads them in place.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://example.com/page"));

        // From here startActivity throws when no app matches, and the screen answers each link
        // with its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : links) {
            client.shouldOverrideUrlLoading(view, link[0]);
            assertEquals(link[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadGoesToAViewerOrFallsBackToTheUrl() {
        Website749004 activity = openFromLauncher().get();
        String url = "http://example.com/files/guide.pdf";
        // The listener is called directly, as the WebView would call it on a download.
        web(activity).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 1000);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(url, viewer.getData().toString());
        // The viewer intent carries the reported MIME type, so only apps for that type match it.
        assertEquals("application/pdf", viewer.getType());

        // No app views PDFs, but a browser takes the plain link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        // A browser known to the package manager that accepts http VIEW intents but declares no
        // PDF type.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        try {
            // Wrapped because the call declares a checked exception.
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        web(activity).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 1000);
        // The typed intent finds no app, so the screen starts the untyped link, which is read from
        // the application-wide record of starts.
        Intent fallback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(url, fallback.getData().toString());
        // No type is set, so the browser's http filter matches.
        assertNull(fallback.getType());
    }

    @Test
    public void failingMainPageOffersRetryAndCancel() {
        Website749004 activity = openFromLauncher().get();
        WebView view = activity.findViewById(R.id.webView1);
        WebViewClient client = web(activity).getWebViewClient();
        // The error is reported for the page that just started, the main page, which is what
        // brings up the dialog.
        client.onPageStarted(view, START_PAGE, null);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", START_PAGE);
        // The failed page is replaced with about:blank.
        assertEquals("about:blank", web(activity).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is found by appcompat's alertTitle id inside the dialog's layout.
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Button clicks are handled through the main looper; idling runs the Retry handler, which
        // reloads the main page.
        ShadowLooper.idleMainLooper();
        assertEquals(START_PAGE, web(activity).getLastLoadedUrl());
    }
}
