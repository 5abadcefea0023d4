/*
 * Binds the widget_base_header_dark layout with the same ids as the light header, but with a
 * Button for widget_base_open_app. inflate builds the tree, and bind finds header, open-app and
 * title in that order, building the object only when all three exist. Code that handles both
 * headers gets two unrelated binding types, so it reaches the fields through each class
 * separately.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvaria.tornv2301860.R;

/** ViewBinding implementation for widget_base_header_dark.xml layout */
public final class WidgetBaseHeaderDarkBinding implements ViewBinding {
  /**
   * Layout root from bind, cast to RelativeLayout; getRoot returns it.
   */
  @NonNull private final RelativeLayout rootView;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final LinearLayout widgetBaseHeader;

  /**
   * A Button here rather than an ImageView. If the layout holds another type under this id, the
   * assignment from findChildViewById fails with ClassCastException.
   */
  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final Button widgetBaseOpenApp;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final TextView widgetBaseTitle;

  private WidgetBaseHeaderDarkBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout widgetBaseHeader, @NonNull Button widgetBaseOpenApp,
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
  public static WidgetBaseHeaderDarkBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the WidgetBaseHeaderDarkBinding from the layout resource R.layout.widget_base_header_dark.
   */
  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static WidgetBaseHeaderDarkBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // parent supplies layout params only. Attaching happens separately below and needs parent to
    // be non-null.
    final View view = inflater.inflate(R.layout.widget_base_header_dark, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /** Returns a new WidgetBaseHeaderDarkBinding with the inflated view. */
  @NonNull
  public static WidgetBaseHeaderDarkBinding bind(@NonNull View view) {
    // id holds the last looked-up view so a missing one can be reported by name
    int id;
    // Each null result breaks here with id naming that view, and none of the later lookups run.
    missingId: {
      id = R.id.widget_base_header;
      final LinearLayout widgetBaseHeader = ViewBindings.findChildViewById(view, id);
      if (widgetBaseHeader == null) {
        break missingId;
      }

      id = R.id.widget_base_open_app;
      final Button widgetBaseOpenApp = ViewBindings.findChildViewById(view, id);
      if (widgetBaseOpenApp == null) {
        break missingId;
      }

      id = R.id.widget_base_title;
      final TextView widgetBaseTitle = ViewBindings.findChildViewById(view, id);
      if (widgetBaseTitle == null) {
        break missingId;
      }

      return new WidgetBaseHeaderDarkBinding((RelativeLayout) view, widgetBaseHeader,
          widgetBaseOpenApp, widgetBaseTitle);
    }
    // Turns the failed id into a name like com.lanvaria.tornv2301860:id/widget_base_title for the
    // message.
    final String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
