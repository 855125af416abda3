/*
 * Shows web content in a WebView, sends non-web URL schemes to other apps through intents, offers
 * a Retry dialog when the main page fails to load, and turns page geolocation prompts into Android
 * runtime permission requests. onCreate sets up the WebView, installs PageWebViewClient and
 * PageChromeClient, and then loads the first page. The clients and the activity share several
 * fields. currentUrl drives error detection, Retry and refresh. resumed controls whether the error
 * dialog may be shown. pageLoading and refreshItem drive the loading indicator. The pending
 * location callback and origin carry a geolocation prompt until the user or the permission result
 * answers it.
 */
package com.mivorio.dev842139.app956582;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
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
import java.lang.reflect.Method;

/**
 * The lifecycle overrides pass pause and resume on to the WebView and to cookie syncing, and they
 * keep the resumed flag in step with them.
 */
public class Website725035 extends MivorioActivity
{
  /**
   * Shared by all instances; isParentReachable is its only user here.
   */
  private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();

  /**
   * Filled from the layout in onCreate and set to null in onRenderProcessGone, so the menu, key,
   * lifecycle and reflection paths check it before use.
   */
  WebView webView;
  /**
   * Captured in onCreateOptionsMenu; its action view is expanded while a page loads and collapsed
   * when loading finishes.
   */
  MenuItem refreshItem;
  /**
   * Set in onPageStarted to every URL except about:blank, so after an error it still names the
   * page that failed.
   */
  private String currentUrl;
  /**
   * -1 means not yet chosen; onCreate asks AppLabels for a theme only while it holds this value.
   */
  int themeId = -1;
  /**
   * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
   */
  private boolean resumed;

  /**
   * Decides which URLs the WebView loads itself and which go to other apps, and reacts to load
   * errors and renderer crashes.
   */
  final class PageWebViewClient extends WebViewClient {
    // Last URL handled, replayed when about:blank is requested after an error. Never holds about:blank.
    String lastLoadedUrl = "";

    PageWebViewClient() {
    }

    /**
     * Records the URI, builds an intent for the scheme through UriIntents and starts it. Any
     * failure shows a toast and returns false; handleUrlScheme ignores the result either way.
     */
    private boolean openIntentForUri(Uri intentUri, String scheme) {
      lastLoadedUrl = intentUri.toString();
      try {
        Intent i = UriIntents.createIntent(intentUri, scheme);
        startActivity(i);
        return true;
      } catch (final Exception e) {
      }
      Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
          Toast.LENGTH_SHORT).show();
      return false;
    }

    /**
     * Starts a plain intent for the action and URI. An errorMessageId of 0 makes a failure silent;
     * otherwise that string is shown as a toast.
     */
    private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId) {
      lastLoadedUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (final Exception e) {
        if (errorMessageId != 0) {
          Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }

    /**
     * Returns what shouldOverrideUrlLoading must return: true means the WebView must not load the
     * URI itself. Branches are tried in order, so intent URIs win over every scheme check, and the
     * specific schemes are handled before the generic external branch.
     */
    private boolean handleUrlScheme(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      // lastLoadedUrl is recorded even when the intent could not be started, so a later
      // about:blank replay sees this URI.
      if (UriSchemes.isIntentUri(uri)) {
        if (UriIntents.tryStartIntent(Website725035.this, uri) == false) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, (Object)UriSchemes.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
        }
        lastLoadedUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme) == true) {
        startIntentWithFallback(Intent.ACTION_DIAL,
            IntentBuilder.transform(UriSchemes.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if (externalSchemeHandling == false
          && ("sms".equals(scheme) == true || "smsto".equals(scheme) == true)) {
        openIntentForUri(IntentBuilder.transform(uri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme) == true) {
        startIntentWithFallback(Intent.ACTION_VIEW,
            IntentBuilder.transform(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme) == true) {
        startIntentWithFallback(Intent.ACTION_VIEW,
            IntentBuilder.transform(uri, 5418),
            R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme) == true) {
        startIntentWithFallback(Intent.ACTION_VIEW,
            IntentBuilder.transform(uri, 5432),
            R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        startIntentWithFallback(Intent.ACTION_VIEW,
            IntentBuilder.transform(uri, 5383),
            R.string.no_app_found_to_open_url);
        return true;
      } else if (externalSchemeHandling == true) {
        Uri appUri = null;
        String appStoreUrl = null;
        try {
          if (UriSchemes.isWebUri(uri)) {
            lastLoadedUrl = url;
            return false;
          }
          appUri = IntentBuilder.toExternalUri(uri);
          appStoreUrl = appUri.toString();
          try {
            UriIntents.openUrl(view.getContext(), appStoreUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                Toast.LENGTH_SHORT).show();
          }
          lastLoadedUrl = appStoreUrl;
          return true;
        } catch (Exception appStoreUrlException) {
        }
        // The URI could not be converted or opened: report it
        if (UriSchemes.isWebUri(uri)) {
          Toast.makeText(
              getApplicationContext(),
              getString(R.string.failed_to_open_url,
                  UriSchemes.formatForDisplay(UriSchemes.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
          lastLoadedUrl = url;
          return true;
        } else {
          if (appUri != null) {
            Toast.makeText(getApplicationContext(),
                getString(R.string.failed_to_open_url, UriSchemes.getDisplayText(appUri)),
                Toast.LENGTH_SHORT).show();
            lastLoadedUrl = appStoreUrl;
            return true;
          }
        }
        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemes.getDisplayText(uri)),
            Toast.LENGTH_SHORT).show();
        lastLoadedUrl = url;
        return true;
      } else if ("file:///android_asset/webkit/".equals(url) == false) {
        if ("about:blank".equalsIgnoreCase(url))
        {
          uri = Uri.parse(lastLoadedUrl);
          boolean isUri = false;
          if (uri != null) {
            String previousScheme = uri.getScheme();
            if (previousScheme != null) {
              if ("mivorio".equals(previousScheme) ||
                  "tel".equals(previousScheme) ||
                  "mailto".equals(previousScheme) ||
                  "geo".equals(previousScheme) ||
                  "market".equals(previousScheme) ||
                  "vnd.youtube".equals(previousScheme) ||
                  "sms".equals(previousScheme) ||
                  "smsto".equals(previousScheme)) {
                isUri = true;
              }
            }
          }
          if (isUri) {
            // We want to avoid replaying intents, so explicitly handle
            handleUrlScheme(view, uri);
          } else {
            // Replay last URL
            view.loadUrl(lastLoadedUrl);
          }
          return true;
        } else {
          // Any other URL is remembered and left to the WebView.
          lastLoadedUrl = url;
          return false;
        }
      }
      return false;
    }

    /**
     * The newer overload forwards the request URL, so both overloads share one routing path.
     */
    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request){
      return handleUrlScheme(view, request.getUrl());
    }

    /**
     * A null or empty URL is recorded and consumed by returning true, so nothing is loaded.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      if (url != null && url.equals("") == false) {
        return handleUrlScheme(view, Uri.parse(url));
      } else {
        lastLoadedUrl = url;
      }
      return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    /**
     * Reacts only when the failing URL equals currentUrl, so errors from sub-resources are
     * ignored. It switches the view to about:blank to replace the error page. The dialog appears
     * only while the activity is resumed and not finishing, so none is attached to a window that
     * is in the background or closing.
     */
    private void handleLoadError(final WebView view, String url) {
      if (currentUrl != null) {
        if (currentUrl.equals(url)) {
          view.loadUrl("about:blank");
          if (resumed && isFinishing() == false) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website725035.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                // Retry loads currentUrl, which still holds the failed page because onPageStarted
                // never stores about:blank.
                if (currentUrl != null) {
                  view.loadUrl(currentUrl);
                }
              }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
              }
            });
            builder.create().show();
          }
        }
      }
    }

    /**
     * This overload is called for sub-resource failures too; the URL check in handleLoadError
     * filters those out.
     */
    @Override
    @TargetApi(24)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      handleLoadError(view, request.getUrl().toString());
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      handleLoadError(view, failingUrl);
    }

    /**
     * Ends the loading state begun in onPageStarted and saves cookies after each page. When the
     * blank page shown after an error finishes, the back history is cleared, so the Back key
     * leaves the activity instead of stepping into the failed page.
     */
    @Override
    public void onPageFinished(final WebView view, final String url) {
      pageLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    /**
     * Skipping about:blank keeps currentUrl on the real page for Retry and refresh.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (url.equals("about:blank") == false) {
        currentUrl = url;
      }
      pageLoading = true;
      startLoadingIndicator();
    }

    /**
     * Detaches and destroys the crashed view and sets the field to null. Returning true tells the
     * system the crash was handled, so the app process is not killed.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      if (webView != null) {
        if (webView.getParent() instanceof ViewGroup) {
          ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        webView = null;
      }
      return true;
    }
  }

  /**
   * Extends storage quotas and links page geolocation requests to runtime permissions.
   */
  final class PageChromeClient extends WebChromeClient {
    public PageChromeClient() {
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
        long estimatedSize, long totalUsedQuota,
        WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimate; for example, an estimated 5,000,000 bytes yields a quota of
      // 10,000,000.
      long newQuota = estimatedSize * 2;
      quotaUpdater.updateQuota(newQuota);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
        final GeolocationPermissions.Callback callback) {
      // When geolocation is disabled, the origin is denied at the end of the method. When both
      // location permissions are already granted, access is allowed at once and the final false
      // means the choice is not remembered.
      if (geolocationEnabled == true) {
        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(Website725035.this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
          permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(Website725035.this, Manifest.permission.ACCESS_COARSE_LOCATION);
          if (permissionState == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
          }
        }
        // Stored before any dialog or request, because the dialog listeners and
        // onRequestPermissionsResult answer through these fields.
        pendingLocationCallback = callback;
        pendingLocationOrigin = origin;
        // If the system advises a rationale, a dialog comes first. OK requests the permissions,
        // while Cancel or dismissing the dialog denies. Without a rationale the request is made
        // directly, and its answer arrives with request code 1.
        if (ActivityCompat.shouldShowRequestPermissionRationale(Website725035.this, Manifest.permission.ACCESS_FINE_LOCATION)
            || ActivityCompat.shouldShowRequestPermissionRationale(Website725035.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

          String message = getString(R.string.location_permission_request);

          DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int action) {
              switch (action) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Website725035.this, locationPermissions, 1);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                  break;
                case DialogInterface.BUTTON_NEUTRAL:
                default:
                  break;
              }
            }
          };

          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website725035.this);
          builder.setMessage(message)
              .setPositiveButton(android.R.string.ok, onClickListener)
              .setNegativeButton(android.R.string.cancel, onClickListener)
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
            }
          });
          builder.create().show();
        } else {
          ActivityCompat.requestPermissions(Website725035.this, locationPermissions, 1);
        }
        return;
      }
      callback.invoke(origin, false, false);
    }
  }

  /**
   * Calls a public no-argument WebView method by name through reflection. A missing method, an
   * access failure or an exception inside the call is ignored, and nothing happens while webView
   * is null.
   */
  private void invokeWebViewMethod(String methodId) {
    if (webView != null) {
      try {
        Method m = WebView.class.getMethod(methodId, new Class[] {});
        m.invoke(webView, new Object[] {});
      } catch (NoSuchMethodException nsme) {
      } catch (IllegalAccessException iae) {
      } catch (InvocationTargetException ite) {
      }
    }
  }

  /**
   * Both permissions are asked for together; onRequestPermissionsResult allows location only if
   * every result is granted.
   */
  private static String[] locationPermissions = new String[] {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
  };

  private int pendingRequestCode = -1;
  private GeolocationPermissions.Callback pendingLocationCallback;
  private String pendingLocationOrigin;
  /**
   * When true, handleUrlScheme sends all remaining non-web schemes, including sms, through the
   * generic external branch.
   */
  private boolean externalSchemeHandling = false;
  private boolean pageLoading = false;
  /**
   * Controls both the WebView geolocation setting in onCreate and whether page prompts are granted
   * or denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * Sets built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
   */
  private boolean zoomEnabled = true;

  /**
   * Does nothing until the menu exists; onCreateOptionsMenu calls it again if a page is already
   * loading.
   */
  protected final void startLoadingIndicator() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website725035_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return navigationChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (themeId == -1) {
      themeId = AppLabels.getThemeId(this);
    }
    setToolbarTitle(R.string.Website725035_activity_title);

    // Created before the clients and lifecycle methods call CookieSyncManager.getInstance.
    CookieSyncManager.createInstance(this);
    webView = findViewById(R.id.webView1);
    // Both clients are installed before any loadUrl below, so the first page passes through their
    // routing and error handling.
    webView.setWebChromeClient(new PageChromeClient());
    if (geolocationEnabled == true) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // Mixed content and third-party cookies are set only on API 21 and later.
    if (Build.VERSION.SDK_INT >= 21) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Zoom controls are never drawn, so zooming works only by gesture when it is enabled.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // Downloads are passed, with their MIME type, to any app that can view them. If none can, the
    // URL is opened through UriIntents.openUrl instead.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition,
          String mimeType, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          WebView tempWebView = webView;
          Context ctx = tempWebView.getContext();
          UriIntents.openUrl(ctx, url);
        }
      }
    });

    String startUrl = "";
    String navigationPage = getIntent() != null ? getIntent().getStringExtra("com.mivorio.dev842139.app956582.NAVIGATION_PAGE") : null;

    if (navigationPage != null && navigationPage.equals("") == false) {
      startUrl = "file:///android_asset/Website725035" + navigationPage;
      webView.loadUrl(startUrl);
    } else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      startUrl = getString(R.string.Website725035_webview_content);
      webView.loadUrl(startUrl);      
    }

    // onDelayedAdLoad runs the same call again to load the content ad later.
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdType.CONTENT);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();

    menuInflater.inflate(R.menu.webview_options_menu, menu);
    // A page may start before the menu is created; pageLoading lets the indicator catch up here.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      startLoadingIndicator();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdType.CONTENT);
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back moves through the WebView history first and reaches the activity only when there is
    // nothing to go back to.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack() == true) {
      webView.goBack();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.refresh) {
      if (webView != null) {
        // Loading currentUrl instead of reload() means a refresh after an error loads the failed
        // page again rather than the blank placeholder. reload() is used only when no page has
        // started yet.
        if (currentUrl != null) {
          webView.loadUrl(currentUrl);
        } else {
          webView.reload();
        }
      }
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  public void onPause()
  {
    // Pauses the WebView, stops cookie syncing and clears resumed, which suppresses error dialogs
    // while the activity is in the background.
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Handles only code 1 while a prompt is pending. An empty result array, such as from a
    // cancelled request, counts as denied. The fields are then cleared, so each prompt is answered
    // once.
    if (requestCode == 1 && this.pendingLocationCallback != null && this.pendingLocationOrigin != null) {
      boolean allGranted = grantResults.length > 0;
      if (allGranted) {
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            allGranted = false;
            break;
          }
        }
      }
      this.pendingLocationCallback.invoke(this.pendingLocationOrigin, allGranted, false);
      this.pendingLocationCallback = null;
      this.pendingLocationOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  public void onResume() {
    super.onResume();
    // Mirrors onPause: the WebView and cookie syncing resume, and error dialogs are allowed again.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }
  
  public void onSaveInstanceState(Bundle outState) {
    if (webView != null) {
      // The saved WebView state is what onCreate restores when no navigation-page extra is given.
      webView.saveState(outState);
    }
  }
  
  public void onStart() {
    super.onStart();
  }
  
  public void onStop() {
    super.onStop();
  }
  
  protected void setContentView() {
    // This layout must provide R.id.webView1 and R.id.contentAdLayout, which onCreate and
    // onDelayedAdLoad look up.
    setContentView(R.layout.webview_main);
  }
}
