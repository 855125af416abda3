/*
 * Checks the Website725035 activity's WebView by calling the WebViewClient it installs directly,
 * as the WebView would. The tests cover the start page and which links stay in the view. They
 * check which links leave by intent, or by a toast when nothing can handle them. They also cover
 * the retry dialog after the main page fails, the refresh action view during a load, and back-key
 * handling over the history and after the renderer is gone. setUp builds a fully set-up activity
 * for each test and takes the client from the WebView's shadow.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website725035Test {
  /**
   * Must also equal the string resource, as loadsItsStartPage asserts.
   */
  private static final String START = "file:///android_asset/Website725035/index.html";

  private Application app;
  private Website725035 activity;
  private WebView webView;
  private ShadowWebView shadowWebView;
  private WebViewClient client;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // setup() runs the activity through create, start and resume, so the client is installed and
    // the start page has been requested.
    activity = Robolectric.buildActivity(Website725035.class).setup().get();
    webView = (WebView) activity.findViewById(R.id.webView1);
    shadowWebView = shadowOf(webView);
    client = shadowWebView.getWebViewClient();
  }

  @Test
  public void loadsItsStartPage() {
    assertEquals(START, app.getString(R.string.Website725035_webview_content));
    assertEquals(START, shadowWebView.getLastLoadedUrl());
  }

  @Test
  public void webLinksStayInTheView() {
    // Returning false lets the WebView load http and file URLs itself, and no activity is started.
    assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/page.html"));
    assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Website725035/page2.html"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void otherSchemesLeaveForAnotherApp() {
    // tel links open ACTION_DIAL; the dashes are removed but the extension is kept, so
    // "+1-201-555-0123;ext=1234" becomes "+12015550123;ext=1234".
    assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1-201-555-0123;ext=1234"));
    Intent dial = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel", dial.getData().getScheme());
    assertEquals("+12015550123;ext=1234", dial.getData().getSchemeSpecificPart());

    // mailto links are handed over as ACTION_VIEW with the URI unchanged.
    assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
    Intent mail = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, mail.getAction());
    assertEquals("mailto:someone@example.com", mail.getDataString());

    assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.app"));
    assertEquals("market://details?id=com.example.app", shadowOf(app).getNextStartedActivity().getDataString());

    assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
    Intent scan = shadowOf(app).getNextStartedActivity();
    assertEquals("zxing://scan/", scan.getDataString());
    assertEquals("com.example.scanner", scan.getPackage());
  }

  @Test
  public void aToastWhenNoAppHandlesTheLink() {
    // With checking on, startActivity throws when nothing resolves the intent, and each scheme
    // then shows its own toast while still returning true.
    shadowOf(app).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
    assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
    assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.app"));
    assertEquals(app.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
    assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;end"));
    // The toast names the link only up to the "#Intent" fragment.
    assertEquals("Failed to open intent://scan/", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aFailedMainPageOffersRetry() {
    // Marks START as the main page; the later error for image.png is a subresource failure and
    // shows no dialog.
    client.onPageStarted(webView, START, null);
    client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://localhost:8080/image.png");
    assertNull(ShadowDialog.getLatestDialog());

    // An error whose URL is the main page replaces the view with about:blank and shows the "No
    // Internet connection" dialog.
    client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", START);
    assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());

    // Retry loads START again once the click has been handled on the main looper.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(START, shadowWebView.getLastLoadedUrl());
  }

  @Test
  public void refreshReloadsTheCurrentPage() {
    String page2 = "file:///android_asset/Website725035/page2.html";
    client.onPageStarted(webView, page2, null);
    // The refresh item's action view is expanded while a page loads and collapsed when it
    // finishes.
    assertTrue(activity.refreshItem.isActionViewExpanded());
    client.onPageFinished(webView, page2);
    assertFalse(activity.refreshItem.isActionViewExpanded());
    // Refresh reloads the page last started, page2, not START.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    assertEquals(page2, shadowWebView.getLastLoadedUrl());
  }

  @Test
  public void backWalksTheHistoryThenLeaves() {
    shadowWebView.pushEntryToHistory(START);
    shadowWebView.pushEntryToHistory("file:///android_asset/Website725035/page2.html");
    // With two history entries, the first back press calls goBack once and keeps the activity;
    // after that nothing lies before START, so the second press finishes it.
    pressBack();
    assertEquals(1, shadowWebView.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    pressBack();
    assertEquals(1, shadowWebView.getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backLeavesOnceTheRendererIsGone() {
    shadowWebView.pushEntryToHistory(START);
    shadowWebView.pushEntryToHistory("file:///android_asset/Website725035/page2.html");
    // Returning true marks the renderer loss as handled; the WebView is detached, and from then on
    // back finishes the activity even though history remains.
    assertTrue(client.onRenderProcessGone(webView, null));
    assertNull(webView.getParent());
    pressBack();
    assertTrue(activity.isFinishing());
  }

  private void pressBack() {
    // Both the down and the up events are sent, as a real key press delivers them.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    ShadowLooper.idleMainLooper();
  }
}
