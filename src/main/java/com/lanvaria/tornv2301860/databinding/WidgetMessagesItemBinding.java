/*
 * Binds the widget_messages_item layout: a LinearLayout root holding an icon, a text view and a
 * time view. Inflating through either overload ends in bind, which looks the three children up in
 * order and throws naming the first one absent. The root is reachable both through getRoot and
 * through the public widgetMessagesItem field, which hold the same object.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvaria.tornv2301860.R;

public final class WidgetMessagesItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView widgetBaseItemIcon;

  @NonNull
  public final TextView widgetBaseItemText;

  @NonNull
  public final TextView widgetBaseItemTime;

  /**
   * Identical to rootView; bind assigns it from the root without a lookup, so it is always present
   * once the cast succeeds.
   */
  @NonNull
  public final LinearLayout widgetMessagesItem;

  private WidgetMessagesItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView widgetBaseItemIcon, @NonNull TextView widgetBaseItemText,
      @NonNull TextView widgetBaseItemTime, @NonNull LinearLayout widgetMessagesItem) {
    this.rootView = rootView;
    this.widgetBaseItemIcon = widgetBaseItemIcon;
    this.widgetBaseItemText = widgetBaseItemText;
    this.widgetBaseItemTime = widgetBaseItemTime;
    this.widgetMessagesItem = widgetMessagesItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetMessagesItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; placing the root is up to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetMessagesItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the inflated root that bind needs; addView then
    // attaches it only when asked and fails on a null parent.
    View root = inflater.inflate(R.layout.widget_messages_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetMessagesItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step writes its id before searching, so a break leaves id naming the first missing
    // child and skips the remaining lookups.
    missingId: {
      id = R.id.widget_base_item_icon;
      ImageView widgetBaseItemIcon = ViewBindings.findChildViewById(rootView, id);
      if (widgetBaseItemIcon == null) {
        break missingId;
      }

      id = R.id.widget_base_item_text;
      TextView widgetBaseItemText = ViewBindings.findChildViewById(rootView, id);
      if (widgetBaseItemText == null) {
        break missingId;
      }

      id = R.id.widget_base_item_time;
      TextView widgetBaseItemTime = ViewBindings.findChildViewById(rootView, id);
      if (widgetBaseItemTime == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if the layout's top element is not a
      // LinearLayout, so no binding is built for a mismatched root.
      LinearLayout widgetMessagesItem = (LinearLayout) rootView;

      return new WidgetMessagesItemBinding((LinearLayout) rootView, widgetBaseItemIcon,
          widgetBaseItemText, widgetBaseItemTime, widgetMessagesItem);
    }
    // For example, with icon and text found but no time view, id is left at widget_base_item_time
    // and the message shows its package:id/name resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
