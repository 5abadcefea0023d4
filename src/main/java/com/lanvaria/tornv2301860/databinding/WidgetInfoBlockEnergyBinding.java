/*
 * Binds a LinearLayout root to five typed child views: one image, one progress bar and three text
 * views. inflate and bind form a single path. The layout is inflated, optionally added to a
 * parent, and then searched child by child. Each lookup must succeed before the next runs, and the
 * private constructor is reached only with every view present. The first gap raises a
 * NullPointerException naming the absent view's resource.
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

public final class WidgetInfoBlockEnergyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView energyImage;

  @NonNull
  public final ProgressBar energyProgress;

  @NonNull
  public final TextView energyText;

  @NonNull
  public final TextView energyTextMax;

  @NonNull
  public final TextView energyTextSeparator;

  private WidgetInfoBlockEnergyBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView energyImage, @NonNull ProgressBar energyProgress,
      @NonNull TextView energyText, @NonNull TextView energyTextMax,
      @NonNull TextView energyTextSeparator) {
    this.rootView = rootView;
    this.energyImage = energyImage;
    this.energyProgress = energyProgress;
    this.energyText = energyText;
    this.energyTextMax = energyTextMax;
    this.energyTextSeparator = energyTextSeparator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetInfoBlockEnergyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no parent-derived layout params are applied and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetInfoBlockEnergyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the inflated root, which bind needs as its
    // starting point. A given parent still shapes the layout params.
    View root = inflater.inflate(R.layout.widget_info_block_energy, parent, false);
    // attachToParent set to true with a null parent would fail at addView, so callers pair true
    // only with a real parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetInfoBlockEnergyBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // Lookups run image, progress, text, max text, separator. id is reassigned before each one,
      // so a break leaves it pointing at the child that failed.
      id = R.id.energy_image;
      ImageView energyImage = ViewBindings.findChildViewById(rootView, id);
      if (energyImage == null) {
        break missingId;
      }

      id = R.id.energy_progress;
      ProgressBar energyProgress = ViewBindings.findChildViewById(rootView, id);
      if (energyProgress == null) {
        break missingId;
      }

      id = R.id.energy_text;
      TextView energyText = ViewBindings.findChildViewById(rootView, id);
      if (energyText == null) {
        break missingId;
      }

      id = R.id.energy_text_max;
      TextView energyTextMax = ViewBindings.findChildViewById(rootView, id);
      if (energyTextMax == null) {
        break missingId;
      }

      id = R.id.energy_text_separator;
      TextView energyTextSeparator = ViewBindings.findChildViewById(rootView, id);
      if (energyTextSeparator == null) {
        break missingId;
      }

      // The LinearLayout cast happens last, after all five children were found. A root of another
      // type fails here with ClassCastException instead of the missing-id message.
      return new WidgetInfoBlockEnergyBinding((LinearLayout) rootView, energyImage, energyProgress,
          energyText, energyTextMax, energyTextSeparator);
    }
    // Converts the numeric id into its resource name for the message. For example, a missing
    // progress bar is reported by its resource name, not by an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
