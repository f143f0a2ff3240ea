/*
 * Shows a live camera preview and, on a tap, takes a picture through android.hardware.Camera. A
 * background task writes the JPEG bytes to a file in the cache dir, and the file URI then goes to
 * the callbacks. The preview opens in onStart and is released in onStop. The capture button is
 * disabled while no camera is open and while a shot is being saved. As a dialog the fragment
 * closes after a saved photo; embedded, it restarts the preview for the next shot.
 */
package com.prirero.android.fragments.dialogs.feed;

import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirero.android.R;
import com.prirero.android.camera.CameraPreview;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.ExternalStorageHelper;
import com.prirero.android.helpers.TrHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the back camera and hands it on as a JPEG file in the app's cache. Shown as
 * a dialog, or embedded as a plain fragment (camera nav). The supported media types come in
 * MEDIA_SUPPORTED_TYPES_ARG; only "image" is recorded here.
 */
public class CameraDialogFragment extends DialogFragment {

    public static final String MEDIA_SUPPORTED_TYPES_ARG = "FeedCameraDialogFragment#MEDIA_SUPPORTED_TYPES_ARG";

    /**
     * Optional: when unset, the photo is still saved but no one is told.
     */
    private CameraDialogCallbacks cameraDialogCallbacks;
    private CameraPreview cameraPreview;
    private View captureButton;

    public void setCameraDialogCallbacks(CameraDialogCallbacks cameraDialogCallbacks) {
        this.cameraDialogCallbacks = cameraDialogCallbacks;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog's title bar; it has no effect when embedded.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_dialog, container, false);
        // Created for each view and put at index 0 of the container, below its other children.
        cameraPreview = new CameraPreview(inflater.getContext());
        ((FrameLayout) view.findViewById(R.id.camera_preview_container)).addView(cameraPreview, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        captureButton = view.findViewById(R.id.camera_capture);
        captureButton.setContentDescription(TrHelper.getInstance().find("camera_nav.take_photo"));
        captureButton.setOnClickListener(v -> takePicture());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // As a dialog the window is stretched to the full screen; embedded, there is no dialog and
        // this is skipped.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The button is enabled only when open returns true, so a camera that fails to open allows
        // no capture.
        captureButton.setEnabled(cameraPreview.open());
    }

    @Override
    public void onStop() {
        // Released on each stop and reopened in onStart, so the camera is held only while the
        // fragment is started.
        cameraPreview.release();
        super.onStop();
    }

    private void takePicture() {
        Camera camera = cameraPreview.getCamera();
        // No open camera: the tap does nothing.
        if (camera == null) {
            return;
        }
        // Disabled until the save ends, so a second tap cannot start another capture.
        captureButton.setEnabled(false);
        // Only the JPEG callback is passed; the shutter and raw callbacks are null.
        camera.takePicture(null, null, (data, c) -> savePicture(data));
    }

    private void savePicture(byte[] jpeg) {
        // The name is IMG_ plus the current time in milliseconds, then .jpg; requireContext throws
        // if the fragment is detached when the picture arrives.
        final File file = new File(ExternalStorageHelper.getCacheDir(requireContext()), "IMG_" + System.currentTimeMillis() + ".jpg");
        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                // try-with-resources closes the stream whether or not the write throws.
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(jpeg);
                }
            }

            @Override
            protected void onSuccess() {
                if (cameraDialogCallbacks != null) {
                    cameraDialogCallbacks.onImageAvailable(Uri.fromFile(file));
                }
                // dismissAllowingStateLoss still dismisses when the save ends after the state was
                // saved.
                if (getShowsDialog()) {
                    dismissAllowingStateLoss();
                } else if (cameraPreview.getCamera() != null) {
                    // an embedded camera keeps taking photos
                    cameraPreview.getCamera().startPreview();
                    // After takePicture the camera's preview is stopped, so the button comes back
                    // only once the preview runs again.
                    captureButton.setEnabled(true);
                }
            }

            @Override
            protected void onError(Throwable error) {
                super.onError(error);
                // A failed save re-enables the button for another try; as a dialog, it stays open.
                captureButton.setEnabled(true);
            }
        }.execute();
    }
}
