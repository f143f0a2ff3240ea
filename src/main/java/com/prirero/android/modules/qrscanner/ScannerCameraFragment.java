/*
 * Runs the scanner's camera preview and decodes barcodes from it one frame at a time. onStart asks
 * for the camera permission. Once it is granted and the preview opens, scanning is set and a
 * one-shot preview callback is registered. Each frame is turned into a bitmap and decoded in a
 * background task. When that task ends, with or without an error, the next one-shot callback is
 * requested on the main thread. onStop clears the flag, drops posted requests and releases the
 * camera, which ends the chain.
 */
package com.prirero.android.modules.qrscanner;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.camera.CameraPreview;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.ImageHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.utils.PermissionHelper;

import java.util.HashMap;
import java.util.List;

/**
 * The scanner's camera: it decodes one preview frame at a time and hands each code to the
 * listener while the listener wants codes.
 */
public class ScannerCameraFragment extends Fragment {

    /**
     * shouldScan is asked before each frame is decoded. Both methods are called from the
     * background task, not the main thread.
     */
    public interface ScannerListener {
        void onCodeScanned(String code);

        boolean shouldScan();
    }

    /**
     * The detector is built on the application instance, not the fragment's context, and is reused
     * for every frame.
     */
    private final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(PrireRoApplication.getInstance()).build();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single callback instance is handed to each one-shot request.
     */
    private final Camera.PreviewCallback previewCallback = this::decodeFrame;
    private CameraPreview cameraPreview;
    private ScannerListener listener;
    /**
     * True from a granted, opened camera until onStop. requestFrame asks for no frame while it is
     * false.
     */
    private boolean scanning;

    public void setListener(ScannerListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        cameraPreview = new CameraPreview(inflater.getContext());
        view.addView(cameraPreview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        PermissionHelper.ensurePermissions(new PermissionHelper.PermissionRequestCallback() {
            @Override
            public void onGranted() {
                // The grant may arrive after the fragment is detached. The camera is opened only
                // while the fragment is added.
                if (isAdded() && cameraPreview.open()) {
                    scanning = true;
                    requestFrame();
                }
            }

            @Override
            public void onDeclined(HashMap<Boolean, List<String>> permissions) {
                if (cameraPreview != null) {
                    android.widget.Toast.makeText(cameraPreview.getContext(), TrHelper.getInstance().find("camera_nav.no_access"), android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        }, Manifest.permission.CAMERA);
    }

    @Override
    public void onStop() {
        scanning = false;
        // Removes any posted requestFrame so no callback is registered after the camera is
        // released below.
        handler.removeCallbacksAndMessages(null);
        cameraPreview.release();
        super.onStop();
    }

    private void requestFrame() {
        Camera camera = cameraPreview.getCamera();
        if (scanning && camera != null) {
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Decodes off the main thread; the next frame is asked for once this one is done.
     */
    private void decodeFrame(byte[] data, Camera camera) {
        // The preview size is read from the camera before the task, since the raw bytes can be
        // turned into a bitmap only with the width and height.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        new SimpleTask() {
            @Override
            protected void doInBackground() {
                // A skipped frame still counts as success, so the next frame is still requested
                // and polling goes on until the listener wants codes again.
                if (listener == null || !listener.shouldScan()) {
                    return;
                }
                Bitmap bitmap = ImageHelper.previewImageToBitmap(data, size.width, size.height);
                if (bitmap == null) {
                    return;
                }
                SparseArray<Barcode> barcodes = barcodeDetector.detect(new Frame.Builder().setBitmap(bitmap).build());
                // When several codes are in one frame, only the one at index 0 is reported.
                if (barcodes.size() > 0) {
                    listener.onCodeScanned(barcodes.valueAt(0).rawValue);
                }
            }

            @Override
            protected void onSuccess() {
                // Posted to the main handler. If onStop ran meanwhile, the handler has dropped the
                // post or requestFrame finds scanning false.
                handler.post(ScannerCameraFragment.this::requestFrame);
            }

            @Override
            protected void onError(Throwable error) {
                super.onError(error);
                handler.post(ScannerCameraFragment.this::requestFrame);
            }
        }.execute();
    }
}
