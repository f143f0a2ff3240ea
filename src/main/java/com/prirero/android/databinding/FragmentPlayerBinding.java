/*
 * Binds the player screen layout: a mute button, a ClappingView, a PrireRoPlayerView, a toolbar
 * and the whoIsWatchingTv text view. inflate creates the tree, and bind resolves the five child
 * IDs in order, returning a binding only when every one is present and otherwise throwing with the
 * first missing field name. getRoot gives back the ConstraintLayout that was inflated or passed
 * in.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prirero.android.R;
import com.prirero.android.ui.layouts.ClappingView;
import com.prirero.player.view.PrireRoPlayerView;

public final class FragmentPlayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonMutePlayer;

  @NonNull
  public final ClappingView clappingView;

  @NonNull
  public final PrireRoPlayerView playerView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView whoIsWatchingTv;

  /**
   * Private, so instances come only from bind, which passes non-null views for every argument.
   */
  private FragmentPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonMutePlayer, @NonNull ClappingView clappingView,
      @NonNull PrireRoPlayerView playerView, @NonNull Toolbar toolbar,
      @NonNull TextView whoIsWatchingTv) {
    this.rootView = rootView;
    this.buttonMutePlayer = buttonMutePlayer;
    this.clappingView = clappingView;
    this.playerView = playerView;
    this.toolbar = toolbar;
    this.whoIsWatchingTv = whoIsWatchingTv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout and every child ID are referenced through R fields, so renaming or removing any
    // of them in the resources breaks this class at compile time.
    View root = inflater.inflate(R.layout.fragment_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerBinding bind(@NonNull View rootView) {
    // Breaks out with the field name of the first missing view.
    int id;
    String missingId;
    missingId: {
      id = R.id.button_mute_player;
      missingId = "buttonMutePlayer";
      Button buttonMutePlayer = rootView.findViewById(id);
      if (buttonMutePlayer == null) {
        break missingId;
      }

      id = R.id.clapping_view;
      missingId = "clappingView";
      ClappingView clappingView = rootView.findViewById(id);
      if (clappingView == null) {
        break missingId;
      }

      // The layout must declare a PrireRoPlayerView, or a subclass of it, under player_view, or
      // the typed assignment throws ClassCastException.
      id = R.id.player_view;
      missingId = "playerView";
      PrireRoPlayerView playerView = rootView.findViewById(id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      missingId = "toolbar";
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.who_is_watching_tv;
      missingId = "whoIsWatchingTv";
      TextView whoIsWatchingTv = rootView.findViewById(id);
      if (whoIsWatchingTv == null) {
        break missingId;
      }

      // Argument order must follow the constructor's parameter order; all five children are
      // non-null here because each null check above breaks out first.
      return new FragmentPlayerBinding((ConstraintLayout) rootView, buttonMutePlayer, clappingView,
          playerView, toolbar, whoIsWatchingTv);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
