/*
 * The app's start in its host, Robolectric: `mvn -q test -Dtest=Launch` starts the activity that
 * the manifest's launch intent names and prints the texts on screen. With -Daddress=… (and
 * optionally -Dcode=…) it types them, presses 连接, waits for the background check and prints the
 * URL that the WebView loaded or the message shown. Its name keeps it out of `mvn test`'s tests;
 * the tests share its helpers.
 */
package app.garrilor.lan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void run() throws Exception {
    Activity activity = start();
    System.out.println(texts(activity));
    String address = System.getProperty("address");
    if (address == null) return;
    System.out.println(connect(activity, address, System.getProperty("code", "")));
  }

  /** Starts the activity that the packaged manifest's launch intent names. */
  static Activity start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Types into the form's two fields, presses 连接 and returns what the screen then shows. */
  static String connect(Activity activity, String address, String code) throws Exception {
    List<EditText> fields = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), view -> {
      if (view instanceof EditText) fields.add((EditText) view);
    });
    fields.get(0).setText(address);
    fields.get(1).setText(code);
    find(activity, "连接").performClick();
    return outcome(activity);
  }

  /** Waits for the background check; returns the WebView's URL, else the message line. */
  static String outcome(Activity activity) throws Exception {
    waitFor(() -> shown(activity) instanceof WebView || !message(activity).isEmpty());
    View shown = shown(activity);
    return shown instanceof WebView
        ? shadowOf((WebView) shown).getLastLoadedUrl() : message(activity);
  }

  /** The form's message line, its last text. */
  private static String message(Activity activity) {
    List<String> texts = texts(activity);
    return texts.get(texts.size() - 1);
  }

  static View shown(Activity activity) {
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Runs the main looper until a background thread's result has been handled. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  static List<String> texts(Activity activity) {
    List<String> texts = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), view -> {
      if (!(view instanceof TextView)) return;
      // An empty field shows its hint.
      CharSequence text = ((TextView) view).getText();
      CharSequence hint = ((TextView) view).getHint();
      texts.add((text.length() == 0 && hint != null ? hint : text).toString());
    });
    return texts;
  }

  static View find(Activity activity, String text) {
    List<View> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), view -> {
      if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
        found.add(view);
      }
    });
    return found.get(0);
  }

  private static void collect(View view, java.util.function.Consumer<View> each) {
    each.accept(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), each);
      }
    }
  }
}
