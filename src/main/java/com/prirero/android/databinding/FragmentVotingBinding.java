/*
 * Binds the voting layout, exposing the selectAnswerText text view and the LinearLayout under
 * vote_button_container. bind finds both children and wraps them with the ConstraintLayout root;
 * if either is missing, it throws naming that field.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prirero.android.R;

public final class FragmentVotingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView selectAnswerText;

  /**
   * The view under vote_button_container must be a LinearLayout or a subclass of it, or bind
   * throws ClassCastException when assigning it.
   */
  @NonNull
  public final LinearLayout voteButtonContainer;

  private FragmentVotingBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView selectAnswerText, @NonNull LinearLayout voteButtonContainer) {
    this.rootView = rootView;
    this.selectAnswerText = selectAnswerText;
    this.voteButtonContainer = voteButtonContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVotingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVotingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; when asked, addView attaches afterwards, so the inflated root and
    // not parent reaches bind.
    View root = inflater.inflate(R.layout.fragment_voting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVotingBinding bind(@NonNull View rootView) {
    // Breaks out with the field name of the first missing view.
    int id;
    String missingId;
    missingId: {
      id = R.id.select_answer_text;
      missingId = "selectAnswerText";
      TextView selectAnswerText = rootView.findViewById(id);
      if (selectAnswerText == null) {
        break missingId;
      }

      id = R.id.vote_button_container;
      missingId = "voteButtonContainer";
      LinearLayout voteButtonContainer = rootView.findViewById(id);
      if (voteButtonContainer == null) {
        break missingId;
      }

      // Both children were found by this point; the root cast requires the layout's top element to
      // be a ConstraintLayout.
      return new FragmentVotingBinding((ConstraintLayout) rootView, selectAnswerText,
          voteButtonContainer);
    }
    // Example: a layout with vote_button_container but no select_answer_text reports
    // "selectAnswerText", since that lookup runs first.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
