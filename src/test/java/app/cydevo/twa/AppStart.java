/*
 * Prints, rather than asserts, the path a start takes through the app. With no link,
 * LauncherActivityTest.launch() runs the launcher and the intent it starts is captured. With a
 * link, a BROWSABLE VIEW intent is built. Either intent is then resolved against the manifest, and
 * the result is built as FullWebViewActivity so the URL its WebView loaded can be printed.
 */
package app.cydevo.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the home screen would (LauncherActivity from MAIN/LAUNCHER), or, with
 * -Dlink=URL, as a tapped link would (a VIEW intent), and prints where it lands.
 * Run: mvn -B test -Dtest=AppStart [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() {
    String link = System.getProperty("link");
    Intent intent;
    if (link == null) {
      Activity launcher = LauncherActivityTest.launch();
      int orientation = launcher.getRequestedOrientation();
      System.out.println("LauncherActivity asked for orientation " + orientation
          + (orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT ? " (user portrait)" : ""));
      // The launcher records the activity it starts on its shadow, and that recorded intent is
      // what gets resolved below; if nothing was started it is null and the next line throws.
      intent = shadowOf(launcher).getNextStartedActivity();
      System.out.println("LauncherActivity opens " + intent.getAction() + " " + intent.getData());
    } else {
      // Intent categories must all appear in a filter, so only activities that declare BROWSABLE
      // can resolve this intent.
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    if (target == null) {
      System.out.println("No activity of the app takes " + intent.getData());
      return;
    }
    String name = target.activityInfo.name;
    System.out.println("Opened " + name);
    // The activity is always built as FullWebViewActivity; the name printed above shows which
    // component the manifest actually chose.
    Activity activity = Robolectric.buildActivity(FullWebViewActivity.class,
        intent.setClassName(target.activityInfo.packageName, name)).setup().get();
    System.out.println("The WebView loads " + FullWebViewActivityTest.loadedUrl(activity));
  }
}
