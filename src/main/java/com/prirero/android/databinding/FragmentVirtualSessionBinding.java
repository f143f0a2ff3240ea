/*
 * Binds the root LinearLayout and sixteen required views of the inflated fragment_virtual_session
 * layout into public final fields, so callers can reach each view without findViewById. Either
 * inflate() overload builds the view tree and passes it to bind(), the only place that calls the
 * private constructor. bind() looks up every view in turn and throws a NullPointerException naming
 * the first one it cannot find, so a binding is only returned with all fields set.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;

import com.prirero.android.R;
import com.prirero.android.ui.layouts.ClappingView;
import com.prirero.android.ui.layouts.CountdownTimerView;
import com.prirero.player.view.PrireRoPlayerView;

/**
 * Handles for R.layout.fragment_virtual_session. All views are required and are non-null after bind.
 */
public final class FragmentVirtualSessionBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot(), which ViewBinding requires; it is the view that
   * bind() was given.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The public fields are final and assigned once in the constructor, so each keeps the view found
   * at bind time for the binding's whole life.
   */
  @NonNull
  public final TextView answeringNowText;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ImageButton buttonSendQuestion;

  @NonNull
  public final CheckBox checkBoxAnonymous;

  @NonNull
  public final ClappingView clappingView;

  @NonNull
  public final CountdownTimerView countdownTimerView;

  @NonNull
  public final MaterialCardView highlightedQuestionCard;

  @NonNull
  public final ImageView participantImage;

  @NonNull
  public final TextView participantName;

  /**
   * Typed as the project's own player view class; bind() takes it from the layout like any other
   * view.
   */
  @NonNull
  public final PrireRoPlayerView playerView;

  @NonNull
  public final TextView questionText;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final EditText textInput;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ViewPager viewPager;

  @NonNull
  public final TextView whoIsWatchingTv;

  /**
   * Private, so instances come only from bind(), after every lookup has succeeded.
   */
  private FragmentVirtualSessionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView answeringNowText,
      @NonNull LinearLayout bottomBar,
      @NonNull ImageButton buttonSendQuestion,
      @NonNull CheckBox checkBoxAnonymous,
      @NonNull ClappingView clappingView,
      @NonNull CountdownTimerView countdownTimerView,
      @NonNull MaterialCardView highlightedQuestionCard,
      @NonNull ImageView participantImage,
      @NonNull TextView participantName,
      @NonNull PrireRoPlayerView playerView,
      @NonNull TextView questionText,
      @NonNull TabLayout tabLayout,
      @NonNull EditText textInput,
      @NonNull Toolbar toolbar,
      @NonNull ViewPager viewPager,
      @NonNull TextView whoIsWatchingTv) {
    this.rootView = rootView;
    this.answeringNowText = answeringNowText;
    this.bottomBar = bottomBar;
    this.buttonSendQuestion = buttonSendQuestion;
    this.checkBoxAnonymous = checkBoxAnonymous;
    this.clappingView = clappingView;
    this.countdownTimerView = countdownTimerView;
    this.highlightedQuestionCard = highlightedQuestionCard;
    this.participantImage = participantImage;
    this.participantName = participantName;
    this.playerView = playerView;
    this.questionText = questionText;
    this.tabLayout = tabLayout;
    this.textInput = textInput;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
    this.whoIsWatchingTv = whoIsWatchingTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVirtualSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVirtualSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so inflate returns the layout's own root rather than the parent. When
    // attachToParent is set, the root is added to parent by hand, and bind gets the right view
    // either way.
    View root = inflater.inflate(R.layout.fragment_virtual_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVirtualSessionBinding bind(@NonNull View rootView) {
    int id;
    String missingId;
    // Lookups run in alphabetical order of field name, and each first stores the ID and name it is
    // about to try. A null result breaks out of the labelled block and skips every later lookup.
    missingId: {
      id = R.id.answering_now_text;
      missingId = "answeringNowText";
      TextView answeringNowText = rootView.findViewById(id);
      if (answeringNowText == null) {
        break missingId;
      }

      id = R.id.bottom_bar;
      missingId = "bottomBar";
      LinearLayout bottomBar = rootView.findViewById(id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.button_send_question;
      missingId = "buttonSendQuestion";
      ImageButton buttonSendQuestion = rootView.findViewById(id);
      if (buttonSendQuestion == null) {
        break missingId;
      }

      id = R.id.check_box_anonymous;
      missingId = "checkBoxAnonymous";
      CheckBox checkBoxAnonymous = rootView.findViewById(id);
      if (checkBoxAnonymous == null) {
        break missingId;
      }

      id = R.id.clapping_view;
      missingId = "clappingView";
      // findViewById's result is cast to the declared type at this assignment, so a view with this
      // ID but another class throws ClassCastException before the null check.
      ClappingView clappingView = rootView.findViewById(id);
      if (clappingView == null) {
        break missingId;
      }

      id = R.id.countdown_timer_view;
      missingId = "countdownTimerView";
      CountdownTimerView countdownTimerView = rootView.findViewById(id);
      if (countdownTimerView == null) {
        break missingId;
      }

      id = R.id.highlighted_question_card;
      missingId = "highlightedQuestionCard";
      MaterialCardView highlightedQuestionCard = rootView.findViewById(id);
      if (highlightedQuestionCard == null) {
        break missingId;
      }

      id = R.id.participant_image;
      missingId = "participantImage";
      ImageView participantImage = rootView.findViewById(id);
      if (participantImage == null) {
        break missingId;
      }

      id = R.id.participant_name;
      missingId = "participantName";
      TextView participantName = rootView.findViewById(id);
      if (participantName == null) {
        break missingId;
      }

      id = R.id.player_view;
      missingId = "playerView";
      PrireRoPlayerView playerView = rootView.findViewById(id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.question_text;
      missingId = "questionText";
      TextView questionText = rootView.findViewById(id);
      if (questionText == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      missingId = "tabLayout";
      TabLayout tabLayout = rootView.findViewById(id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.text_input;
      missingId = "textInput";
      EditText textInput = rootView.findViewById(id);
      if (textInput == null) {
        break missingId;
      }

      // Toolbar here is the AndroidX appcompat class, so a platform android.widget.Toolbar with
      // this ID would fail the cast.
      id = R.id.toolbar;
      missingId = "toolbar";
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.view_pager;
      missingId = "viewPager";
      ViewPager viewPager = rootView.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.who_is_watching_tv;
      missingId = "whoIsWatchingTv";
      TextView whoIsWatchingTv = rootView.findViewById(id);
      if (whoIsWatchingTv == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups returned non-null; the cast needs the layout's root
      // to be a LinearLayout.
      return new FragmentVirtualSessionBinding((LinearLayout) rootView, answeringNowText, bottomBar, buttonSendQuestion, checkBoxAnonymous, clappingView, countdownTimerView, highlightedQuestionCard, participantImage, participantName, playerView, questionText, tabLayout, textInput, toolbar, viewPager, whoIsWatchingTv);
    }
    // Reached only through a break, so missingId holds the first absent view. For example, a
    // missing tab_layout gives "Missing required view with ID: tabLayout", even if later views are
    // missing too.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
