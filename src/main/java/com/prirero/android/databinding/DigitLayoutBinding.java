/*
 * Binds the digit_layout views into typed fields: six digit EditTexts, a hidden EditText and an
 * inner LinearLayout, all under a LinearLayout root. inflate inflates without attaching, adds the
 * view to parent when asked, and passes it to bind. bind checks the eight ids in order and throws
 * NullPointerException naming the first one it cannot find.
 */
package com.prirero.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.prirero.esa.R;

public final class DigitLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The six digit fields are looked up in order, digit0 first, so if several are missing the
   * lowest-numbered one is named in the exception.
   */
  @NonNull
  public final EditText digit0;

  @NonNull
  public final EditText digit1;

  @NonNull
  public final EditText digit2;

  @NonNull
  public final EditText digit3;

  @NonNull
  public final EditText digit4;

  @NonNull
  public final EditText digit5;

  /**
   * Found by id, so this can be the root itself if the root carries the digitViewLayout id.
   */
  @NonNull
  public final LinearLayout digitViewLayout;

  @NonNull
  public final EditText hiddenDigitText;

  /**
   * Private: only bind creates an instance, once all eight lookups have returned non-null.
   */
  private DigitLayoutBinding(@NonNull LinearLayout rootView, @NonNull EditText digit0,
      @NonNull EditText digit1, @NonNull EditText digit2, @NonNull EditText digit3,
      @NonNull EditText digit4, @NonNull EditText digit5,
      @NonNull LinearLayout digitViewLayout, @NonNull EditText hiddenDigitText) {
    this.rootView = rootView;
    this.digit0 = digit0;
    this.digit1 = digit1;
    this.digit2 = digit2;
    this.digit3 = digit3;
    this.digit4 = digit4;
    this.digit5 = digit5;
    this.digitViewLayout = digitViewLayout;
    this.hiddenDigitText = hiddenDigitText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DigitLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DigitLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout comes from com.prirero.android.R, while the imported R here is com.prirero.esa.R.
    // Both package names stay explicit.
    View root = inflater.inflate(com.prirero.android.R.layout.digit_layout, parent, false);
    // With attachToParent true and a null parent, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DigitLayoutBinding bind(@NonNull View rootView) {
    String missingId;
    // Each break skips the return below, so the throw reports whatever missingId last held.
    // Example: if digit3 is missing, digit0 to digit2 pass and the message ends in "digit3".
    missingId: {
      missingId = "digit0";
      // The digit ids and hiddenDigitText resolve through com.prirero.esa.R.
      EditText digit0 = rootView.findViewById(R.id.digit0);
      if (digit0 == null) {
        break missingId;
      }

      missingId = "digit1";
      EditText digit1 = rootView.findViewById(R.id.digit1);
      if (digit1 == null) {
        break missingId;
      }

      missingId = "digit2";
      EditText digit2 = rootView.findViewById(R.id.digit2);
      if (digit2 == null) {
        break missingId;
      }

      missingId = "digit3";
      EditText digit3 = rootView.findViewById(R.id.digit3);
      if (digit3 == null) {
        break missingId;
      }

      missingId = "digit4";
      EditText digit4 = rootView.findViewById(R.id.digit4);
      if (digit4 == null) {
        break missingId;
      }

      missingId = "digit5";
      EditText digit5 = rootView.findViewById(R.id.digit5);
      if (digit5 == null) {
        break missingId;
      }

      missingId = "digitViewLayout";
      // Unlike the other lookups, this id comes from com.prirero.android.R.
      LinearLayout digitViewLayout = rootView.findViewById(com.prirero.android.R.id.digitViewLayout);
      if (digitViewLayout == null) {
        break missingId;
      }

      missingId = "hiddenDigitText";
      EditText hiddenDigitText = rootView.findViewById(R.id.hiddenDigitText);
      if (hiddenDigitText == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException.
      return new DigitLayoutBinding((LinearLayout) rootView, digit0, digit1, digit2, digit3,
          digit4, digit5, digitViewLayout, hiddenDigitText);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
