/*
 * Launcher entry point that keeps the base launcher's launch URI and, after the base setup, asks
 * for user-chosen portrait orientation on devices newer than Android 8.0.
 */
package app.cydevo.twa;

import launcher.BaseLauncherActivity;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class LauncherActivity extends BaseLauncherActivity {
  @Override
  protected Uri getLaunchUri() {
    return super.getLaunchUri();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The comparison is strictly greater than O, so API 26 itself takes the
    // unspecified-orientation branch and only API 27 and above are held to portrait.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }
}
