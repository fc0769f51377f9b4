/*
 * Shows an info screen whose buttons open external pages in a browser, plus a reset action. Reset
 * clears both the facebook and twitter preference files, which also removes FacebookActivity's
 * share count. It then closes any active Facebook session, clears its token and shows a
 * confirmation toast.
 */
package si.dormetro.mirrors.web;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import si.dormetro.mirrors.R;
import si.dormetro.mirrors.utils.ToastHelper;

public class InfoActivity extends Activity {

  /**
   * A single ACTION_VIEW intent is reused, and each startBrowser call overwrites its data.
   */
  private final Intent mIntent = new Intent(Intent.ACTION_VIEW);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(R.anim.bottom2top, R.anim.hold);
    setContentView(R.layout.activity_info);
  }

  @Override
  protected void onPause() {
    super.onPause();
    overridePendingTransition(R.anim.hold, R.anim.top2bottom);
  }

  private void startBrowser(String uriString) {
    Uri uri = Uri.parse(uriString);
    mIntent.setData(uri);
    startActivity(mIntent);
  }

  public void onClose(View v) {
    onBackPressed();
  }

  public void onFacebook(View v) {
    startBrowser("http://www.facebook.com/ExampleAppPage");
  }

  public void onYoutube(View v) {
    startBrowser("http://www.youtube.com/ExampleChannel");
  }

  public void onTwitter(View v) {
    startBrowser("http://twitter.com/example_dev");
  }

  public void onReset(View v) {
    SharedPreferences prefs = getSharedPreferences(BaseSocial.FB_PREF, MODE_PRIVATE);
    prefs.edit().clear().commit();
    prefs = getSharedPreferences(BaseSocial.TW_PREF, MODE_PRIVATE);
    prefs.edit().clear().commit();
    // This returns false when no session is active. The result is ignored because the preferences
    // are already cleared.
    FacebookActivity.closeAndClearTokenInformation();
    ToastHelper.showToast(this, getString(R.string.all_reset), Toast.LENGTH_LONG);
  }
}
