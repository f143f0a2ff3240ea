/*
 * Binds the fragment_accounts views into typed fields: a toolbar, an icon, two LinearLayouts and
 * two TextViews under a ConstraintLayout root. inflate inflates without attaching, adds the view
 * to parent when asked, and passes it to bind. bind checks six ids in order and throws
 * NullPointerException naming the first one missing.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prirero.android.R;

public final class FragmentAccountsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Toolbar accountToolbar;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final LinearLayout eventContent;

  @NonNull
  public final TextView installedTitle;

  @NonNull
  public final TextView title;

  /**
   * Private: instances come only from bind, with every argument already checked for null.
   */
  private FragmentAccountsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Toolbar accountToolbar, @NonNull ImageView appIcon,
      @NonNull LinearLayout content, @NonNull LinearLayout eventContent,
      @NonNull TextView installedTitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.accountToolbar = accountToolbar;
    this.appIcon = appIcon;
    this.content = content;
    this.eventContent = eventContent;
    this.installedTitle = installedTitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccountsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAccountsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view as the layout root, which bind's
    // cast relies on; attaching happens on the next lines instead.
    View root = inflater.inflate(R.layout.fragment_accounts, parent, false);
    // With attachToParent true, a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAccountsBinding bind(@NonNull View rootView) {
    String missingId;
    // Field names, not resource ids, go into missingId. Example: a missing R.id.event_content is
    // reported as "eventContent".
    missingId: {
      missingId = "accountToolbar";
      Toolbar accountToolbar = rootView.findViewById(R.id.account_toolbar);
      if (accountToolbar == null) {
        break missingId;
      }

      missingId = "appIcon";
      ImageView appIcon = rootView.findViewById(R.id.app_icon);
      if (appIcon == null) {
        break missingId;
      }

      missingId = "content";
      LinearLayout content = rootView.findViewById(R.id.content);
      if (content == null) {
        break missingId;
      }

      missingId = "eventContent";
      LinearLayout eventContent = rootView.findViewById(R.id.event_content);
      if (eventContent == null) {
        break missingId;
      }

      missingId = "installedTitle";
      TextView installedTitle = rootView.findViewById(R.id.installed_title);
      if (installedTitle == null) {
        break missingId;
      }

      missingId = "title";
      TextView title = rootView.findViewById(R.id.title);
      if (title == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast with ClassCastException.
      return new FragmentAccountsBinding((ConstraintLayout) rootView, accountToolbar, appIcon,
          content, eventContent, installedTitle, title);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
