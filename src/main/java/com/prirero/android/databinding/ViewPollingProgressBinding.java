/*
 * Wraps the view_polling_progress layout, whose root is itself a ProgressBar, so there are no
 * child lookups. The inflate overloads create the tree and pass it to bind, which only null-checks
 * the root and casts it.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.prirero.android.R;

public final class ViewPollingProgressBinding implements ViewBinding {
  @NonNull
  private final ProgressBar rootView;

  private ViewPollingProgressBinding(@NonNull ProgressBar rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ProgressBar getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPollingProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPollingProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the ProgressBar itself, not the parent, is returned and cast in
    // bind.
    View root = inflater.inflate(R.layout.view_polling_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPollingProgressBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be a ProgressBar; another root type makes this cast throw ClassCastException.
    return new ViewPollingProgressBinding((ProgressBar) rootView);
  }
}
