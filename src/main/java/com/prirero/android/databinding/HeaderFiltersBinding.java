/*
 * Binds the header_filters layout's root LinearLayout and its one required child,
 * header_filter_layout, into a binding object. inflate() builds the tree and hands it to bind().
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.prirero.android.R;

/**
 * Handles for R.layout.header_filters: the bar of header chips of a list nav.
 */
public final class HeaderFiltersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout headerFilterLayout;

  private HeaderFiltersBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout headerFilterLayout) {
    this.rootView = rootView;
    this.headerFilterLayout = headerFilterLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderFiltersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so the returned View is this layout's root; it is added to parent by
    // hand when attachToParent is set.
    View root = inflater.inflate(R.layout.header_filters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderFiltersBinding bind(@NonNull View rootView) {
    LinearLayout headerFilterLayout = rootView.findViewById(R.id.header_filter_layout);
    // A missing child throws at once, and the message carries the layout ID header_filter_layout.
    if (headerFilterLayout == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("header_filter_layout"));
    }
    // The root must be a LinearLayout, or the cast throws.
    return new HeaderFiltersBinding((LinearLayout) rootView, headerFilterLayout);
  }
}
