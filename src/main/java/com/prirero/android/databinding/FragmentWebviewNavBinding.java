/*
 * Binds the web view navigation layout: a FlexibleLayout button container, a LinearLayout toolbar
 * and a FrameLayout under webview_container. inflate produces the tree, and bind resolves the
 * three IDs in order, throwing at the first absent one. The toolbar and button_container IDs also
 * appear in other bindings, but findViewById searches only within this root, so each binding gets
 * its own layout's views.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prirero.android.R;
import com.prirero.android.ui.elements.FlexibleLayout;

public final class FragmentWebviewNavBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FlexibleLayout buttonContainer;

  /**
   * Shares R.id.toolbar with the player and image bindings but is typed here as LinearLayout, so
   * this layout's toolbar must be a LinearLayout or bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final FrameLayout webviewContainer;

  private FragmentWebviewNavBinding(@NonNull ConstraintLayout rootView,
      @NonNull FlexibleLayout buttonContainer, @NonNull LinearLayout toolbar,
      @NonNull FrameLayout webviewContainer) {
    this.rootView = rootView;
    this.buttonContainer = buttonContainer;
    this.toolbar = toolbar;
    this.webviewContainer = webviewContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebviewNavBinding inflate(@NonNull LayoutInflater inflater) {
    // The inflated root has no layout params from a parent until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebviewNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_webview_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebviewNavBinding bind(@NonNull View rootView) {
    // Breaks out with the field name of the first missing view.
    int id;
    String missingId;
    missingId: {
      id = R.id.button_container;
      missingId = "buttonContainer";
      FlexibleLayout buttonContainer = rootView.findViewById(id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      missingId = "toolbar";
      LinearLayout toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webview_container;
      missingId = "webviewContainer";
      FrameLayout webviewContainer = rootView.findViewById(id);
      if (webviewContainer == null) {
        break missingId;
      }

      // Casting to ConstraintLayout fails with ClassCastException for any other root type.
      return new FragmentWebviewNavBinding((ConstraintLayout) rootView, buttonContainer, toolbar,
          webviewContainer);
    }
    // With both buttonContainer and webviewContainer missing, the message names buttonContainer
    // because its lookup breaks out first.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
