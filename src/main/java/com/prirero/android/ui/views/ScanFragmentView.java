package com.prirero.android.ui.views;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirero.android.R;
import com.prirero.android.fragments.ScanNavFragment;
import com.prirero.android.models.navdoc.WebViewNavDoc;

/**
 * The scan screen: the camera preview with a crosshair and the nav doc's page. Opening the camera
 * starts the fragment's frame-by-frame scanning.
 */
public class ScanFragmentView extends CameraWebFragmentView<ScanNavFragment> {

    private final ImageView crosshair;

    public ScanFragmentView(ScanNavFragment fragment, WebViewNavDoc navDoc, View view) {
        super(fragment, navDoc, view);
        crosshair = view.findViewById(R.id.crosshair);
    }

    @Override
    public void setupViews() {
        setupWebView();
        themeViews();
    }

    public void showCameraPreview(boolean show) {
        if (holder.cameraContainer != null) {
            holder.cameraContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void displayNoCameraDialog() {
        new MaterialAlertDialogBuilder(getFragment().requireContext())
                .setMessage(translate("no_camera"))
                .setPositiveButton(trHelper.find("general.dismiss"), null)
                .show();
    }

    /**
     * Opens the camera and asks for the first frame; each scanned frame asks for the next.
     */
    @Override
    public boolean addCamera() {
        boolean opened = super.addCamera();
        if (opened) {
            getNavFragment().getReschedulePreviewHandler().sendEmptyMessage(ScanNavFragment.RUN_PREVIEW);
        }
        return opened;
    }

    /**
     * The crosshair frames the code in portrait only; in landscape the page takes the room.
     */
    public void showOrHideCrosshair(int orientation) {
        if (crosshair != null) {
            crosshair.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
        }
    }

    public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        if (holder.cameraPreview != null && holder.cameraPreview.getCamera() != null) {
            holder.cameraPreview.getCamera().setOneShotPreviewCallback(callback);
        }
    }

    /**
     * Tints the crosshair with the page's colour; "for" names no other target here.
     */
    public void colorizeCameraCrosshairs(String color, Object isFor) {
        if (crosshair != null) {
            crosshair.setImageTintList(ColorStateList.valueOf(themeHelper.parseColor(color, Color.WHITE)));
        }
    }
}
