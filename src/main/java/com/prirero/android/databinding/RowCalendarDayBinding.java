/*
 * Wraps the row_calendar_day layout, whose root is a RelativeLayout, and exposes four views from
 * it as final fields: two text views, a nested RelativeLayout container and a view named
 * selection. Both inflate overloads inflate without attaching and then pass the root to bind. bind
 * resolves the four views in a fixed order and fails on the first one it cannot find.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.prirero.android.R;

public final class RowCalendarDayBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView day;

  @NonNull
  public final RelativeLayout dayLayoutContainer;

  @NonNull
  public final TextView dayOfWeek;

  /**
   * Typed only as View, so the lookup accepts whatever view class carries this ID.
   */
  @NonNull
  public final View selection;

  private RowCalendarDayBinding(@NonNull RelativeLayout rootView, @NonNull TextView day,
      @NonNull RelativeLayout dayLayoutContainer, @NonNull TextView dayOfWeek,
      @NonNull View selection) {
    this.rootView = rootView;
    this.day = day;
    this.dayLayoutContainer = dayLayoutContainer;
    this.dayOfWeek = dayOfWeek;
    this.selection = selection;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowCalendarDayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowCalendarDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root rather than the parent; attaching,
    // when asked for, happens on the next lines.
    View root = inflater.inflate(R.layout.row_calendar_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowCalendarDayBinding bind(@NonNull View rootView) {
    // The name of the first missing view is reported in the exception.
    String missingName;
    // Lookups run in declaration order and stop at the first miss. For example, if day is found
    // but dayLayoutContainer is not, missingName is "dayLayoutContainer", dayOfWeek and selection
    // are never searched, and the exception message ends with that name.
    missingId: {
      missingName = "day";
      TextView day = rootView.findViewById(R.id.day);
      if (day == null) {
        break missingId;
      }

      missingName = "dayLayoutContainer";
      RelativeLayout dayLayoutContainer = rootView.findViewById(R.id.dayLayoutContainer);
      if (dayLayoutContainer == null) {
        break missingId;
      }

      missingName = "dayOfWeek";
      TextView dayOfWeek = rootView.findViewById(R.id.dayOfWeek);
      if (dayOfWeek == null) {
        break missingId;
      }

      missingName = "selection";
      View selection = rootView.findViewById(R.id.selection);
      if (selection == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout; otherwise it throws ClassCastException
      // after all four lookups have passed.
      return new RowCalendarDayBinding((RelativeLayout) rootView, day, dayLayoutContainer,
          dayOfWeek, selection);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}
