/*
 * Binds the media navigation layout: a play icon, a loading progress bar, a FragmentContainerView
 * and a title text. inflate hands the tree to bind, which resolves the four IDs in a fixed order
 * and builds the binding only when all are found. Each call to bind creates a new object, so
 * binding the same view twice yields two bindings pointing at the same children.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.prirero.android.R;

public final class FragmentMediaNavBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView iconPlay;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final FragmentContainerView mediaPlayerContainerView;

  @NonNull
  public final TextView mediaTitle;

  private FragmentMediaNavBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView iconPlay,
      @NonNull ProgressBar loadingProgressBar,
      @NonNull FragmentContainerView mediaPlayerContainerView, @NonNull TextView mediaTitle) {
    this.rootView = rootView;
    this.iconPlay = iconPlay;
    this.loadingProgressBar = loadingProgressBar;
    this.mediaPlayerContainerView = mediaPlayerContainerView;
    this.mediaTitle = mediaTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMediaNavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMediaNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is false the root is returned detached, and the caller must add it to a
    // hierarchy itself.
    View root = inflater.inflate(R.layout.fragment_media_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMediaNavBinding bind(@NonNull View rootView) {
    // Breaks out with the field name of the first missing view.
    int id;
    String missingId;
    missingId: {
      id = R.id.icon_play;
      missingId = "iconPlay";
      ImageView iconPlay = rootView.findViewById(id);
      if (iconPlay == null) {
        break missingId;
      }

      id = R.id.loading_progressBar;
      missingId = "loadingProgressBar";
      ProgressBar loadingProgressBar = rootView.findViewById(id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.media_player_container_view;
      missingId = "mediaPlayerContainerView";
      // findViewById's result is cast to the declared type at assignment, so a view of another
      // class under this ID throws ClassCastException rather than breaking out.
      FragmentContainerView mediaPlayerContainerView = rootView.findViewById(id);
      if (mediaPlayerContainerView == null) {
        break missingId;
      }

      id = R.id.media_title;
      missingId = "mediaTitle";
      TextView mediaTitle = rootView.findViewById(id);
      if (mediaTitle == null) {
        break missingId;
      }

      return new FragmentMediaNavBinding((ConstraintLayout) rootView, iconPlay, loadingProgressBar,
          mediaPlayerContainerView, mediaTitle);
    }
    // Each name is set just before its lookup, so missingId always matches the ID whose lookup
    // returned null; a missing media_title, for instance, reports "mediaTitle".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
