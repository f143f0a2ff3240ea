/*
 * Binds the PDF loading layout, whose root is a MaterialCardView holding a single progress bar.
 * inflate produces the card and bind fetches the progress bar, throwing if it is absent.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;
import com.prirero.android.R;

public final class FragmentLoadPdfBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ProgressBar progressBar;

  private FragmentLoadPdfBinding(@NonNull MaterialCardView rootView,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoadPdfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent true with a null parent makes addView throw a NullPointerException;
   * otherwise parent only supplies layout params, since inflation itself never attaches.
   */
  @NonNull
  public static FragmentLoadPdfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_load_pdf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoadPdfBinding bind(@NonNull View rootView) {
    // Breaks out with the field name of the first missing view.
    int id;
    String missingId;
    missingId: {
      id = R.id.progressBar;
      missingId = "progressBar";
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      // The root must be a MaterialCardView; any other root type makes this cast throw
      // ClassCastException.
      return new FragmentLoadPdfBinding((MaterialCardView) rootView, progressBar);
    }
    // Reached only when progressBar is missing, so the message always ends with "progressBar".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
