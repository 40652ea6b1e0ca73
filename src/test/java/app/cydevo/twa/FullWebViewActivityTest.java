/*
 * Exercises FullWebViewActivity through Robolectric shadows. start() builds it from a VIEW intent,
 * and container() and webView() find the WebView as child 0 of the view set as content. The
 * captured WebViewClient is called directly to simulate page starts, main-frame errors and render
 * crashes. Delayed behaviour is reached by idling the main looper, and getLastLoadedUrl reads back
 * what the WebView was told to load. The static helpers are shared with AppStart, FileChooserTest
 * and LauncherActivityTest.
 */
package app.cydevo.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.File;
import java.time.Duration;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullWebViewActivityTest {
  /**
   * Start URL expected for a launch with no data; deep links are built by appending paths to it
   * and compared as whole strings, so the trailing slash matters.
   */
  static final String HOME = "https://web.portal.example/";

  private FullWebViewActivity activity;
  private WebView webView;
  private WebViewClient client;

  static FullWebViewActivity start(Uri data) {
    Intent intent = new Intent(Intent.ACTION_VIEW, data)
        .setClass(RuntimeEnvironment.getApplication(), FullWebViewActivity.class);
    return Robolectric.buildActivity(FullWebViewActivity.class, intent).setup().get();
  }

  /** The container that initWebView sets as the content view. */
  static ViewGroup container(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The error view, once shown, is added to this container as child 1, after the WebView.
    return (ViewGroup) content.getChildAt(0);
  }

  static WebView webView(Activity activity) {
    return (WebView) container(activity).getChildAt(0);
  }

  static String loadedUrl(Activity activity) {
    return shadowOf(webView(activity)).getLastLoadedUrl();
  }

  private static WebResourceRequest request(boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(HOME + "app.js"); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private void open(Uri data) {
    activity = start(data);
    webView = webView(activity);
    client = shadowOf(webView).getWebViewClient();
  }

  @Before
  public void setUp() {
    open(null);
  }

  private void mainFrameError() {
    client.onReceivedError(webView, request(true), null);
  }

  private View errorView() {
    return container(activity).getChildAt(1);
  }

  private static void idle(long millis) {
    // idleFor advances the main looper clock and runs the tasks due by then, which is how the
    // delayed reloads are reached.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  // Deep links.

  @Test
  public void deepLinkOnTheSiteIsLoaded() {
    open(Uri.parse(HOME + "orders?id=7"));
    assertEquals(HOME + "orders?id=7", loadedUrl(activity));
  }

  @Test
  public void otherDeepLinksKeepTheStartUrl() {
    // Only the exact scheme and host of HOME count, so plain http, a subdomain and another host
    // all fall back to the start URL; the link is the assertion message, so a failure names it.
    for (String link : new String[] {
        "http://web.portal.example/orders", "https://a.web.portal.example/", "https://evil.example/"}) {
      open(Uri.parse(link));
      assertEquals(link, HOME, loadedUrl(activity));
    }
  }

  // Web host set-up.

  @Test
  public void oneFullScreenWebViewWithTheSettingsAndTealBars() {
    assertEquals(1, container(activity).getChildCount());
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
    WebSettings s = webView.getSettings();
    assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getDatabaseEnabled()
        && s.getAllowFileAccess() && s.getUseWideViewPort());
    assertFalse(s.supportZoom() || s.getMediaPlaybackRequiresUserGesture());
    assertEquals(WebSettings.LOAD_DEFAULT, s.getCacheMode());
    assertEquals(Color.parseColor("#0f766e"), activity.getWindow().getStatusBarColor());
    assertEquals(Color.parseColor("#0f766e"), activity.getWindow().getNavigationBarColor());
  }

  // Navigation.

  @Test
  public void siteLinksStayOtherHostsGoToTheSystemAndSitePagesBecomeTheReloadTarget() {
    // false keeps the load in the WebView; true means the activity took it over and started an
    // ACTION_VIEW intent for the system.
    assertFalse(client.shouldOverrideUrlLoading(webView, HOME + "orders"));
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.example/x"));
    Intent handedOff = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, handedOff.getAction());
    assertEquals("https://maps.example/x", handedOff.getDataString());

    client.onPageStarted(webView, HOME + "orders", null);
    mainFrameError();
    // A main-frame error reloads the page last recorded by onPageStarted after a delay that 600 ms
    // covers, so the reload target shows which URLs onPageStarted accepted.
    idle(600);
    assertEquals(HOME + "orders", loadedUrl(activity));

    // A host that only begins with the site's host is not on the site, so it does not replace
    // /orders as the reload target.
    client.onPageStarted(webView, "https://web.portal.example.evil.example/", null);
    mainFrameError();
    idle(600);
    assertEquals(HOME + "orders", loadedUrl(activity));
  }

  // Load failures.

  @Test
  public void mainFrameErrorsReloadTwiceThenShowTheErrorViewUntilAPageStarts() {
    // Worked sequence: errors one and two each clear the cache, and after 599 + 1 ms they reload
    // HOME+next. webView.loadUrl(HOME) resets the last-loaded URL so each reload is visible. The
    // third error exceeds the budget of two and shows the error view at once, with no delay.
    client.onPageStarted(webView, HOME + "next", null);
    for (int i = 0; i < 2; i++) {
      mainFrameError();
      assertTrue(shadowOf(webView).wasClearCacheCalled());
      idle(599);
      assertEquals(HOME, loadedUrl(activity));
      idle(1);
      assertEquals(HOME + "next", loadedUrl(activity));
      webView.loadUrl(HOME);
    }
    mainFrameError();
    assertEquals(View.VISIBLE, errorView().getVisibility());
    assertEquals(View.GONE, webView.getVisibility());

    client.onPageStarted(webView, HOME, null);
    assertEquals(View.GONE, errorView().getVisibility());
    assertEquals(View.VISIBLE, webView.getVisibility());
  }

  @Test
  public void subResourceErrorsAreIgnored() {
    for (int i = 0; i < 3; i++) client.onReceivedError(webView, request(false), null);
    idle(600);
    assertNull(errorView());
    assertFalse(shadowOf(webView).wasClearCacheCalled());
  }

  private View showErrorView() {
    for (int i = 0; i < 3; i++) mainFrameError();
    return errorView();
  }

  @Test
  public void retryButtonReloadsWithAFullBudget() {
    ViewGroup errorView = (ViewGroup) showErrorView();
    webView.loadUrl("about:blank");
    // Going by these clicks, child 2 of the error view is the retry button and child 3 the browser
    // button.
    errorView.getChildAt(2).performClick();
    assertEquals(View.GONE, errorView.getVisibility());
    assertEquals(HOME, loadedUrl(activity));

    // After a retry, one error reloads again instead of showing the error view, so retry restored
    // the full budget of two.
    mainFrameError();
    assertEquals(View.GONE, errorView.getVisibility());
  }

  @Test
  public void browserButtonOpensTheSiteRootAndFinishes() {
    client.onPageStarted(webView, HOME + "orders", null);
    ((ViewGroup) showErrorView()).getChildAt(3).performClick();
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(HOME, browser.getDataString());
    assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertTrue(activity.isFinishing());
  }

  // Render crash.

  @Test
  public void renderCrashRebuildsTheWebViewInSoftwareWithAFullBudget() {
    // Two errors use up the reload budget first, so the later single error proves that the rebuilt
    // WebView starts with a full budget.
    mainFrameError();
    mainFrameError();
    assertTrue(client.onRenderProcessGone(webView, null));
    // idle(0) runs the rebuild the activity posted to the main looper; until then the old WebView
    // is still in place.
    idle(0);
    WebView rebuilt = webView(activity);
    assertNotSame(webView, rebuilt);
    assertTrue(shadowOf(webView).wasDestroyCalled());
    assertEquals(View.LAYER_TYPE_SOFTWARE, rebuilt.getLayerType());
    assertEquals(HOME, loadedUrl(activity));

    webView = rebuilt;
    client = shadowOf(rebuilt).getWebViewClient();
    mainFrameError();
    assertNull(errorView());
  }

  @Test
  public void renderCrashAnswersAPendingChooserWithNull() {
    Uri[][] answer = {{Uri.EMPTY}};
    shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, v -> answer[0] = v, null);
    client.onRenderProcessGone(webView, null);
    idle(0);
    assertNull(answer[0]);
  }

  // Service Worker purge.

  private static File serviceWorkerDir() {
    // The WebView data directory sits beside files/ in the app's data directory; creating Database
    // inside it makes the directory non-empty, so only a recursive delete removes it.
    File data = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
    File dir = new File(data, "app_webview/Default/Service Worker");
    new File(dir, "Database").mkdirs();
    return dir;
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("app", Activity.MODE_PRIVATE);
  }

  @Test
  public void serviceWorkerDirectoryIsPurgedOnAFreshInstallAndRecorded() {
    // Clearing the preferences makes this a fresh install; after the purge, purgedVersion is
    // written as 7.
    prefs().edit().clear().commit();
    File dir = serviceWorkerDir();
    start(null);
    assertFalse(dir.exists());
    assertEquals(7, prefs().getInt("purgedVersion", 0));
  }

  @Test
  public void laterStartsLeaveTheServiceWorkerDirectory() {
    File dir = serviceWorkerDir();
    // setUp's start already ran the purge and recorded purgedVersion, so this start finds the
    // record and leaves the newly created directory.
    start(null);
    assertTrue(dir.exists());
  }

  // Back key.

  @Test
  public void backGoesBackInTheWebView() {
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void backOnTheErrorViewFinishes() {
    showErrorView();
    // Even with WebView history available, back on the error view finishes the activity instead of
    // going back.
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    assertEquals(0, shadowOf(webView).getGoBackInvocations());
  }
}
