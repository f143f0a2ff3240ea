package com.prirero.android.fragments.dialogs.feed;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * What the camera dialog hands back: a photo, or a video with its thumbnail.
 */
public interface CameraDialogCallbacks {
    void onImageAvailable(Uri uri);

    void onVideoAvailable(Uri uri, Bitmap bitmap);
}
