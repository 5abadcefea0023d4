/*
 * Binds a LinearLayout root and five child views (an image, a progress bar and three text views)
 * to typed final fields. The inflate overloads produce the root and forward it to bind. bind
 * resolves each child by id in order and builds the instance only if every lookup succeeds. A
 * missing child ends binding with a NullPointerException that names the child's resource.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvaria.tornv2301860.R;

public final class WidgetInfoBlockHappyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView happyImage;

  @NonNull
  public final ProgressBar happyProgress;

  @NonNull
  public final TextView happyText;

  @NonNull
  public final TextView happyTextMax;

  @NonNull
  public final TextView happyTextSeparator;

  private WidgetInfoBlockHappyBinding(@NonNull LinearLayout rootView, @NonNull ImageView happyImage,
      @NonNull ProgressBar happyProgress, @NonNull TextView happyText,
      @NonNull TextView happyTextMax, @NonNull TextView happyTextSeparator) {
    this.rootView = rootView;
    this.happyImage = happyImage;
    this.happyProgress = happyProgress;
    this.happyText = happyText;
    this.happyTextMax = happyTextMax;
    this.happyTextSeparator = happyTextSeparator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetInfoBlockHappyBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and false, so the returned root is detached and has no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetInfoBlockHappyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is told not to attach, so it returns the inflated root itself. If a parent is given,
    // it only supplies layout params, and attaching happens on the next lines.
    View root = inflater.inflate(R.layout.widget_info_block_happy, parent, false);
    // parent must be non-null whenever this is true, since addView is invoked on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetInfoBlockHappyBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // id takes each child's value just before its lookup. If the progress bar is absent, the
      // break happens with id equal to its id, and text, max and separator are never searched.
      id = R.id.happy_image;
      ImageView happyImage = ViewBindings.findChildViewById(rootView, id);
      if (happyImage == null) {
        break missingId;
      }

      id = R.id.happy_progress;
      ProgressBar happyProgress = ViewBindings.findChildViewById(rootView, id);
      if (happyProgress == null) {
        break missingId;
      }

      id = R.id.happy_text;
      TextView happyText = ViewBindings.findChildViewById(rootView, id);
      if (happyText == null) {
        break missingId;
      }

      id = R.id.happy_text_max;
      TextView happyTextMax = ViewBindings.findChildViewById(rootView, id);
      if (happyTextMax == null) {
        break missingId;
      }

      id = R.id.happy_text_separator;
      TextView happyTextSeparator = ViewBindings.findChildViewById(rootView, id);
      if (happyTextSeparator == null) {
        break missingId;
      }

      // The cast to LinearLayout runs only at this point. A wrong root type that still contains
      // all five children surfaces as ClassCastException rather than as a missing id.
      return new WidgetInfoBlockHappyBinding((LinearLayout) rootView, happyImage, happyProgress,
          happyText, happyTextMax, happyTextSeparator);
    }
    // Reached only through a break. The resource name turns the failing integer id into a readable
    // label for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
