/*
 * Acts as the system around the file chooser that FullWebViewActivity's WebChromeClient opens for
 * a file input. request() calls onShowFileChooser with a callback that stores into answers[i],
 * chooser() takes the startActivityForResult intent the activity recorded, and answer() delivers a
 * result back to the activity. Each test checks what the page's callback receives for a camera
 * shot, a picked item, a cancel, a superseded request, or a chooser that cannot start.
 */
package app.cydevo.twa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** File upload through the WebChromeClient's file chooser. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
  /**
   * Any content URI works here; the tests only check that it comes back unchanged.
   */
  private static final Uri PICKED = Uri.parse("content://media/external/images/1");

  private FullWebViewActivity activity;
  private WebView webView;
  private WebChromeClient chrome;
  /** What each chooser request was answered with; unanswered requests keep their marker. */
  private final Uri[][] answers = {{Uri.EMPTY}, {Uri.EMPTY}};

  @Before
  public void setUp() {
    activity = FullWebViewActivityTest.start(null);
    webView = FullWebViewActivityTest.webView(activity);
    chrome = shadowOf(webView).getWebChromeClient();
  }

  /**
   * Registers an activity whose filter takes IMAGE_CAPTURE with CATEGORY_DEFAULT, the category
   * implicit intents carry, so a capture intent resolves and the chooser includes one.
   */
  private static void installCamera() {
    ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
    IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    ShadowPackageManager packages =
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.addActivityIfNotPresent(camera);
    packages.addIntentFilterForActivity(camera, filter);
  }

  private boolean request(int i) {
    // The lambda captures i, so each request writes only its own slot; two requests in one test
    // need different indexes.
    ValueCallback<Uri[]> cb = value -> answers[i] = value;
    return chrome.onShowFileChooser(webView, cb, null);
  }

  private IntentForResult chooser() {
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  private void answer(IntentForResult chooser, int resultCode, Intent data) {
    shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
  }

  // A single test runs with a camera app: FileProvider keeps each authority's roots in a static
  // cache, which would still point at an earlier test's cache directory.
  @Test
  public void chooserOffersGalleryAndCameraAndReturnsTheCameraUriWhenTheResultHasNoData() {
    installCamera();
    assertTrue(request(0));
    IntentForResult chooser = chooser();
    assertEquals(1001, chooser.requestCode);
    Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
    assertEquals("image/*", gallery.getType());
    Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The camera is never run, so with RESULT_OK and no data the activity answers with this
    // prepared FileProvider URI.
    assertTrue(output.toString().startsWith("content://app.cydevo.twa.fileprovider/camera/shot-"));

    answer(chooser, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {output}, answers[0]);
  }

  @Test
  public void withoutACameraAppOnlyTheGalleryIsOfferedAndThePickedItemReturned() {
    request(0);
    IntentForResult chooser = chooser();
    assertEquals(0, chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    answer(chooser, Activity.RESULT_OK, new Intent().setData(PICKED));
    assertArrayEquals(new Uri[] {PICKED}, answers[0]);
  }

  @Test
  public void cancelAnswersNull() {
    request(0);
    // The data is set deliberately: a cancel must answer null even when the result carries a URI.
    answer(chooser(), Activity.RESULT_CANCELED, new Intent().setData(PICKED));
    assertNull(answers[0]);
  }

  @Test
  public void aNewerRequestAnswersTheOlderWithNull() {
    request(0);
    // The second call arrives while the first callback is still pending; the first is answered
    // null rather than left waiting.
    request(1);
    assertNull(answers[0]);
    assertNotNull(answers[1]);
  }

  @Test
  public void aChooserThatCannotStartGivesAToastAndFalse() {
    // checkActivities(true) makes startActivity throw when nothing resolves the chooser intent, so
    // the activity shows a toast and onShowFileChooser returns false.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertFalse(request(0));
    assertNotNull(ShadowToast.getTextOfLatestToast());
  }
}
