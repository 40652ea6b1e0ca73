/*
 * Stand-in for the launcher library, which would open the site in a browser. This one hands the
 * launch URI to the app's own VIEW handler (FullWebViewActivity, as the manifest resolves it) and
 * finishes.
 */
package launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class BaseLauncherActivity extends Activity {
  /** The launching intent's data, else the start URL in the launcher's DEFAULT_URL meta-data. */
  protected Uri getLaunchUri() {
    Uri data = getIntent().getData();
    if (data != null) return data;
    try {
      return Uri.parse(getPackageManager()
          .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA)
          .metaData.getString("DEFAULT_URL"));
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startActivity(new Intent(Intent.ACTION_VIEW, getLaunchUri()).setPackage(getPackageName()));
    finish();
  }
}
