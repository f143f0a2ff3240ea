/*
 * Binds the list navigation layout: a button container, fast scroller, nested header-filters
 * block, recycler list, loading progress bar and toolbar frame. bind resolves the six IDs in order
 * and, for the header block, hands the found view to HeaderFiltersBinding.bind, so that field
 * holds a nested binding rather than a raw view. A missing view at any step ends the lookup and
 * throws, so a returned binding has every field set.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.prirero.android.R;
import com.prirero.android.ui.elements.FlexibleLayout;

public final class FragmentListNavBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FlexibleLayout buttonContainer;

  @NonNull
  public final FastScroller fastScroller;

  /**
   * Holds the nested binding for the header-filters container; callers reach that container's own
   * children through it, not through this class.
   */
  @NonNull
  public final HeaderFiltersBinding headerFiltersContainer;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final FrameLayout toolbar;

  private FragmentListNavBinding(@NonNull ConstraintLayout rootView,
      @NonNull FlexibleLayout buttonContainer, @NonNull FastScroller fastScroller,
      @NonNull HeaderFiltersBinding headerFiltersContainer, @NonNull RecyclerView list,
      @NonNull ProgressBar loadingProgressBar, @NonNull FrameLayout toolbar) {
    this.rootView = rootView;
    this.buttonContainer = buttonContainer;
    this.fastScroller = fastScroller;
    this.headerFiltersContainer = headerFiltersContainer;
    this.list = list;
    this.loadingProgressBar = loadingProgressBar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentListNavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentListNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is off during inflation so the returned view is the inflated root that bind
    // needs; the parent, when given, still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_list_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentListNavBinding bind(@NonNull View rootView) {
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

      id = R.id.fast_scroller;
      missingId = "fastScroller";
      FastScroller fastScroller = rootView.findViewById(id);
      if (fastScroller == null) {
        break missingId;
      }

      // The header container is looked up as a plain View because its typed children are resolved
      // by the nested binding, not here.
      id = R.id.header_filters_container;
      missingId = "headerFiltersContainer";
      View headerFiltersContainer = rootView.findViewById(id);
      if (headerFiltersContainer == null) {
        break missingId;
      }
      // Runs before the list, progress bar and toolbar lookups, so any exception it raises
      // surfaces ahead of a missing-view error for those later IDs.
      HeaderFiltersBinding binding_headerFiltersContainer = HeaderFiltersBinding.bind(headerFiltersContainer);

      id = R.id.list;
      missingId = "list";
      RecyclerView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading_progressBar;
      missingId = "loadingProgressBar";
      ProgressBar loadingProgressBar = rootView.findViewById(id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      missingId = "toolbar";
      FrameLayout toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new FragmentListNavBinding((ConstraintLayout) rootView, buttonContainer, fastScroller,
          binding_headerFiltersContainer, list, loadingProgressBar, toolbar);
    }
    // For example, a layout lacking only fast_scroller yields "Missing required view with ID:
    // fastScroller", and the later IDs are never looked up.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
