/*
 * Binds a LinearLayout root and its image, progress bar and three text children to typed final
 * fields. inflate produces the view tree and hands its root to bind. bind resolves each child by
 * id and stops at the first that cannot be found. Because construction happens only after all
 * lookups succeed, an instance never has a null field. A failure surfaces as a
 * NullPointerException that carries the missing id's resource name.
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

public final class WidgetInfoBlockLifeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView lifeImage;

  @NonNull
  public final ProgressBar lifeProgress;

  @NonNull
  public final TextView lifeText;

  @NonNull
  public final TextView lifeTextMax;

  @NonNull
  public final TextView lifeTextSeparator;

  private WidgetInfoBlockLifeBinding(@NonNull LinearLayout rootView, @NonNull ImageView lifeImage,
      @NonNull ProgressBar lifeProgress, @NonNull TextView lifeText, @NonNull TextView lifeTextMax,
      @NonNull TextView lifeTextSeparator) {
    this.rootView = rootView;
    this.lifeImage = lifeImage;
    this.lifeProgress = lifeProgress;
    this.lifeText = lifeText;
    this.lifeTextMax = lifeTextMax;
    this.lifeTextSeparator = lifeTextSeparator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetInfoBlockLifeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflated root is returned unattached and without parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetInfoBlockLifeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the new root rather than the parent, which is what bind expects.
    // The optional parent contributes only layout params.
    View root = inflater.inflate(R.layout.widget_info_block_life, parent, false);
    // Callers that pass true must also pass a non-null parent, because it is dereferenced here
    // unchecked.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetInfoBlockLifeBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // Order of lookups: image, progress, text, max text, separator. A break leaves id at the
      // first absent child in this order, even if later ones are also missing.
      id = R.id.life_image;
      ImageView lifeImage = ViewBindings.findChildViewById(rootView, id);
      if (lifeImage == null) {
        break missingId;
      }

      id = R.id.life_progress;
      ProgressBar lifeProgress = ViewBindings.findChildViewById(rootView, id);
      if (lifeProgress == null) {
        break missingId;
      }

      id = R.id.life_text;
      TextView lifeText = ViewBindings.findChildViewById(rootView, id);
      if (lifeText == null) {
        break missingId;
      }

      id = R.id.life_text_max;
      TextView lifeTextMax = ViewBindings.findChildViewById(rootView, id);
      if (lifeTextMax == null) {
        break missingId;
      }

      id = R.id.life_text_separator;
      TextView lifeTextSeparator = ViewBindings.findChildViewById(rootView, id);
      if (lifeTextSeparator == null) {
        break missingId;
      }

      // Only here is the root cast to LinearLayout. A root of another type with all five children
      // present throws ClassCastException instead of the missing-view error.
      return new WidgetInfoBlockLifeBinding((LinearLayout) rootView, lifeImage, lifeProgress,
          lifeText, lifeTextMax, lifeTextSeparator);
    }
    // id is left at the failed lookup because break skips the remaining assignments. Its resource
    // name makes the message identify the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
