/*
 * Wraps a layout whose root is a LinearLayout and exposes that root's icon and two text children
 * as typed final fields. Both inflate overloads end in bind. bind looks up each child by id in a
 * fixed order and calls the private constructor only once all three are found, so every instance
 * holds non-null views. The first child it cannot find stops binding with a NullPointerException
 * that carries that id's resource name.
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

public final class WidgetEventsItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView widgetBaseItemIcon;

  @NonNull
  public final TextView widgetBaseItemText;

  @NonNull
  public final TextView widgetBaseItemTime;

  /**
   * Holds the same object as rootView, because bind passes the root cast to LinearLayout for both
   * constructor arguments.
   */
  @NonNull
  public final LinearLayout widgetEventsItem;

  private WidgetEventsItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView widgetBaseItemIcon, @NonNull TextView widgetBaseItemText,
      @NonNull TextView widgetBaseItemTime, @NonNull LinearLayout widgetEventsItem) {
    this.rootView = rootView;
    this.widgetBaseItemIcon = widgetBaseItemIcon;
    this.widgetBaseItemText = widgetBaseItemText;
    this.widgetBaseItemTime = widgetBaseItemTime;
    this.widgetEventsItem = widgetEventsItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetEventsItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout params from, and the returned root
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetEventsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout's own root rather than the
    // parent. The parent still lets the inflater build matching layout params, and attaching is
    // done by the addView call below.
    View root = inflater.inflate(R.layout.widget_events_item, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetEventsItemBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error message.
    int id;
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

      // The cast throws ClassCastException if the root is not a LinearLayout. In this class that
      // check runs only after all three children were found.
      LinearLayout widgetEventsItem = (LinearLayout) rootView;

      return new WidgetEventsItemBinding((LinearLayout) rootView, widgetBaseItemIcon,
          widgetBaseItemText, widgetBaseItemTime, widgetEventsItem);
    }
    // Reached only through a break, with id holding the lookup that failed. For example, if the
    // icon is found but the text view is not, the message names the text view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
