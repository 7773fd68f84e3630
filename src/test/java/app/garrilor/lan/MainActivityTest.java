/*
 * Drives MainActivity through Launch's helpers under Robolectric and checks which URL the WebView
 * loads, or which message the form shows, for typed, scanned and invalid input. Most cases start a
 * fresh activity, because a successful connect replaces the form with the WebView. The expected
 * "view=tv" shows that the build under test runs with TV mode on.
 */
package app.garrilor.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String SERVER = "http://192.168.1.100:8080";
  static final String TOKEN = ServerAddressTest.TOKEN;

  @Test
  public void connectLoadsWhatWasTyped() throws Exception {
    // No token and no code, so open falls through to homeUrl; the bare address gains an http
    // scheme.
    assertEquals(SERVER + "/?view=tv", Launch.connect(Launch.start(), "192.168.1.100:8080", ""));
    // The typed code is dropped because open checks pairToken before pairingCode; the token stays
    // in the fragment, after the view query.
    assertEquals(SERVER + "/connect?view=tv#pair=" + TOKEN,
        Launch.connect(Launch.start(), SERVER + "/connect#pair=" + TOKEN, "123456"));
    // pairingCode trims the leading space, and with no token the code is appended as "#code=" to
    // the connect URL.
    assertEquals(SERVER + "/connect?view=tv#code=123456",
        Launch.connect(Launch.start(), SERVER, " 123456"));
  }

  @Test
  public void invalidInputShowsMessageAndLoadsNothing() throws Exception {
    // Each row is address, code and expected message. The first two fail in parse and the third in
    // pairingCode, all before the background check starts.
    for (String[] input : new String[][] {{"203.0.113.5", "", ServerAddressTest.TYPED},
        {"", "", ServerAddressTest.TYPED}, {SERVER, "12345", "请输入服务端生成的 6 位数字连接码。"}}) {
      Activity activity = Launch.start();
      assertEquals(input[2], Launch.connect(activity, input[0], input[1]));
      assertFalse(Launch.shown(activity) instanceof WebView);
    }
  }

  @Test
  public void scannedLinkLoadsConnectPage() throws Exception {
    Activity activity = Launch.start();
    Launch.find(activity, "扫码连接").performClick();
    ShadowActivity shadow = shadowOf(activity);
    // Robolectric grants no camera permission, so the scan button requests it instead of starting
    // the scanner.
    assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
    // A denial still starts ScanActivity, since onRequestPermissionsResult calls scan for the SCAN
    // request whatever the results.
    activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
    // The link arrives as the "result" extra, which onActivityResult passes to connect with
    // scanned set to true.
    shadow.receiveResult(started.intent, Activity.RESULT_OK,
        new Intent().putExtra("result", SERVER + "/connect#pair=" + TOKEN));
    assertEquals(SERVER + "/connect?view=tv#pair=" + TOKEN, Launch.outcome(activity));
  }

  @Test
  public void webViewStaysOnServer() throws Exception {
    Activity activity = Launch.start();
    Launch.connect(activity, SERVER, "");
    WebView web = (WebView) Launch.shown(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Same origin: false lets the WebView load the page itself.
    assertFalse(client.shouldOverrideUrlLoading(web, SERVER + "/settings"));
    // Another host on the same port is refused by returning true.
    assertTrue(client.shouldOverrideUrlLoading(web, "http://192.168.1.101:8080/"));
  }
}
