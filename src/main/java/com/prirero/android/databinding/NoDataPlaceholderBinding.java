/*
 * Wraps the no_data_placeholder layout: the inflate overloads build its view tree and hand the
 * root to bind, which finds a button and two text views and keeps them, with the root, as final
 * fields. Callers then reach the views without repeating lookups, and bind is the only place where
 * they are resolved and checked.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prirero.android.R;

public final class NoDataPlaceholderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button noDataButton;

  @NonNull
  public final TextView noDataDescription;

  @NonNull
  public final TextView noDataTitle;

  private NoDataPlaceholderBinding(@NonNull ConstraintLayout rootView, @NonNull Button noDataButton,
      @NonNull TextView noDataDescription, @NonNull TextView noDataTitle) {
    this.rootView = rootView;
    this.noDataButton = noDataButton;
    this.noDataDescription = noDataDescription;
    this.noDataTitle = noDataTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NoDataPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NoDataPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // the parent. A given parent still supplies layout parameters, and attaching is done by hand
    // below.
    View root = inflater.inflate(R.layout.no_data_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NoDataPlaceholderBinding bind(@NonNull View rootView) {
    // The name of the first missing view is reported in the exception.
    String missingName;
    // Each lookup first records its field name, so leaving this labeled block with break leaves
    // missingName set to the view that was not found. Only a complete set of views reaches the
    // return inside the block.
    missingId: {
      missingName = "noDataButton";
      Button noDataButton = rootView.findViewById(R.id.no_data_button);
      if (noDataButton == null) {
        break missingId;
      }

      missingName = "noDataDescription";
      TextView noDataDescription = rootView.findViewById(R.id.no_data_description);
      if (noDataDescription == null) {
        break missingId;
      }

      missingName = "noDataTitle";
      TextView noDataTitle = rootView.findViewById(R.id.no_data_title);
      if (noDataTitle == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout; any other root type fails this cast with
      // ClassCastException, even after every lookup has succeeded.
      return new NoDataPlaceholderBinding((ConstraintLayout) rootView, noDataButton,
          noDataDescription, noDataTitle);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}
