/*
 * Binds the views of the activity_prirero layout into typed fields. inflate always inflates
 * without attaching, adds the result to parent itself when asked, and then hands the root to bind.
 * bind looks up each required child by id in a fixed order and throws on the first one missing.
 * The watermark child is wrapped in its own WatermarkBinding rather than kept as a plain view.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.prirero.android.R;
import com.prirero.android.ui.elements.DiagnosticListenerLayout;

/**
 * Holds the views of activity_prirero. Every field is non-null, because bind throws instead of
 * returning a partial binding.
 */
public final class ActivityPrireroBinding implements ViewBinding {
  @NonNull
  private final DiagnosticListenerLayout rootView;

  /**
   * findViewById also checks the view it is called on, so this can be the root itself if the root
   * carries the activity_container id.
   */
  @NonNull
  public final DiagnosticListenerLayout activityContainer;

  @NonNull
  public final FragmentContainerView flBottomNavigation;

  @NonNull
  public final CoordinatorLayout inAppNotificationCoordinatorLayout;

  @NonNull
  public final ConstraintLayout mainConstraintLayout;

  @NonNull
  public final WatermarkBinding watermark;

  /**
   * Private: instances come only from bind, after every lookup has succeeded.
   */
  private ActivityPrireroBinding(@NonNull DiagnosticListenerLayout rootView,
      @NonNull DiagnosticListenerLayout activityContainer,
      @NonNull FragmentContainerView flBottomNavigation,
      @NonNull CoordinatorLayout inAppNotificationCoordinatorLayout,
      @NonNull ConstraintLayout mainConstraintLayout, @NonNull WatermarkBinding watermark) {
    this.rootView = rootView;
    this.activityContainer = activityContainer;
    this.flBottomNavigation = flBottomNavigation;
    this.inAppNotificationCoordinatorLayout = inAppNotificationCoordinatorLayout;
    this.mainConstraintLayout = mainConstraintLayout;
    this.watermark = watermark;
  }

  @Override
  @NonNull
  public DiagnosticListenerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrireroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrireroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false uses parent only as the source of layout params; with true, inflate would
    // return parent instead of the layout root, and bind would search parent.
    View root = inflater.inflate(R.layout.activity_prirero, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent, this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrireroBinding bind(@NonNull View rootView) {
    String missingId;
    // Each failed lookup breaks out of this labeled block past the return and leaves missingId set
    // to the field being looked up. Example: if flBottomNavigation is absent, the message is
    // "Missing required view with ID: flBottomNavigation"; if several views are absent, the first
    // in this order is named.
    missingId: {
      missingId = "activityContainer";
      DiagnosticListenerLayout activityContainer = rootView.findViewById(R.id.activity_container);
      if (activityContainer == null) {
        break missingId;
      }

      missingId = "flBottomNavigation";
      FragmentContainerView flBottomNavigation = rootView.findViewById(R.id.flBottomNavigation);
      if (flBottomNavigation == null) {
        break missingId;
      }

      missingId = "inAppNotificationCoordinatorLayout";
      CoordinatorLayout inAppNotificationCoordinatorLayout =
          rootView.findViewById(R.id.inAppNotificationCoordinatorLayout);
      if (inAppNotificationCoordinatorLayout == null) {
        break missingId;
      }

      missingId = "mainConstraintLayout";
      ConstraintLayout mainConstraintLayout = rootView.findViewById(R.id.main_constraint_layout);
      if (mainConstraintLayout == null) {
        break missingId;
      }

      missingId = "watermark";
      View watermark = rootView.findViewById(R.id.watermark);
      if (watermark == null) {
        break missingId;
      }
      // The nested bind can throw its own missing-view exception for the watermark's children.
      WatermarkBinding binding_watermark = WatermarkBinding.bind(watermark);

      // The root must be a DiagnosticListenerLayout, or this cast throws ClassCastException.
      return new ActivityPrireroBinding((DiagnosticListenerLayout) rootView, activityContainer,
          flBottomNavigation, inAppNotificationCoordinatorLayout, mainConstraintLayout,
          binding_watermark);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
