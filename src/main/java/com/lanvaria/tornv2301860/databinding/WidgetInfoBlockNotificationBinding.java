/*
 * Binds a LinearLayout root and four children (two text views and two images) to typed final
 * fields. inflate builds the tree and passes the root to bind. bind looks up each child by id in
 * turn and constructs the instance only when all four exist. Any missing child ends binding with a
 * NullPointerException that names the child's resource, so a returned instance has no null fields.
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

public final class WidgetInfoBlockNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetInfoEventCount;

  @NonNull
  public final ImageView widgetInfoEventIcon;

  @NonNull
  public final TextView widgetInfoMessageCount;

  @NonNull
  public final ImageView widgetInfoMessageIcon;

  private WidgetInfoBlockNotificationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView widgetInfoEventCount, @NonNull ImageView widgetInfoEventIcon,
      @NonNull TextView widgetInfoMessageCount, @NonNull ImageView widgetInfoMessageIcon) {
    this.rootView = rootView;
    this.widgetInfoEventCount = widgetInfoEventCount;
    this.widgetInfoEventIcon = widgetInfoEventIcon;
    this.widgetInfoMessageCount = widgetInfoMessageCount;
    this.widgetInfoMessageIcon = widgetInfoMessageIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetInfoBlockNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root comes back detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetInfoBlockNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated root rather than the parent. Attaching
    // is done explicitly just below, and the parent only guides layout params.
    View root = inflater.inflate(R.layout.widget_info_block_notification, parent, false);
    // A null parent combined with true would fail here, so true must come with a real parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetInfoBlockNotificationBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // The children are checked in the order event count, event icon, message count, message
      // icon. id is reassigned before each lookup, so the first missing child in that order is the
      // one reported.
      id = R.id.widget_info_event_count;
      TextView widgetInfoEventCount = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoEventCount == null) {
        break missingId;
      }

      id = R.id.widget_info_event_icon;
      ImageView widgetInfoEventIcon = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoEventIcon == null) {
        break missingId;
      }

      id = R.id.widget_info_message_count;
      TextView widgetInfoMessageCount = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoMessageCount == null) {
        break missingId;
      }

      id = R.id.widget_info_message_icon;
      ImageView widgetInfoMessageIcon = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoMessageIcon == null) {
        break missingId;
      }

      // The LinearLayout cast is deferred to this point. If the root is another type but has all
      // four children, the result is ClassCastException rather than a missing-id error.
      return new WidgetInfoBlockNotificationBinding((LinearLayout) rootView, widgetInfoEventCount,
          widgetInfoEventIcon, widgetInfoMessageCount, widgetInfoMessageIcon);
    }
    // id still holds the failed lookup because break skipped every later assignment.
    // getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
