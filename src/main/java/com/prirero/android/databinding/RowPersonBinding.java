/*
 * Wraps the row_person layout and exposes six views from it as final fields: a RoundedImageView
 * from the roundedimageview library, an arrow ImageView, three text views and a nested
 * ConstraintLayout. The root is a ConstraintLayout. The inflate overloads build the tree without
 * letting the inflater attach it, optionally add it to the parent themselves, and delegate to
 * bind. bind resolves every view or throws a NullPointerException that names the first missing
 * one.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.makeramen.roundedimageview.RoundedImageView;
import com.prirero.android.R;

public final class RowPersonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as RoundedImageView, so the view found under R.id.image must be of that class for the
   * assignment in bind to succeed.
   */
  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final ImageView imageArrow;

  @NonNull
  public final TextView position;

  @NonNull
  public final ConstraintLayout rowPersonContainer;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private RowPersonBinding(@NonNull ConstraintLayout rootView, @NonNull RoundedImageView image,
      @NonNull ImageView imageArrow, @NonNull TextView position,
      @NonNull ConstraintLayout rowPersonContainer, @NonNull TextView subtitle,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.image = image;
    this.imageArrow = imageArrow;
    this.position = position;
    this.rowPersonContainer = rowPersonContainer;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowPersonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowPersonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the row's own root, which bind needs; a
    // non-null parent only provides layout parameters here.
    View root = inflater.inflate(R.layout.row_person, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPersonBinding bind(@NonNull View rootView) {
    // The name of the first missing view is reported in the exception.
    String missingName;
    // The six lookups run in alphabetical field order: image, imageArrow, position,
    // rowPersonContainer, subtitle, title. missingName is updated before each lookup, so if, say,
    // position is absent, the break leaves "position" in missingName. rowPersonContainer, subtitle
    // and title are then never looked up.
    missingId: {
      missingName = "image";
      RoundedImageView image = rootView.findViewById(R.id.image);
      if (image == null) {
        break missingId;
      }

      missingName = "imageArrow";
      ImageView imageArrow = rootView.findViewById(R.id.image_arrow);
      if (imageArrow == null) {
        break missingId;
      }

      missingName = "position";
      TextView position = rootView.findViewById(R.id.position);
      if (position == null) {
        break missingId;
      }

      missingName = "rowPersonContainer";
      ConstraintLayout rowPersonContainer = rootView.findViewById(R.id.rowPersonContainer);
      if (rowPersonContainer == null) {
        break missingId;
      }

      missingName = "subtitle";
      TextView subtitle = rootView.findViewById(R.id.subtitle);
      if (subtitle == null) {
        break missingId;
      }

      missingName = "title";
      TextView title = rootView.findViewById(R.id.title);
      if (title == null) {
        break missingId;
      }

      // The cast demands a ConstraintLayout root and throws ClassCastException for any other root,
      // even when all six child views were found.
      return new RowPersonBinding((ConstraintLayout) rootView, image, imageArrow, position,
          rowPersonContainer, subtitle, title);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}
