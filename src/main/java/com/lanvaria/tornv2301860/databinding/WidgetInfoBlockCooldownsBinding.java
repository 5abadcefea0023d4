/*
 * Binds a LinearLayout root and its three image children to typed final fields. inflate builds the
 * view tree from the layout and passes its root to bind. bind checks the three ids in order, and
 * the private constructor receives only views that were all found. If any child is absent, binding
 * ends with a NullPointerException that names the missing id's resource.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvaria.tornv2301860.R;

public final class WidgetInfoBlockCooldownsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView widgetInfoCooldownBooster;

  @NonNull
  public final ImageView widgetInfoCooldownDrug;

  @NonNull
  public final ImageView widgetInfoCooldownMedical;

  private WidgetInfoBlockCooldownsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView widgetInfoCooldownBooster, @NonNull ImageView widgetInfoCooldownDrug,
      @NonNull ImageView widgetInfoCooldownMedical) {
    this.rootView = rootView;
    this.widgetInfoCooldownBooster = widgetInfoCooldownBooster;
    this.widgetInfoCooldownDrug = widgetInfoCooldownDrug;
    this.widgetInfoCooldownMedical = widgetInfoCooldownMedical;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetInfoBlockCooldownsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching, so the caller gets a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetInfoBlockCooldownsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here means inflate returns the new root rather than the parent. Any attaching
    // happens explicitly on the next line.
    View root = inflater.inflate(R.layout.widget_info_block_cooldowns, parent, false);
    // When this is true, parent must be non-null, because it is dereferenced directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetInfoBlockCooldownsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // The three ids are checked in the order booster, drug, medical. When several are missing,
      // the earliest one in this order is the one reported.
      id = R.id.widget_info_cooldown_booster;
      ImageView widgetInfoCooldownBooster = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoCooldownBooster == null) {
        break missingId;
      }

      id = R.id.widget_info_cooldown_drug;
      ImageView widgetInfoCooldownDrug = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoCooldownDrug == null) {
        break missingId;
      }

      id = R.id.widget_info_cooldown_medical;
      ImageView widgetInfoCooldownMedical = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoCooldownMedical == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups succeed. A non-LinearLayout root that has
      // all three children therefore fails with ClassCastException rather than a missing-id error.
      return new WidgetInfoBlockCooldownsBinding((LinearLayout) rootView,
          widgetInfoCooldownBooster, widgetInfoCooldownDrug, widgetInfoCooldownMedical);
    }
    // id still holds the value assigned just before the failed lookup, because break skips every
    // later assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
