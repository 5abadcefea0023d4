/*
 * Binds the widget_events layout, a LinearLayout with one ListView. With only one view to find,
 * bind skips the labeled block the other bindings use and checks the lookup directly. It throws a
 * NullPointerException named after events_list_view when that view is absent.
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

/** ViewBinding implementation for widget_events.xml layout */
public final class WidgetEventsBinding implements ViewBinding {
  /**
   * The LinearLayout passed to bind; getRoot returns it.
   */
  @NonNull private final LinearLayout rootView;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final ListView eventsListView;

  private WidgetEventsBinding(@NonNull LinearLayout rootView, @NonNull ListView eventsListView) {
    this.rootView = rootView;
    this.eventsListView = eventsListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static WidgetEventsBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached root, whose XML layout params are not applied until a caller adds it.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the WidgetEventsBinding from the layout resource R.layout.widget_events.
   */
  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static WidgetEventsBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // false keeps view the layout root that bind casts. Attaching afterwards requires a non-null
    // parent.
    final View view = inflater.inflate(R.layout.widget_events, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /** Returns a new WidgetEventsBinding with the inflated view. */
  @NonNull
  public static WidgetEventsBinding bind(@NonNull View rootView) {
    // The lookup returns null when no view with this id exists under the root, which leads to the
    // exception below.
    final ListView eventsListView = ViewBindings.findChildViewById(rootView, R.id.events_list_view);
    if (eventsListView == null) {
      final String missingId = rootView.getResources().getResourceName(R.id.events_list_view);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast comes after the lookup, so a root that is not a LinearLayout fails with
    // ClassCastException even when the list was found.
    return new WidgetEventsBinding((LinearLayout) rootView, eventsListView);
  }
}
