/*
 * Shows a full-screen camera preview with an instruction panel and decodes QR codes from preview
 * frames on one background thread. It returns the first code that ServerAddress.parse accepts as a
 * pairing link. Both lifecycle callbacks and surface callbacks set a flag and call openCamera,
 * which proceeds only once the activity is resumed and the surface exists; pause, surface loss and
 * destroy close the camera. Frames go from the camera callback into decode, then to the executor
 * for ZXing, then back to the UI thread. There the activity either finishes with RESULT_OK and the
 * text in the "result" extra, or hands the buffer back for the next frame.
 */
package app.garrilor.lan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScanActivity extends Activity implements SurfaceHolder.Callback {
  /**
   * Decoding runs on one worker thread, so the shared reader is never used by two decodes at once.
   */
  private final ExecutorService decoder = Executors.newSingleThreadExecutor();
  /**
   * Set while a frame is queued or being decoded, and cleared on the UI thread once that frame's
   * result is handled, so at most one frame is in flight.
   */
  private final AtomicBoolean decoding = new AtomicBoolean();
  private final MultiFormatReader reader = new MultiFormatReader();
  private SurfaceView preview;
  private TextView message;
  private Camera camera;
  private boolean surfaceReady;
  private boolean resumed;
  /**
   * Set once a scanned link is accepted; it stops openCamera and makes later frame results be
   * dropped.
   */
  private boolean finished;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    // Limiting the reader to QR codes avoids trying every barcode format on each frame.
    hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
    reader.setHints(hints);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    setContentView(root);
    preview = new SurfaceView(this);
    preview.getHolder().addCallback(this);
    root.addView(preview, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    LinearLayout instructions = new LinearLayout(this);
    instructions.setOrientation(LinearLayout.VERTICAL);
    instructions.setPadding(dp(24), dp(24), dp(24), dp(24));
    instructions.setBackgroundColor(0xb31a2322);
    FrameLayout.LayoutParams bottom = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    root.addView(instructions, bottom);
    TextView title = new TextView(this);
    title.setText("扫描服务端配对二维码");
    title.setTextColor(Color.WHITE);
    title.setTextSize(21);
    instructions.addView(title);
    message = new TextView(this);
    message.setText("打开电脑或 NAS 的“连接设备”，将二维码放入镜头内。\n扫码识别完全在此设备上完成。");
    message.setTextColor(0xffb8d8d0);
    message.setTextSize(14);
    message.setPadding(0, dp(12), 0, dp(16));
    instructions.addView(message);
    Button cancel = new Button(this);
    cancel.setText("返回，使用链接连接");
    cancel.setAllCaps(false);
    cancel.setTextColor(0xff101414);
    // Finishing without setResult leaves the caller with the default canceled result.
    cancel.setOnClickListener(v -> finish());
    instructions.addView(cancel, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    openCamera();
  }

  @Override
  protected void onPause() {
    resumed = false;
    closeCamera();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    closeCamera();
    decoder.shutdownNow();
    super.onDestroy();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surfaceReady = true;
    openCamera();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceReady = false;
    closeCamera();
  }

  @SuppressWarnings("deprecation")
  private void openCamera() {
    // Whichever of onResume and surfaceCreated comes last actually opens the camera, and an open
    // camera is never opened twice.
    if (!resumed || !surfaceReady || camera != null || finished) return;
    try {
      int index = 0;
      Camera.CameraInfo info = new Camera.CameraInfo();
      for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
        Camera.getCameraInfo(i, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { index = i; break; }
      }
      // Reloads info for the chosen index, because after a loop with no back camera it holds the
      // last camera's data and index has stayed 0.
      Camera.getCameraInfo(index, info);
      camera = Camera.open(index);
      Camera.Parameters settings = camera.getParameters();
      Camera.Size chosen = settings.getPreviewSize();
      long best = Long.MAX_VALUE;
      for (Camera.Size size : settings.getSupportedPreviewSizes()) {
        // Prefers the pixel count closest to 1280×720: 1280×720 scores 0 and 1920×1080 scores
        // 1,152,000; ties keep the earlier size.
        long score = Math.abs((long) size.width * size.height - 1280L * 720L);
        if (score < best) { best = score; chosen = size; }
      }
      settings.setPreviewSize(chosen.width, chosen.height);
      settings.setPreviewFormat(ImageFormat.NV21);
      List<String> modes = settings.getSupportedFocusModes();
      if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        settings.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      camera.setParameters(settings);
      int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
      // A back sensor at 90 on a display at rotation 0 gives 90; front cameras are mirrored, so
      // sensor 270 there gives (360-270)%360 = 90.
      int rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
          ? (360 - (info.orientation + degrees) % 360) % 360
          : (info.orientation - degrees + 360) % 360;
      camera.setDisplayOrientation(rotation);
      int availableWidth = getResources().getDisplayMetrics().widthPixels;
      int availableHeight = getResources().getDisplayMetrics().heightPixels;
      float previewRatio = rotation % 180 == 0
          ? (float) chosen.width / chosen.height
          : (float) chosen.height / chosen.width;
      int layoutWidth = availableWidth;
      // Fits the preview inside the screen at the camera's ratio: 1280×720 turned 90 degrees has
      // ratio 0.5625, so a 1080×1920 screen gets 1080 by round(1080/0.5625) = 1920; a taller
      // result is capped at screen height and the width shrunk.
      int layoutHeight = Math.round(layoutWidth / previewRatio);
      if (layoutHeight > availableHeight) {
        layoutHeight = availableHeight;
        layoutWidth = Math.round(layoutHeight * previewRatio);
      }
      preview.setLayoutParams(new FrameLayout.LayoutParams(
          layoutWidth, layoutHeight, Gravity.CENTER));
      camera.setPreviewDisplay(preview.getHolder());
      int dataWidth = chosen.width;
      int dataHeight = chosen.height;
      // One NV21 buffer of width×height×3/2 bytes, e.g. 1,382,400 for 1280×720; the camera
      // delivers a frame only while a buffer is queued, so each frame's buffer must be returned
      // before the next arrives.
      camera.addCallbackBuffer(new byte[dataWidth * dataHeight * 3 / 2]);
      camera.setPreviewCallbackWithBuffer((data, activeCamera) ->
          decode(data, activeCamera, dataWidth, dataHeight));
      camera.startPreview();
    } catch (Exception failure) {
      closeCamera();
      message.setText("无法开启相机。请检查相机权限，或返回使用链接连接。");
    }
  }

  private void decode(byte[] data, Camera activeCamera, int width, int height) {
    if (data == null || finished || !resumed) return;
    // If a decode is pending, this frame is skipped and its buffer returned at once; the camera
    // may already be released, hence the ignored exception.
    if (!decoding.compareAndSet(false, true)) {
      try { activeCamera.addCallbackBuffer(data); } catch (RuntimeException ignored) {}
      return;
    }
    decoder.execute(() -> {
      String value = null;
      try {
        // Only the first width×height bytes, the Y plane, are read, covering the whole frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
            data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        // A frame with no QR code throws, and the empty catch leaves value null.
        value = reader.decodeWithState(bitmap).getText();
      } catch (Exception ignored) {
      } finally {
        // MultiFormatReader keeps state between decodeWithState calls, so it is reset after every
        // attempt.
        reader.reset();
      }
      String decoded = value;
      runOnUiThread(() -> {
        decoding.set(false);
        // Results from a camera since closed or replaced are dropped without handing their buffer
        // to the new camera.
        if (!resumed || camera != activeCamera || finished) return;
        if (decoded != null) {
          try {
            // Only a link with the /connect path and a pair token passes; a rejected scan shows
            // parse's message and scanning continues.
            ServerAddress.parse(decoded, true);
            finished = true;
            closeCamera();
            setResult(RESULT_OK, new Intent().putExtra("result", decoded));
            finish();
            return;
          } catch (IllegalArgumentException rejected) {
            message.setText(rejected.getMessage());
          }
        }
        try { activeCamera.addCallbackBuffer(data); } catch (RuntimeException ignored) {}
      });
    });
  }

  private void closeCamera() {
    // Clearing the field first lets openCamera reopen and makes pending decode results fail the
    // camera identity check.
    Camera current = camera;
    camera = null;
    if (current != null) {
      try {
        current.setPreviewCallbackWithBuffer(null);
        current.stopPreview();
      } catch (RuntimeException ignored) {}
      current.release();
    }
  }

  private int dp(int value) {
    // dp(24) on a density-2.0 screen gives 48 pixels.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
