/*
 * Binds a LinearLayout root to an image, a progress bar and three text views found by id, and
 * exposes them as typed final fields. Both inflate overloads lead to bind, which does all the
 * lookups before calling the private constructor. A complete set of views is therefore guaranteed
 * for every instance. The first absent child ends binding with a NullPointerException that names
 * that child's resource.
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

public final class WidgetInfoBlockNerveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView nerveImage;

  @NonNull
  public final ProgressBar nerveProgress;

  @NonNull
  public final TextView nerveText;

  @NonNull
  public final TextView nerveTextMax;

  @NonNull
  public final TextView nerveTextSeparator;

  private WidgetInfoBlockNerveBinding(@NonNull LinearLayout rootView, @NonNull ImageView nerveImage,
      @NonNull ProgressBar nerveProgress, @NonNull TextView nerveText,
      @NonNull TextView nerveTextMax, @NonNull TextView nerveTextSeparator) {
    this.rootView = rootView;
    this.nerveImage = nerveImage;
    this.nerveProgress = nerveProgress;
    this.nerveText = nerveText;
    this.nerveTextMax = nerveTextMax;
    this.nerveTextSeparator = nerveTextSeparator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetInfoBlockNerveBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller gets a free-standing root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetInfoBlockNerveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the inflated root and not the parent. A supplied
    // parent still lets it create suitable layout params.
    View root = inflater.inflate(R.layout.widget_info_block_nerve, parent, false);
    // Because addView is called on parent directly, true is valid only alongside a non-null
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetInfoBlockNerveBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // Each id assignment precedes its lookup. If, say, the image and progress bar are found but
      // the text view is not, binding stops with id set to the text view's id.
      id = R.id.nerve_image;
      ImageView nerveImage = ViewBindings.findChildViewById(rootView, id);
      if (nerveImage == null) {
        break missingId;
      }

      id = R.id.nerve_progress;
      ProgressBar nerveProgress = ViewBindings.findChildViewById(rootView, id);
      if (nerveProgress == null) {
        break missingId;
      }

      id = R.id.nerve_text;
      TextView nerveText = ViewBindings.findChildViewById(rootView, id);
      if (nerveText == null) {
        break missingId;
      }

      id = R.id.nerve_text_max;
      TextView nerveTextMax = ViewBindings.findChildViewById(rootView, id);
      if (nerveTextMax == null) {
        break missingId;
      }

      id = R.id.nerve_text_separator;
      TextView nerveTextSeparator = ViewBindings.findChildViewById(rootView, id);
      if (nerveTextSeparator == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after every child lookup passes. A wrongly typed
      // root containing all five children therefore fails with ClassCastException at this line.
      return new WidgetInfoBlockNerveBinding((LinearLayout) rootView, nerveImage, nerveProgress,
          nerveText, nerveTextMax, nerveTextSeparator);
    }
    // Only the break paths reach this point. Turning the id into its resource name gives the
    // exception a readable view name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
