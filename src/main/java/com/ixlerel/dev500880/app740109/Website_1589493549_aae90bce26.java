/*
 * Hosts a single WebView screen that loads either a bundled asset page named by an intent extra, a
 * saved WebView state, or a default content string, and tracks loading, errors and navigation. Two
 * inner clients do the work: the chrome client handles database quota and geolocation prompts, and
 * the view client routes each URL either into the WebView or out to another app and shows a retry
 * dialog when the main page fails. Shared fields tie them to the activity: currentUrl and
 * pageLoading drive the refresh item, isResumed gates dialogs, and the pending geolocation fields
 * carry a prompt across the permission request to onRequestPermissionsResult.
 */
package com.ixlerel.dev500880.app740109;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website_1589493549_aae90bce26 extends AndromoActivity {
    /**
     * Both fine and coarse location are requested together, and the geolocation prompt grants
     * access only when both are held.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * -1 marks the theme as not yet read; onCreate fills it from AppInfo only when it is still -1.
     */
    int themeMode = -1;
    WebView webView;
    MenuItem refreshItem;
    private boolean isResumed;
    /**
     * Last URL whose load started, other than about:blank, so after an error page replaces the
     * content the refresh item and the Retry button can still reload the page that failed.
     */
    private String currentUrl;
    private int lastRequestCode = -1;
    /**
     * When true, sms links skip their dedicated branch and, like every other non-web scheme not
     * handled earlier, go through the generic intent conversion in handleUrlOverride.
     */
    private boolean externalSchemesEnabled = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Held between the geolocation prompt and the permission result; both must be non-null for
     * request code 1 to be answered here.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection, and does nothing if
     * the WebView has been released or the method cannot be found, accessed or completes by
     * throwing.
     */
    private void callWebViewMethod(String name) {

        if (webView != null) {
            try {
                // getMethod looks only at public methods with no parameters, so a name like
                // "onPause" resolves to WebView.onPause().
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException nsm) {
                // ignored

            } catch (IllegalAccessException ex) {
                // ignored
            } catch (InvocationTargetException ex) {
                // ignored
            }


        }
    }

    /**
     * Swaps the refresh button for a progress view; onPageFinished puts the button back by
     * clearing the action view.
     */
    protected final void updateRefreshIcon() {

        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1589493549_aae90bce26_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker with the fixed key "material" whether a parent screen can be
     * navigated to.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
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
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme is read after super.onCreate, so the base class does not see a value set here
        // during its own onCreate.
        if (themeMode == -1) {
            themeMode = AppInfo.getThemeMode(this);
        }
        setToolbarTitle(R.string.Website_1589493549_aae90bce26_activity_title);

        // The cookie sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ContentWebChromeClient());
        // geolocationEnabled also gates the chrome client's prompt handler, which denies every
        // request while it is false.
        if(geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new ContentWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Points WebView database storage at the app's private databases directory, for example
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and the third-party cookie setting need API 21, so older devices keep
        // the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives pinch zoom, overview mode and wide viewport together, while the
        // on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app with the server's MIME type; if no activity matches
        // that type and URI, the URL is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Priority of the first page: a non-empty navigation extra, then saved WebView state, then
        // the default content string.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.ixlerel.dev500880.app740109.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Website_1589493549_aae90bce26" + navigationPage;
            webView.loadUrl(url);
        } else {
            // Restoring state brings back the WebView's own back/forward history saved in
            // onSaveInstanceState.
            if (bundle != null) {
                webView.restoreState(bundle);
            } else {
                webView.loadUrl(getString(R.string.Website_1589493549_aae90bce26_webview_content));
            }
        }

        // The ad is loaded again from onDelayedAdLoad when the base class triggers a delayed load.
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a page has already started loading, so the spinner is
        // applied here as well as in onPageStarted.
        if (pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is no earlier page, or the WebView
        // has been released, does the activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload because after a connection error the
                    // WebView shows about:blank, and reload would only reload that blank page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync mirrors onResume; isResumed false keeps the
        // error dialog from showing while the activity is not in the foreground.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the code passed to requestPermissions from the geolocation prompt.
            case 1:
                if(pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean grantedPermission = false;
                    // Access is granted only if every result is granted: results of [GRANTED,
                    // DENIED] give false, and an empty array also leaves false.
                    if (grantResults.length > 0) {
                        for (int i : grantResults){
                            if(i == PackageManager.PERMISSION_GRANTED) {
                                grantedPermission = true;
                            } else {
                                grantedPermission = false;
                                break;
                            }
                        }
                    }
                    // The final false tells the WebView not to remember the decision, so the next
                    // page asking for location prompts again; the pending fields are then cleared
                    // so a later result is not sent to a stale callback.
                    pendingGeoCallback.invoke(pendingGeoOrigin, grantedPermission, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming restores WebView timers and cookie sync stopped in onPause.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (webView != null) {
            // The saved state is what onCreate restores when no navigation page is given.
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class ContentWebChromeClient extends WebChromeClient {

        /**
         * Grants a page that runs out of database space twice its estimated size; for example an
         * estimate of 5 MB gives a 10 MB quota.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedDatabaseSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                boolean hasLocationPermission;

                // Both runtime permissions must already be granted for the origin to be allowed at
                // once; otherwise the request is deferred.
                int permissionStatus = ContextCompat.checkSelfPermission(Website_1589493549_aae90bce26.this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionStatus == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website_1589493549_aae90bce26.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    hasLocationPermission = true;
                } else {
                    hasLocationPermission = false;
                }

                if (hasLocationPermission)
                {
                    // permission is granted
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Stored so onRequestPermissionsResult, or the dialog listeners below, can
                    // answer the WebView once the user decides.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The system dialog is shown straight away unless the platform says a
                    // rationale should be shown for either permission.
                    boolean requestWithoutRationale = !ActivityCompat.shouldShowRequestPermissionRationale
                            (Website_1589493549_aae90bce26.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale
                            (Website_1589493549_aae90bce26.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (requestWithoutRationale) {
                        // make the permission request
                        ActivityCompat.requestPermissions(Website_1589493549_aae90bce26.this, locationPermissions, 1);
                    } else {
                        // display a dialog informing the user and make the permission request with the listener of the OK button
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Cancel denies the origin; OK starts the system permission
                                // request, whose result arrives in onRequestPermissionsResult with
                                // code 1.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website_1589493549_aae90bce26.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button, for example with back, denies
                        // the origin the same way Cancel does.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website_1589493549_aae90bce26.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }

                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class ContentWebViewClient extends WebViewClient {

        /**
         * Last target URL seen by the routing code; the about:blank branch of handleUrlOverride
         * replays it.
         */
        String lastUrl = "";

        private void showConnectionError(final WebView view, String failingUrl) {

            // Errors for other URLs, such as subresources reported by the request-based overload,
            // are ignored so only a failed main page gets the error screen.
            if (currentUrl != null && currentUrl.equals(failingUrl)){
                // about:blank replaces the browser error page; onPageStarted skips it, so
                // currentUrl still holds the failed URL for Retry.
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is in the foreground and not
                // finishing, since showing a dialog for a window that is going away can throw.
                if (isResumed && !isFinishing()){
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website_1589493549_aae90bce26.this);
                    alertDialogBuilder.setTitle("No Internet connection");
                    alertDialogBuilder.setMessage("Please check your connection and try again.");
                    alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null){
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialogBuilder.create().show();
                }
            }
        }

        /**
         * Records the URI as the last target, starts the intent IntentHelper builds for it, and on
         * any exception shows a toast and returns false.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
            }

            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }

        /**
         * Returns true when the URL is handled here and the WebView must not load it, false to let
         * the WebView load it. Checks run in order: URIs needing an external app, then tel, sms,
         * mailto, geo, market and vnd.youtube schemes, then the generic external-scheme branch,
         * then the asset and about:blank cases, and finally ordinary loading.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            // The URL is consumed even if no app opened it, so the WebView never tries to render
            // it.
            if (UriUtils.needsExternalApp(uri)){
                boolean opened = IntentHelper.openUri(Website_1589493549_aae90bce26.this, uri);
                if (!opened)
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }

            // tel links open the dialer rather than placing a call.
            if ("tel".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // When external schemes are enabled, sms and smsto fall through to the generic branch
            // below instead.
            if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentBuilder.buildUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs stay in the WebView; any other scheme is converted to an intent URI and
            // opened outside, with a toast naming the target if that fails.
            if (externalSchemesEnabled) {
                String mainIntentUrl = null;
                Uri mainIntentUri = null;

                try {
                    // Returning false here, inside the try, lets the WebView load http-style links
                    // normally.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    // mainIntentUri is assigned before the open call, so if opening throws, the
                    // fallback below can still name the converted URI.
                    mainIntentUri = IntentBuilder.toIntentUri(uri);
                    mainIntentUrl = mainIntentUri.toString();
                    try {

                        IntentHelper.openUrl(view.getContext(), mainIntentUrl);

                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = mainIntentUrl;
                    return true;

                } catch (Exception e) {
                }

                // Reached only when an exception was caught above; the toast shows the simplified
                // web address, then the converted intent URI if conversion succeeded, else the
                // original URI.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.simplify(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                    return true;
                }


                if (mainIntentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(mainIntentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = mainIntentUrl;
                    return true;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = urlString;
                return true;
            }

            // This asset path is allowed to load in the WebView as is.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // A load of about:blank, such as the one showConnectionError triggers, is replaced by
            // a replay of lastUrl.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isSystemScheme;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // URIs with these schemes are never loaded in the WebView, so they are sent
                    // back through the routing code instead of loadUrl.
                    isSystemScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                } else {
                    isSystemScheme = false;
                }
                if (isSystemScheme) {
                    // The recursive call re-opens the external app; its return value is dropped
                    // because this branch always consumes the blank load.
                    handleUrlOverride(view, lastUri);
                } else {
                    // Reloads the last ordinary page in place of the blank page.
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Any URL not caught above loads in the WebView and becomes the new replay target.
            lastUrl = urlString;
            return false;
        }

        /**
         * Records the data URI, then starts an activity with the given action; a fallback message
         * of 0 means fail silently. Callers ignore the returned result.
         */
        private boolean startIntentWithFallback(String action, Uri data, int fallbackMessage) {
            lastUrl = data.toString();
            try {
                startActivity(new Intent(action, data));
                return true;
            } catch (Exception e) {
                // Any exception, not only a missing activity, leads to the fallback toast.
                if (fallbackMessage != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            pageLoading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            // Flushes cookies at each page end so they survive a process kill before the next
            // periodic sync.
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank error page keeps the back key from landing on it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // The blank page is not recorded so currentUrl keeps the last real page for refresh
            // and Retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            // Shows the spinner if the menu already exists; if not, onCreateOptionsMenu applies it
            // from pageLoading.
            updateRefreshIcon();

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Both error overloads share showConnectionError, which compares the URL against
            // currentUrl.
            showConnectionError(view, request.getUrl().toString());
        }

        /**
         * Returning true keeps the app process alive after the renderer is lost. The destroyed
         * WebView is nulled, so the null checks in callWebViewMethod, onSaveInstanceState, the back
         * key and the refresh item skip it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            // The renderer is gone; release the broken WebView
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload routes through the same rules as the string overload.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is consumed without loading and clears lastUrl to that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrlOverride(view, Uri.parse(url));
        }
    }
}
