/*
 * An activity that shows web content in a WebView. onCreate configures the view (JavaScript, DOM
 * storage, zoom, cookies, downloads) and loads one of three pages: an asset page named by an
 * intent extra, the saved history, or a default URL from resources. AppWebViewClient routes each
 * link: special schemes go to other apps through intents, web pages stay in the WebView. It also
 * records lastUrl and pageUrl, which drive about:blank replay, refresh and the retry dialog.
 * AppWebChromeClient answers geolocation prompts, parking the callback and origin until
 * onRequestPermissionsResult receives request code 1. The lifecycle methods pause and resume the
 * WebView and cookie syncing.
 */
package com.mivorio.dev614087.app991869;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website749004 extends MivorioActivity {
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static MivorioActivity.ActivityChecker navigationHelper = new MivorioActivity.ActivityChecker();
    int iconRes = -1;
    private int unusedIndex = -1;
    MenuItem refreshItem;
    /**
     * True only between onResume and onPause; handleLoadError shows its dialog only while this is
     * set.
     */
    private boolean resumed;
    WebView webView;

    /**
     * When true, sms and smsto links skip the dedicated launcher, and other non-web links are
     * resolved and opened externally in handleUrlLoad.
     */
    private boolean inAppSchemes = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can show the
     * progress view at once.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and the whole prompt flow in AppWebChromeClient.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Last page URL started other than about:blank; refresh and the retry dialog reload it.
     */
    private String pageUrl;
    /**
     * Pending geolocation request, stored while runtime permission is asked and cleared once
     * answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a WebView lifecycle method by reflection.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // Any reflection failure is swallowed, so a method missing from this WebView makes
                // the call a no-op.
                WebView.class.getMethod(methodName).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means the icon has not been looked up yet.
        if (this.iconRes == -1) {
            this.iconRes = ColorResolver.getDefaultIconRes(this);
        }
        setToolbarTitle(R.string.Website749004_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new AppWebChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new AppWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept under the app's own databases directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, HTTP content may load inside HTTPS pages in compatibility mode, and
        // third-party cookies are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to whatever app views the URL with its MIME type; if none exists,
        // the URL is opened through UriIntents instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website749004.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    UriIntents.openUrl(Website749004.this.webView.getContext(), url);
                }
            }
        });
        String navTarget = "";
        Intent intent = getIntent();
        if (intent != null) {
            navTarget = intent.getStringExtra("com.mivorio.dev614087.app991869.NAVIGATION_PAGE");
        }
        if (navTarget == null || navTarget.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Website749004_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Website749004" + navTarget);
        }
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website749004_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap the refresh button for a progress view and back.
        this.refreshItem = menu.findItem(R.id.refresh);
        // A load may start before the menu exists, when updateRefreshIcon had no item to change,
        // so the progress view is applied here.
        if (this.loading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks back through WebView history first and only reaches
        // the activity when there is no history left.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // The refresh action reloads pageUrl rather than calling reload(), because after a load
        // error the current page is about:blank, which reload would simply repeat.
        if (this.webView != null) {
            if (this.pageUrl != null) {
                this.webView.loadUrl(this.pageUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only geolocation requests under code 1 that still have a pending callback are handled
        // here; anything else goes to the superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allowed = false;
        // Access is granted only when the array is non-empty and every entry is granted. An
        // empty array counts as a denial.
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    allowed = true;
                    break;
                } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    i++;
                }
            }
        }
        // The final false asks WebView not to remember the decision; clearing both fields
        // afterwards keeps a later result from reusing this callback.
        this.geoCallback.invoke(this.geoOrigin, allowed, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history that onCreate restores when no navigation extra is present.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Replaces the refresh button with a progress layout; onPageFinished sets the action view back
     * to null.
     */
    protected final void updateRefreshIcon() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_action_view);
        }
    }

    private final class AppWebViewClient extends WebViewClient {
        /**
         * Last URL loaded or handed to another app; about:blank handling replays it.
         */
        String lastUrl;

        private AppWebViewClient() {
            this.lastUrl = "";
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are swallowed so the WebView never loads them.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlLoad(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 overload routes through the same logic as the string overload.
            return handleUrlLoad(view, request.getUrl());
        }

        // Hands special schemes to other apps; returns true when the WebView must not load the URI itself.
        private boolean handleUrlLoad(WebView view, Uri uri) {
            // Checks run in a fixed order: internal URIs, tel, sms/smsto (only when inAppSchemes
            // is off), mailto, geo, market, vnd.youtube, the inAppSchemes branch, the webkit asset
            // page, about:blank, and finally any other URL, which the WebView loads itself.
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriChecks.isInternalUri(uri)) {
                if (!UriIntents.openInternalUri(Website749004.this, uri)) {
                    Toast.makeText(Website749004.this.getApplicationContext(),
                            Website749004.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Each special scheme returns true whether or not an app was found, so the WebView
                // never tries to render it; a missing app shows the given toast.
                launchIntentAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriChecks.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            if (!Website749004.this.inAppSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentBuilder.rebuildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.rebuildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.rebuildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.rebuildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.rebuildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            // With inAppSchemes on, web URIs load in the WebView and every other URI is resolved
            // and opened externally, with a toast if that fails.
            if (Website749004.this.inAppSchemes) {
                String resolvedUrl = null;
                Uri resolvedUri = null;
                // An exception while resolving breaks out of this block, skipping the open attempt
                // and falling through to the toast fallback.
                resolve: {
                    try {
                        if (UriChecks.isWebUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        resolvedUri = IntentBuilder.resolveUri(uri);
                        resolvedUrl = resolvedUri.toString();
                    } catch (Exception e) {
                        break resolve;
                    }
                    // A missing app shows a toast but still counts as handled; any other exception
                    // from opening falls through to the fallback toasts.
                    try {
                        try {
                            UriIntents.openUrl(view.getContext(), resolvedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Website749004.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = resolvedUrl;
                        return true;
                    } catch (Exception e) {
                    }
                }
                // The fallback toast shows the best URL available: the formatted web URL, the
                // resolved URI (recorded as lastUrl), or the original URI.
                if (UriChecks.isWebUri(uri)) {
                    Toast.makeText(Website749004.this.getApplicationContext(),
                            Website749004.this.getString(R.string.failed_to_open_url,
                                    UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (resolvedUri != null) {
                    Toast.makeText(Website749004.this.getApplicationContext(),
                            Website749004.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(resolvedUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = resolvedUrl;
                    return true;
                } else {
                    Toast.makeText(Website749004.this.getApplicationContext(),
                            Website749004.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url;
                return true;
            }
            // The webkit asset page is loaded by the WebView itself.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // For about:blank, if lastUrl has one of the handled schemes it is dispatched again
            // through this method; for example a lastUrl of "mailto:..." relaunches the mail
            // intent. Any other lastUrl is reloaded in the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean handledScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handledScheme = true;
                    }
                }
                if (handledScheme) {
                    handleUrlLoad(view, lastUri);
                    return true;
                }
                view.loadUrl(this.lastUrl);
                return true;
            }
            // Everything else is a normal page: it is recorded and the WebView loads it.
            this.lastUrl = url;
            return false;
        }

        private boolean launchIntentAction(String action, Uri uri, int appNotFoundToastMessageId) {
            // lastUrl is recorded before launching, so an about:blank that follows can replay this
            // URI.
            this.lastUrl = uri.toString();
            try {
                Website749004.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                // A message id of 0 suppresses the toast; any failure returns false.
                if (appNotFoundToastMessageId != 0) {
                    Toast.makeText(Website749004.this.getApplicationContext(), appNotFoundToastMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean launchIntentForUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                // Unlike launchIntentAction, failure always shows the generic no-app toast.
                Website749004.this.startActivity(UriIntents.buildIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Website749004.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private void handleLoadError(final WebView view, String url) {
            // Only a failure of the page URL itself reacts; errors for other resources whose URL
            // differs from pageUrl are ignored.
            if (Website749004.this.pageUrl != null && Website749004.this.pageUrl.equals(url)) {
                // Swapping in about:blank hides the error page; onPageFinished then clears history
                // for it.
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is in the foreground and not
                // finishing.
                if (Website749004.this.resumed && !Website749004.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website749004.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The retry reads pageUrl when clicked, not when the dialog was built.
                            if (Website749004.this.pageUrl != null) {
                                view.loadUrl(Website749004.this.pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the error placeholder never replaces the URL to retry or
            // refresh.
            if (!url.equals("about:blank")) {
                Website749004.this.pageUrl = url;
            }
            Website749004.this.loading = true;
            Website749004.this.updateRefreshIcon();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Website749004.this.loading = false;
            if (Website749004.this.refreshItem != null) {
                MenuItemCompat.setActionView(Website749004.this.refreshItem, null);
            }
            // Cookies are flushed to storage after every page load.
            CookieSyncManager.getInstance().sync();
            // Clearing history after the blank placeholder makes canGoBack false, so the back key
            // leaves the activity instead of stepping into failed pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is turned into a string so it can be compared with pageUrl like the
            // legacy callback's failingUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class AppWebChromeClient extends WebChromeClient {
        private AppWebChromeClient() {
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Flow: when the feature is off, the origin is denied. When both location permissions
            // are already granted, it is allowed at once. Otherwise the callback is parked and
            // permission is requested, after a rationale dialog if the system asks for one.
            if (Website749004.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website749004.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website749004.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Website749004.this.geoCallback = callback;
                Website749004.this.geoOrigin = origin;
                // In the rationale dialog, OK starts the permission request, and Cancel or
                // dismissing the dialog denies the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website749004.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website749004.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Website749004.this.geoCallback.invoke(Website749004.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website749004.this, Website749004.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Website749004.this.geoCallback.invoke(Website749004.this.geoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Website749004.this).setMessage(Website749004.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                // The answer arrives in onRequestPermissionsResult under request code 1.
                ActivityCompat.requestPermissions(Website749004.this, Website749004.locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size; an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }
    }
}
