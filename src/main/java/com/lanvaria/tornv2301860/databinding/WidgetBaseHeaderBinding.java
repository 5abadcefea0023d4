/*
 * Binds the widget_base_header layout, a RelativeLayout holding a header LinearLayout, an
 * ImageView and a title TextView. bind looks up the three ids in turn and constructs the binding
 * only when each was found. Otherwise it throws a NullPointerException named after the first id
 * not found. The dark variant uses the same three ids but binds widget_base_open_app as a Button.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvaria.tornv2301860.R;

/** ViewBinding implementation for widget_base_header.xml layout */
public final class WidgetBaseHeaderBinding implements ViewBinding {
  /**
   * The RelativeLayout root, distinct from widgetBaseHeader, which is a child found by id.
   */
  @NonNull private final RelativeLayout rootView;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final LinearLayout widgetBaseHeader;

  /**
   * Typed as ImageView here but as Button in the dark header, so only View methods are common to
   * the two.
   */
  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final ImageView widgetBaseOpenApp;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final TextView widgetBaseTitle;

  private WidgetBaseHeaderBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout widgetBaseHeader, @NonNull ImageView widgetBaseOpenApp,
      @NonNull TextView widgetBaseTitle) {
    this.rootView = rootView;
    this.widgetBaseHeader = widgetBaseHeader;
    this.widgetBaseOpenApp = widgetBaseOpenApp;
    this.widgetBaseTitle = widgetBaseTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static WidgetBaseHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout params are not applied until the caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the WidgetBaseHeaderBinding from the layout resource R.layout.widget_base_header.
   */
  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static WidgetBaseHeaderBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // false keeps view the header's root, so bind can cast it to RelativeLayout.
    final View view = inflater.inflate(R.layout.widget_base_header, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /** Returns a new WidgetBaseHeaderBinding with the inflated view. */
  @NonNull
  public static WidgetBaseHeaderBinding bind(@NonNull View view) {
    // id holds the last looked-up view so a missing one can be reported by name
    int id;
    // The lookup order is header, open-app, title, so an absent title is reported only after the
    // first two succeed.
    missingId: {
      id = R.id.widget_base_header;
      final LinearLayout widgetBaseHeader = ViewBindings.findChildViewById(view, id);
      if (widgetBaseHeader == null) {
        break missingId;
      }

      id = R.id.widget_base_open_app;
      final ImageView widgetBaseOpenApp = ViewBindings.findChildViewById(view, id);
      if (widgetBaseOpenApp == null) {
        break missingId;
      }

      id = R.id.widget_base_title;
      final TextView widgetBaseTitle = ViewBindings.findChildViewById(view, id);
      if (widgetBaseTitle == null) {
        break missingId;
      }

      return new WidgetBaseHeaderBinding((RelativeLayout) view, widgetBaseHeader, widgetBaseOpenApp,
          widgetBaseTitle);
    }
    // Resource name of the id whose lookup failed, used in the exception text.
    final String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
