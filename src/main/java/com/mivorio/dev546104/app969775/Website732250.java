/*
 * Hosts a WebView that shows a bundled asset page named in the launching intent, a restored
 * session, or a configured start URL, and routes each navigation by its scheme.
 * ContentWebViewClient decides whether a URL loads in place or is handed to another app (dialer,
 * messaging, mail, maps, market, YouTube). It also tracks the page being loaded in currentUrl and,
 * on a load failure, swaps in a blank page plus a retry dialog. ContentWebChromeClient allows page
 * geolocation only when the flag is set and both location permissions are held; otherwise it asks
 * the user and completes the request in onRequestPermissionsResult. Lifecycle callbacks pause and
 * resume the WebView and cookie syncing and record whether the activity is in the foreground,
 * which gates the error dialog.
 */
package com.mivorio.dev546104.app969775;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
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

public class Website732250 extends MivorioActivity {

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the theme has not been looked up yet; onCreate fills it from AppInfo.
     */
    int themeId = -1;
    /**
     * The last URL, other than about:blank, that a page started loading. Refresh and the error
     * dialog's Retry reload it, and only a failure of this exact URL raises the dialog.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; showOfflineDialog shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    /**
     * Null until the options menu is built. While a page loads, its action view is replaced by a
     * progress layout.
     */
    MenuItem refreshMenuItem;
    private int spareIndex = -1;
    /**
     * When false, sms and smsto links go to startIntentForUri. When true, those links and every
     * URL not matched by an earlier scheme go through the intent-URI branch of handleUrlLoad.
     */
    private boolean legacyIntentHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * progress view when the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * When false, every geolocation prompt is denied at once and the WebView setting is left off.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Both permissions are requested together under request code 1.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    /**
     * Holds a pending WebView geolocation request while a permission dialog is open.
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    final class ContentWebViewClient extends WebViewClient {

        /**
         * Starts empty. When an about:blank navigation arrives, handleUrlLoad reopens this URL, or
         * dispatches it again if its scheme is one handled by another app.
         */
        String lastUrl = "";

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; both overloads feed into handleUrlLoad, so URLs are routed the same
            // way whichever one the WebView calls.
            return handleUrlLoad(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // Null or empty URLs are swallowed: returning true tells the WebView not to load
            // anything.
            if (urlString == null || urlString.equals("")) {
                return true;
            } else {
                Uri uri = Uri.parse(urlString);
                return handleUrlLoad(view, uri);
            }
        }

        /**
         * Returns true when the URL was dealt with here (another app, a toast, or a reload of
         * lastUrl) and false to let the WebView load it. Branches are tested in order, so a scheme
         * matched earlier never reaches the legacy catch-all.
         */
        private boolean handleUrlLoad(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if (UrlUtils.isMivorioLink(uri)) {
                // A toast names the link if it cannot be launched; either way, the URL is recorded
                // and the WebView does not load it.
                if (!IntentLauncher.tryLaunch(Website732250.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.displayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone number is extracted and then wrapped again. ACTION_DIAL opens the
                // dialer with the number filled in without placing the call.
                Uri callUri = IntentFactory.buildUri(UrlUtils.phoneNumber(uri), 5432);
                // The helper's result is ignored, so the WebView never loads a tel link, even when
                // no dialer exists.
                startIntentWithFallback(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
                return true;
            } else if (!legacyIntentHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                startIntentForUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri emailUri = IntentFactory.buildUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.buildUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.buildUri(uri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (legacyIntentHandling) {
                Uri intentUri = null;
                try {
                    // When UrlUtils.isBlockedUri accepts the URI, the WebView loads it itself
                    // instead of it being sent out as an intent.
                    if (UrlUtils.isBlockedUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    // The URI is converted to intent form and launched. A missing handler only
                    // shows a toast, while any other exception falls through to the failure toasts
                    // below.
                    intentUri = IntentFactory.toIntentUri(uri);
                    Context context = view.getContext();
                    String intentUriString = intentUri.toString();
                    try {
                        IntentLauncher.launchExternal(context, intentUriString);
                    } catch (ActivityNotFoundException e3) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUriString;
                    return true;
                } catch (Exception e2) {
                }
                // Reached only when the try block threw. Every path from here shows a failure
                // toast and returns true, naming the converted intent URI when conversion had
                // succeeded and the original URI otherwise.
                if (UrlUtils.isBlockedUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForMessage(UrlUtils.displayName(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                    return true;
                } else {
                    if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.displayName(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUri.toString();
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.displayName(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    // Continue with the last requested URL after a blank page
                    Uri continueUri = Uri.parse(lastUrl);
                    boolean isSpecialScheme = false;
                    if (continueUri != null) {
                        String continueScheme = continueUri.getScheme();
                        // Schemes handled by other apps are sent back through handleUrlLoad so
                        // they launch their app again, instead of being loaded as a page.
                        if ("mivorio".equals(continueScheme) || "tel".equals(continueScheme) || "mailto".equals(continueScheme) || "geo".equals(continueScheme) || "market".equals(continueScheme) || "vnd.youtube".equals(continueScheme) || "sms".equals(continueScheme) || "smsto".equals(continueScheme)) {
                            isSpecialScheme = true;
                        }
                    }
                    if (isSpecialScheme) {
                        handleUrlLoad(view, continueUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    // Returns true so the WebView does not show the blank page itself.
                    return true;
                }
                // Ordinary URLs are recorded and left to the WebView.
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * Records the URI as lastUrl before launching, so a later about:blank navigation targets
         * it. Any exception counts as failure, not only a missing activity, and the toast is
         * skipped when the resource id is 0.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackResourceId) {
            lastUrl = uri.toString();
            boolean success = true;
            try {
                startActivity(new Intent(action, uri));
            } catch (Exception e) {
                success = false;
            }

            if (success) {
                return true;
            } else {
                if (fallbackResourceId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * The messaging intent is built by IntentLauncher.buildIntent. Any failure, whether in
         * building or starting, shows the generic no-app toast.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.buildIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is loaded after errors, so it is kept out of currentUrl; this leaves
            // Retry and refresh pointing at the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // Also replaces the refresh item with a progress view; onPageFinished puts the plain
            // icon back.
            loading = true;
            updateRefreshIcon();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // On the blank error page, history is cleared so canGoBack turns false; Back in
            // onKeyDown then leaves the activity instead of stepping through the failed pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older overload; it passes the failing URL to showOfflineDialog just as the newer one
            // does.
            showOfflineDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This overload also reports failed subresources, but showOfflineDialog ignores any
            // URL other than currentUrl, so only a main-page failure shows the dialog.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app alive after the renderer dies. The view is removed from
            // the layout, destroyed and the field set to null.
            if (webView != null) {
                ViewParent parent = webView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.destroy();
                // After this, onKeyDown, onOptionsItemSelected, onSaveInstanceState and the pause
                // and resume reflection calls all check webView for null.
                webView = null;
            }
            return true;
        }

        /**
         * The view is blanked even when the activity is in the background, but the dialog appears
         * only while the activity is resumed and not finishing. Retry reloads currentUrl, which
         * still holds the failing page because onPageStarted skips about:blank.
         */
        private void showOfflineDialog(final WebView view, String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }
            view.loadUrl("about:blank");
            if (!resumed || isFinishing()) {
                return;
            }
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website732250.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    final class ContentWebChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota request is granted at twice the estimated size; for example, an estimate
            // of 5,000,000 bytes yields a quota of 10,000,000.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // The third argument, false, means the WebView does not remember the decision, so
                // the page is asked about again next time.
                callback.invoke(origin, false, false);
                return;
            }
            // Both fine and coarse permission must already be granted for the page to be allowed
            // without asking.
            if (ContextCompat.checkSelfPermission(Website732250.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Website732250.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // The callback is kept because the answer arrives later, from the dialog listeners
                // or onRequestPermissionsResult. A second prompt before then replaces the first.
                geoCallback = callback;
                geoOrigin = origin;
                // When the system says a rationale should be shown, an explanation dialog comes
                // first. OK goes on to the system request, while Cancel or dismissing the dialog
                // denies the page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website732250.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website732250.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website732250.this, locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                default:
                                    return;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Website732250.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                } else {
                    // Otherwise, the system request is made directly; onRequestPermissionsResult
                    // matches it by request code 1.
                    ActivityCompat.requestPermissions(Website732250.this, locationPermissions, 1);
                }
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (themeId == -1) {
            themeId = AppInfo.lookupThemeId(this);
        }
        setToolbarTitle(R.string.Website732250_activity_title);

        CookieSyncManager.createInstance(this);
        // The WebView clients and settings below are installed before any loadUrl, so the first
        // page is already routed by ContentWebViewClient.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ContentWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ContentWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage is placed under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, mixed HTTP content on HTTPS pages follows compatibility mode
            // and third-party cookies are accepted; both are off by default on those versions.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled switches pinch zoom, overview fit and wide viewport together, while the
        // on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to an app that can view its MIME type. If none exists,
        // IntentLauncher.launchExternal is called with the plain URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.launchExternal(webView.getContext(), url);
                }
            }
        });

        String uri = "";
        final Intent intent = getIntent();
        if (intent != null) {
            uri = intent.getStringExtra("com.mivorio.dev546104.app969775.NAVIGATION_PAGE");
        }
        // Priority order: a page named in the intent, then saved WebView state, then the
        // configured start URL.
        if (uri != null && !uri.equals("")) {
            uri = "file:///android_asset/Website732250" + uri;
            webView.loadUrl(uri);
        } else if (bundle != null) {
            webView.restoreState(bundle);
        } else {
            webView.loadUrl(getString(R.string.Website732250_webview_content));
        }
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // If a page is already loading when the menu is built, the progress view is shown at once,
        // since onPageStarted had no menu item to update.
        if (loading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back steps through the WebView's history first and falls back to default handling only
        // when there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Refresh reloads currentUrl rather than the view's own URL, so after an error it
                // reopens the failed page instead of the blank one.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    protected final void updateRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }
    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failure during the call is ignored.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException e) {
                // do nothing
            } catch (IllegalAccessException e) {
                // do nothing
            } catch (InvocationTargetException e) {
                // do nothing
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Null before onCreate and again after onRenderProcessGone removes and destroys the view.
     */
    WebView webView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles only request code 1 with a pending geolocation request. The page is allowed only
        // if every result is granted; an empty result array, as when the request is interrupted,
        // denies it. The fields are cleared so the same request cannot be answered twice.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allow = false;
            if (grantResults.length > 0) {
                allow = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, allow, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (webView != null) {
            // The WebView's history is saved so onCreate can restore it when the intent names no
            // page.
            webView.saveState(bundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website732250_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
