/*
 * Starts LauncherActivity from a MAIN/LAUNCHER intent and follows its handoff: the intent it
 * starts is resolved through the manifest and built as the web host, whose loaded URL must be
 * HOME. It also checks the orientation the launcher requests, which depends on
 * Build.VERSION.SDK_INT.
 */
package app.cydevo.twa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
  /** Starts LauncherActivity as the home screen does. */
  static LauncherActivity launch() {
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
    return Robolectric.buildActivity(LauncherActivity.class, home).setup().get();
  }

  @Test
  public void launchOpensLaunchUriInWebViewHostInUserPortrait() {
    LauncherActivity launcher = launch();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, launcher.getRequestedOrientation());

    // Resolving the started intent through the package manager checks that the manifest routes it
    // to FullWebViewActivity.
    Intent next = shadowOf(launcher).getNextStartedActivity();
    ActivityInfo target = launcher.getPackageManager().resolveActivity(next, 0).activityInfo;
    assertEquals(FullWebViewActivity.class.getName(), target.name);
    FullWebViewActivity host = Robolectric.buildActivity(FullWebViewActivity.class,
        next.setClassName(target.packageName, target.name)).setup().get();
    assertEquals(FullWebViewActivityTest.HOME, FullWebViewActivityTest.loadedUrl(host));
  }

  @Test
  public void androidOreoGetsUnspecifiedOrientation() {
    // Setting SDK_INT to O makes launch() run as on Android 8.0, where the launcher requests an
    // unspecified orientation instead of user portrait.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launch().getRequestedOrientation());
  }
}
