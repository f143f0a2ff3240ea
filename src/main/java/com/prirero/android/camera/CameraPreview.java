/*
 * Shows a live camera1 preview on this surface, and starts it only once both the camera from
 * open() and the surface exist, whichever comes second. open() and surfaceCreated() both try
 * startPreview(), so their order does not matter. surfaceChanged() restarts the preview for the
 * new surface, and surfaceDestroyed() stops it but keeps the camera. release() ends the preview
 * and frees the camera, after which open() can be called again.
 */
package com.prirero.android.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;

/**
 * The back camera's preview (camera1). The camera is opened and released by its owner; the
 * preview runs while both the camera and the surface exist.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getSimpleName();

    @Nullable
    private Camera camera;
    /**
     * Set between surfaceCreated and surfaceDestroyed, so open() knows whether it can start the
     * preview right away.
     */
    private boolean surfaceReady;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Opens the back camera. Returns false when there is none or it is in use.
     */
    public boolean open() {
        // A second call keeps the camera already held instead of opening it again.
        if (camera != null) {
            return true;
        }
        try {
            // Camera.open() gives null when the device has no back camera and throws when it
            // cannot connect, for example while another app holds it; both cases end in false
            // below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            PrireRoLog.e(TAG, "Unable to open the camera", e);
        }
        if (camera == null) {
            return false;
        }
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Turns the preview 90 degrees in portrait to match the screen; landscape leaves it
        // unrotated.
        camera.setDisplayOrientation(portrait ? 90 : 0);
        if (surfaceReady) {
            startPreview(getHolder());
        }
        return true;
    }

    public void release() {
        if (camera != null) {
            // Drops any pending one-shot preview callback, stops the preview and frees the camera;
            // nulling the field lets a later open() start over.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Nullable
    public Camera getCamera() {
        return camera;
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            PrireRoLog.e(TAG, "Unable to start the camera preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            // The running preview is stopped before it is started again on the changed surface.
            camera.stopPreview();
            startPreview(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
