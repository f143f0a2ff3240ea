/*
 * Wraps the watermark layout, whose root is a FrameLayout, and exposes one FrameLayout found under
 * R.id.watermark. The inflate overloads inflate without attaching and delegate to bind, which
 * checks that single lookup before building the binding.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.prirero.android.R;

public final class WatermarkBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout watermark;

  private WatermarkBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout watermark) {
    this.rootView = rootView;
    this.watermark = watermark;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WatermarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WatermarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here keeps the returned view the layout root that bind expects.
    View root = inflater.inflate(R.layout.watermark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WatermarkBinding bind(@NonNull View rootView) {
    // View.findViewById also matches the view it is called on, so if the root carries this ID,
    // watermark and the root are the same object.
    FrameLayout watermark = rootView.findViewById(R.id.watermark);
    if (watermark == null) {
      // The message produced is "Missing required view with ID: watermark".
      throw new NullPointerException("Missing required view with ID: ".concat("watermark"));
    }

    return new WatermarkBinding((FrameLayout) rootView, watermark);
  }
}
