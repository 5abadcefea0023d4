/*
 * Wraps the widget_error_message layout, whose root is a single TextView. bind does no lookups: it
 * casts the given view and stores that same object both as the root and as widgetErrorMessage.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvaria.tornv2301860.R;

/** ViewBinding implementation for widget_error_message.xml layout */
public final class WidgetErrorMessageBinding implements ViewBinding {
  @NonNull private final TextView rootView;

  /**
   * The same object as rootView, so setting text through either reference changes the one view.
   */
  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final TextView widgetErrorMessage;

  private WidgetErrorMessageBinding(@NonNull TextView rootView,
      @NonNull TextView widgetErrorMessage) {
    this.rootView = rootView;
    this.widgetErrorMessage = widgetErrorMessage;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    // Returns the TextView that widgetErrorMessage also refers to.
    return rootView;
  }

  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static WidgetErrorMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the WidgetErrorMessageBinding from the layout resource R.layout.widget_error_message.
   */
  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static WidgetErrorMessageBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View view = inflater.inflate(R.layout.widget_error_message, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /** Returns a new WidgetErrorMessageBinding with the inflated view. */
  @NonNull
  public static WidgetErrorMessageBinding bind(@NonNull View rootView) {
    // A run-time check, since @NonNull only guides tools and does not reject null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the message view, so no child search happens. A view that is not a
    // TextView throws ClassCastException here.
    final TextView widgetErrorMessage = (TextView) rootView;
    return new WidgetErrorMessageBinding(widgetErrorMessage, widgetErrorMessage);
  }
}
