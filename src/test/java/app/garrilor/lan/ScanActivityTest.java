/*
 * Opens ScanActivity on a simulated back camera under Robolectric and feeds it a synthetic preview
 * frame holding a QR code. The tests then check that a pairing link finishes the activity with
 * that link, that a plain address leaves it scanning with a message, and that the cancel button
 * finishes it without a result. Results are polled with Launch.waitFor, which idles the main
 * looper between checks, rather than asserted right after the frame is delivered.
 */
package app.garrilor.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
  /**
   * A /connect link with a 32-character pair token, the form that ServerAddress accepts from a
   * scan.
   */
  static final String LINK = "http://192.168.1.20:8080/connect#pair=abcdefghijklmnopqrstuvwxyz012345";

  private ScanActivity activity;

  @Before
  public void openScanner() {
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // Camera 0 is registered before the activity is built, so the scanner finds a back camera to
    // open.
    back.orientation = 90;
    ShadowCamera.addCameraInfo(0, back);
    activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
    // The system calls this once the preview surface exists; Robolectric's surface never does.
    activity.surfaceCreated(null);
  }

  @Test
  public void linkWithTokenFinishesWithIt() throws Exception {
    showQr(LINK);
    Launch.waitFor(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(LINK, shadowOf(activity).getResultIntent().getStringExtra("result"));
  }

  @Test
  public void plainAddressShowsScanMessageAndKeepsScanning() throws Exception {
    ShadowCamera camera = showQr("http://192.168.1.20:8080");
    Launch.waitFor(() -> Launch.texts(activity).contains(ServerAddressTest.SCANNED));
    assertFalse(activity.isFinishing());
    // The test expects two callback buffers queued after the rejected frame, which it takes as the
    // sign that scanning goes on.
    assertEquals(2, camera.getAddedCallbackBuffers().size());
  }

  @Test
  public void cancelFinishesWithoutResult() {
    // The cancel button, found by its text.
    Launch.find(activity, "返回，使用链接连接").performClick();
    assertTrue(activity.isFinishing());
    // RESULT_CANCELED fails MainActivity's RESULT_OK check, so its form stays as it was.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  /** Draws the text as a QR code into the Y plane of an NV21 frame and hands it to the camera. */
  private ShadowCamera showQr(String text) throws Exception {
    // The activity's private camera field, read by reflection, so the frame can match its preview
    // size.
    Camera camera = ReflectionHelpers.getField(activity, "camera");
    Camera.Size size = camera.getParameters().getPreviewSize();
    // NV21 holds width*height luma bytes followed by width*height/2 interleaved chroma bytes; a
    // 640x480 preview gives 307200 + 153600 = 460800 bytes.
    byte[] frame = new byte[size.width * size.height * 3 / 2];
    // Chroma 128 leaves the image grey; the next fill turns the whole luma plane white.
    Arrays.fill(frame, (byte) 128);
    Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
    // The code is square, as wide as the shorter side, and drawn from the top-left corner.
    int side = Math.min(size.width, size.height);
    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
    for (int y = 0; y < side; y++) {
      for (int x = 0; x < side; x++) {
        // A dark module sets its luma byte to 0, indexing rows by the frame's full width.
        if (code.get(x, y)) frame[y * size.width + x] = 0;
      }
    }
    shadowOf(camera).invokePreviewCallback(frame);
    return shadowOf(camera);
  }
}
