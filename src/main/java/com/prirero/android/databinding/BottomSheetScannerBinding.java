/*
 * Binds the views of the bottom_sheet_scanner layout, whose root is a NestedScrollView, into typed
 * fields. inflate inflates without attaching, adds the view to parent when asked, and passes it to
 * bind. bind checks four ids in order and throws NullPointerException naming the first one absent.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.prirero.android.R;

public final class BottomSheetScannerBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * findViewById also matches the view it is called on, so this may be the same object as rootView
   * when the root carries this id.
   */
  @NonNull
  public final NestedScrollView bottomSheetNestedScrollView;

  @NonNull
  public final ImageButton closeSheetButton;

  @NonNull
  public final FrameLayout header;

  @NonNull
  public final FragmentContainerView nav;

  private BottomSheetScannerBinding(@NonNull NestedScrollView rootView,
      @NonNull NestedScrollView bottomSheetNestedScrollView,
      @NonNull ImageButton closeSheetButton, @NonNull FrameLayout header,
      @NonNull FragmentContainerView nav) {
    this.rootView = rootView;
    this.bottomSheetNestedScrollView = bottomSheetNestedScrollView;
    this.closeSheetButton = closeSheetButton;
    this.header = header;
    this.nav = nav;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bottom_sheet_scanner, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetScannerBinding bind(@NonNull View rootView) {
    String missingId;
    // A null lookup breaks to the throw below with missingId naming that field. Example: a layout
    // without closeSheetButton fails with "Missing required view with ID: closeSheetButton".
    missingId: {
      missingId = "bottomSheetNestedScrollView";
      NestedScrollView bottomSheetNestedScrollView =
          rootView.findViewById(R.id.bottomSheetNestedScrollView);
      if (bottomSheetNestedScrollView == null) {
        break missingId;
      }

      missingId = "closeSheetButton";
      ImageButton closeSheetButton = rootView.findViewById(R.id.closeSheetButton);
      if (closeSheetButton == null) {
        break missingId;
      }

      missingId = "header";
      FrameLayout header = rootView.findViewById(R.id.header);
      if (header == null) {
        break missingId;
      }

      missingId = "nav";
      FragmentContainerView nav = rootView.findViewById(R.id.nav);
      if (nav == null) {
        break missingId;
      }

      // A root that is not a NestedScrollView fails this cast with ClassCastException.
      return new BottomSheetScannerBinding((NestedScrollView) rootView,
          bottomSheetNestedScrollView, closeSheetButton, header, nav);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
