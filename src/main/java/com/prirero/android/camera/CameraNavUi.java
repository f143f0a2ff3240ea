/*
 * The permission check in onStart leads to addCamera. addCamera embeds the camera fragment under a
 * fixed tag in the layout's camera_container, then attaches callbacks to it. Images arriving
 * through those callbacks become RenderValues and go to NavFragment's executeEvents.
 */
package com.prirero.android.camera;

import android.Manifest;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.prirero.android.R;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.dialogs.feed.CameraDialogCallbacks;
import com.prirero.android.fragments.dialogs.feed.CameraDialogFragment;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.views.NavFragmentView;
import com.prirero.android.utils.PermissionHelper;
import com.prirero.android.utils.RenderValues;

import java.util.HashMap;
import java.util.List;

/**
 * Camera screen (camera_nav): the camera fills the screen, and each photo taken runs the nav
 * doc's Success events with the photo's URI as "result". A refused camera runs the Fail events.
 */
public class CameraNavUi extends NavFragment<NavDoc, NavFragmentView> {

    /**
     * Lets a later start find the camera fragment already added, so the screen reuses it instead
     * of adding a second one.
     */
    private static final String CAMERA_FRAGMENT_TAG = "camera_nav_camera";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateFragmentView(inflater, container, R.layout.fragment_camera_nav);
    }

    @Override
    public void onStart() {
        super.onStart();
        PermissionHelper.ensurePermissions(new PermissionHelper.PermissionRequestCallback() {
            @Override
            public void onGranted() {
                // The grant can arrive after the fragment was detached, and
                // getChildFragmentManager throws when the fragment is not attached.
                if (isAdded()) {
                    addCamera();
                }
            }

            @Override
            public void onDeclined(HashMap<Boolean, List<String>> permissions) {
                Toast.makeText(getActivity(), getTrHelper().find("camera_nav.no_access"), Toast.LENGTH_SHORT).show();
                executeEvents(NavEvent.NavEventType.Fail, new RenderValues());
            }
        }, Manifest.permission.CAMERA);
    }

    private void addCamera() {
        CameraDialogFragment camera = (CameraDialogFragment) getChildFragmentManager().findFragmentByTag(CAMERA_FRAGMENT_TAG);
        if (camera == null) {
            camera = new CameraDialogFragment();
            // With showsDialog off, the dialog fragment puts its view inside camera_container
            // instead of a dialog window.
            camera.setShowsDialog(false);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.camera_container, camera, CAMERA_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
        // Set every time, including on a fragment found by tag, so a reused camera reports to this
        // instance.
        camera.setCameraDialogCallbacks(new CameraDialogCallbacks() {
            @Override
            public void onImageAvailable(Uri uri) {
                RenderValues renderValues = new RenderValues();
                renderValues.put("result", uri.toString());
                executeEvents(NavEvent.NavEventType.Success, renderValues);
            }

            // Only photos are taken here.
            @Override
            public void onVideoAvailable(Uri uri, Bitmap bitmap) { }
        });
    }

    /**
     * Nothing to reload, so the camera view stays as it is.
     */
    @Override
    protected void onReloadTriggered() { }
}
