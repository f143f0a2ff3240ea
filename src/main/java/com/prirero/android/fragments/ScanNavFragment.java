/*
 * Runs a camera preview whose frames are decoded for barcodes with the Google Play Services
 * detector, next to a web view whose prirero URLs are executed against this fragment. Each frame
 * is decoded in a background SimpleTask. The task's onSuccess then asks the handler to re-arm the
 * one-shot preview callback, which happens only while isFragmentActive is true; onResume sets that
 * flag and onPause clears it. A decoded value that differs from lastCodeScanned activates the web
 * view and runs the Scan events with the trimmed value as "result". onStart adds the camera or
 * requests permission, and onStop releases it.
 */
package com.prirero.android.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ImageHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.ui.views.ScanFragmentView;
import com.prirero.android.utils.PermissionHelper;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera QR scanner with an accompanying web view. Each decoded code runs the nav doc's Scan
 * events, and prirero URLs from the web view are executed.
 */
public class ScanNavFragment extends NavFragment<WebViewNavDoc, ScanFragmentView> {

  /**
   * Handler message that re-arms the one-shot camera preview callback
   */
  public final static int RUN_PREVIEW = 1;
  protected final static String TAG = ScanNavFragment.class.getSimpleName();
  /**
   * One callback instance is reused each time the one-shot preview callback is re-armed.
   */
  protected final QrCodeReaderCallback qrCodeReaderCallback = new QrCodeReaderCallback();
  /**
   * The no-argument Handler handles messages on the Looper of the thread that constructs the
   * fragment. Both re-arming the preview callback and the not-operational toast run there.
   */
  protected final Handler reschedulePreviewHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Don't run preview callbacks if preview shouldn't be active
      if (navView != null && isFragmentActive && msg.what == RUN_PREVIEW) {
        navView.setOneShotPreviewCallback(qrCodeReaderCallback);
      }
    }
  };
  /**
   * Whether the device has a camera
   */
  protected boolean hasCamera = false;
  /**
   * Tracks when fragment is active, so that preview callbacks are not
   * rescheduled after leaving the Fragment
   */
  protected boolean isFragmentActive = false;
  /**
   * Whether or not camera access for app has been granted
   */
  protected boolean isCameraPermissionGranted;
  /**
   * When true, onResume leaves out the URL listener, web view resume and JS loading.
   */
  protected boolean isActivationScanFragment;
  /**
   * Holds PrireRo page listeners from web view's javascript code. Currently it only check for prirero scheme urls and execute them.
   */
  protected PrireRoWebView.WebViewPageListener webViewPageListener = new PrireRoWebView.WebViewPageListener() {
    @Override
    public void onPrireRoUrl(String prireRoUrl) {
      handlePrireRoUrl(prireRoUrl);
    }

    @Override
    public boolean checkUrlAllowed(String prireRoUrl) {
      // Every prirero URL is accepted. handlePrireRoUrl still ignores other schemes.
      return true;
    }
  };
  /**
   * Holds last code scanned. Tracks it in order to prevent the scan of same QR code numerous times.
   */
  protected String lastCodeScanned = "";
  /**
   * Built with the application instance, not the activity; isOperational is checked before each
   * detect call.
   */
  private final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(PrireRoApplication.getInstance()).build();

  /**
   * "color" must be a String or the cast throws; handlePrireRoUrl, the only caller, catches that
   * and logs it.
   */
  private void colorizeCameraCrosshairs(Map<String, Object> params) {
    String color = (String) params.get("color");
    Object isFor = params.get("for");

    navView.colorizeCameraCrosshairs(color, isFor);
  }

  /**
   * Request camera permission
   */
  private void requestCameraPermission() {
    // onStart skips addCamera while the permission is missing, so the grant path adds the camera
    // itself. A decline only shows a translated toast.
    PermissionHelper.ensurePermissions(new PermissionHelper.PermissionRequestCallback() {
      @Override
      public void onDeclined(HashMap<Boolean, List<String>> grantResults) {
        Toast.makeText(getActivity(), TrHelper.getInstance().find("camera_nav.no_access"), Toast.LENGTH_SHORT)
            .show();
      }

      @Override
      public void onGranted() {
        isCameraPermissionGranted = true;
        navView.addCamera();
      }
    }, Manifest.permission.CAMERA);
  }

  public Handler getReschedulePreviewHandler() {
    return reschedulePreviewHandler;
  }

  /**
   * Returns null before the view exists.
   */
  public WebView getWebView() {
    if (navView != null) {
      return navView.getWebView();
    }
    else {
      return null;
    }
  }

  /**
   * Only the prirero scheme is acted on. "setcrosshaircolor" is handled here and any other function
   * runs against this fragment. Failures are logged, never rethrown.
   */
  protected void handlePrireRoUrl(String prireRoUrl) {
    if (prireRoUrl == null) {
      return;
    }

    try {
      // A URL with any other scheme, or with no scheme, is ignored without logging.
      String scheme = Uri.parse(prireRoUrl).getScheme();

      if (!"prirero".equals(scheme)) {
        return;
      }

      PrireRoUri parsedUri = PrireRoUri.parse(prireRoUrl);
      PrireRoFunction function = parsedUri.getFunction();

      if ("setcrosshaircolor".equals(parsedUri.getAuthority())) {
        colorizeCameraCrosshairs(function.getParameters());
      }
      else {
        function.execute(ScanNavFragment.this);
      }

    }
    catch (Exception e) {
      PrireRoLog.e(TAG, "Unable to execute target url: " + prireRoUrl, e);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // hasCamera is already set here because onCreate runs earlier in the lifecycle.
    navView.setupViews();

    if (hasCamera) {
      navView.showCameraPreview(true);
    }
    else {
      navView.showCameraPreview(false);
      navView.displayNoCameraDialog();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hasCamera = DeviceHelper.hasCamera(PrireRoApplication.getInstance().getApplicationContext());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflateFragmentView(inflater, container, R.layout.fragment_scan_nav);
    navView = new ScanFragmentView(this, navDoc, view);
    return view;
  }

  @Override
  protected void onReloadTriggered() {
  }

  @Override
  public void onDestroyView() {
    if (navView != null) {
      navView.setWebViewInactive();
    }
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The flag is cleared before the null check, so a frame that finishes decoding after this
    // point cannot re-arm the preview callback.
    isFragmentActive = false;

    if (navView == null) {
      return;
    }

    navView.releaseJs();
    // Detaching the listener stops prirero URLs from running while paused; onResume attaches it
    // again.
    navView.setOnUrlRequestedListener(null);

    if (navView.getWebView() != null) {
      navView.getWebView().onPause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    isFragmentActive = true;

    if (navView == null) {
      return;
    }

    if (!isActivationScanFragment) {
      navView.setOnUrlRequestedListener(webViewPageListener);

      if (navView.getWebView() != null) {
        navView.getWebView().onResume();
      }

      navView.loadJs();
    }
  }

  @TargetApi(23)
  @Override
  public void onStart() {
    super.onStart();
    if (navView == null) {
      return;
    }

    if (hasCamera) {
      // Below Marshmallow the camera permission is granted at install time, so only API 23 and
      // later check it at runtime.
      if (!DeviceHelper.isMarshmallow() || AppHelper.INSTANCE.hasPermission(Manifest.permission.CAMERA)) {
        navView.addCamera();
        navView.showOrHideCrosshair(getResources().getConfiguration().orientation);
      }
      else {
        requestCameraPermission();
      }
    }
  }

  @Override
  public void onStop() {
    // Releases the camera only when hasCamera is true, matching onStart, which only adds it in
    // that case.
    if (hasCamera) {
      navView.releaseCamera();
    }

    super.onStop();
  }

  @SuppressWarnings("unchecked")
  protected void runScanEvents(String scanResult) {
    // Trimmed so that surrounding whitespace in the decoded text does not reach the Scan events as
    // part of "result".
    String result = scanResult.trim();

    RenderValues renderValues = new RenderValues();
    renderValues.put("result", result);

    executeEvents(NavEvent.NavEventType.Scan, renderValues);
  }

  private class QrCodeReaderCallback implements Camera.PreviewCallback {
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
      // Decoding runs off the main thread, with the preview bytes captured for this frame.
      new SimpleTask() {

        @Override
        protected void doInBackground() throws Exception {
          // When the detector is not operational, no decode is attempted and a toast is posted to
          // the handler's thread. onSuccess still re-arms the preview, so this can repeat for each
          // frame.
          if (barcodeDetector.isOperational()) {
            scanWithGoogleVision(data, camera);
          }
          else {
            reschedulePreviewHandler.post(() -> Toast.makeText(PrireRoApplication.getInstance(), "BarcodeDetector is NOT operational", Toast.LENGTH_SHORT).show());
          }
        }

        @Override
        protected void onSuccess() {
          super.onSuccess();
          // Re-arms the one-shot callback so the next frame is scanned; the handler drops the
          // message once the fragment is inactive.
          reschedulePreviewHandler.sendEmptyMessage(RUN_PREVIEW);
        }
      }.execute();
    }

    private void runScanEventsOnNewCode(String result) {
      // Compares case-insensitively with lastCodeScanned, so holding the same code in view fires
      // events once. Events fire again only after a different code has been decoded.
      if (!lastCodeScanned.equalsIgnoreCase(result)) {
        navView.setWebViewActive();
        lastCodeScanned = result;

        // This method runs inside the background task, so the Scan events are posted to the UI
        // thread.
        Activity activity = getActivity();
        //noinspection Convert2Lambda
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            runScanEvents(lastCodeScanned);
          }
        });
      }
    }

    private void scanWithGoogleVision(byte[] data, Camera camera) {
      // The raw preview bytes carry no dimensions, so the camera's preview size is passed to the
      // converter. If the bitmap comes back null, the frame is skipped.
      Camera.Size size = camera.getParameters().getPreviewSize(); //get preview size from camera

      Bitmap bitmap = ImageHelper
          .previewImageToBitmap(data, size.width, size.height);

      if (bitmap == null) {
        return;
      }

      Frame frame = new Frame.Builder().setBitmap(bitmap).build();
      SparseArray<Barcode> barcodes = barcodeDetector.detect(frame);

      // When a frame holds several barcodes, only the one at index 0 is used.
      if (barcodes.size() > 0) {
        runScanEventsOnNewCode(barcodes.valueAt(0).rawValue);
      }
    }
  }
}
