/*
 * The launcher screen. Its form takes the server's address or connection link and an optional
 * six-digit code, or starts ScanActivity for the server's pairing QR code. Either way the server
 * goes through ServerAddress, its name is checked on one background thread to resolve into the LAN,
 * and then the form gives way to a full-screen WebView on the server's pages, which does the
 * pairing in its own script. The WebView's client keeps navigation on the server's origin.
 */
package app.garrilor.lan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
  private static final int SCAN = 1;
  /** verifyLocalResolution may look a name up, which must not run on the UI thread. */
  private final ExecutorService resolver = Executors.newSingleThreadExecutor();
  private EditText address;
  private EditText code;
  private TextView message;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(dp(48), dp(32), dp(48), dp(32));
    form.setBackgroundColor(0xff1a2322);
    setContentView(form);
    TextView title = new TextView(this);
    title.setText("连接服务端");
    title.setTextColor(Color.WHITE);
    title.setTextSize(24);
    form.addView(title);
    address = new EditText(this);
    address.setHint("http://192.168.1.100:8080");
    address.setSingleLine(true);
    address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    form.addView(address);
    code = new EditText(this);
    code.setHint("6 位数字连接码（可选）");
    code.setInputType(InputType.TYPE_CLASS_NUMBER);
    form.addView(code);
    Button connect = new Button(this);
    connect.setText("连接");
    connect.setOnClickListener(v ->
        connect(address.getText().toString(), false, code.getText().toString()));
    form.addView(connect);
    Button scan = new Button(this);
    scan.setText("扫码连接");
    scan.setOnClickListener(v -> {
      if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        scan();
      } else {
        requestPermissions(new String[] {Manifest.permission.CAMERA}, SCAN);
      }
    });
    form.addView(scan);
    message = new TextView(this);
    message.setTextColor(0xffb8d8d0);
    message.setPadding(0, dp(16), 0, 0);
    form.addView(message);
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    // Granted or not, ScanActivity starts; it reports a camera that it cannot open.
    if (request == SCAN) scan();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // A canceled scan leaves the form as it was.
    if (request == SCAN && result == RESULT_OK && data != null) {
      connect(data.getStringExtra("result"), true, "");
    }
  }

  @Override
  protected void onDestroy() {
    resolver.shutdownNow();
    super.onDestroy();
  }

  private void scan() {
    startActivityForResult(new Intent(this, ScanActivity.class), SCAN);
  }

  private void connect(String input, boolean scanned, String typedCode) {
    ServerAddress server;
    String pairingCode;
    try {
      server = ServerAddress.parse(input, scanned);
      pairingCode = ServerAddress.pairingCode(typedCode);
    } catch (IllegalArgumentException invalid) {
      message.setText(invalid.getMessage());
      return;
    }
    resolver.execute(() -> {
      String failure = null;
      try {
        server.verifyLocalResolution();
      } catch (IllegalArgumentException refused) {
        failure = refused.getMessage();
      } catch (Exception unresolved) {
        failure = "无法解析该地址，请填写服务端显示的局域网 IP。";
      }
      String shown = failure;
      runOnUiThread(() -> {
        if (shown == null) open(server, pairingCode); else message.setText(shown);
      });
    });
  }

  private void open(ServerAddress server, String pairingCode) {
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      // The String form is the one that API 23 calls; returning true refuses the navigation.
      @Override
      @SuppressWarnings("deprecation")
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !ServerAddress.sameOrigin(server.origin, url);
      }
    });
    setContentView(web, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The code goes in the fragment like the token, so the page's script reads it and the
    // request never carries it.
    if (!server.pairToken.isEmpty()) {
      web.loadUrl(server.connectUrl(BuildConfig.TV_MODE));
    } else if (!pairingCode.isEmpty()) {
      web.loadUrl(server.connectUrl(BuildConfig.TV_MODE) + "#code=" + pairingCode);
    } else {
      web.loadUrl(server.homeUrl(BuildConfig.TV_MODE));
    }
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
