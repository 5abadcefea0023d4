/*
 * Binds the widget_messages layout, whose LinearLayout root must contain a ListView with the id
 * messages_list_view. Both inflate overloads end in bind, which resolves that one view and throws
 * a NullPointerException if it is absent, so every binding returned has both fields set.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvaria.tornv2301860.R;

public final class WidgetMessagesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView messagesListView;

  private WidgetMessagesBinding(@NonNull LinearLayout rootView,
      @NonNull ListView messagesListView) {
    this.rootView = rootView;
    this.messagesListView = messagesListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, leaving the caller to add getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root for bind; it is added to parent
    // only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.widget_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetMessagesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // If the list view is absent the break skips construction, leaving id set to
    // messages_list_view for the error path.
    missingId: {
      id = R.id.messages_list_view;
      ListView messagesListView = ViewBindings.findChildViewById(rootView, id);
      if (messagesListView == null) {
        break missingId;
      }

      return new WidgetMessagesBinding((LinearLayout) rootView, messagesListView);
    }
    // The integer id becomes a package:id/name string so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
