/*
 * Holds typed references to the views of the widget_info_layout_2 layout, so callers do not repeat
 * id lookups. Both inflate overloads end in bind, and bind can also be called on a root that is
 * already inflated. bind resolves four child views by id and throws as soon as one is absent. The
 * resulting object never changes and exposes its root through getRoot.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvaria.tornv2301860.R;

public final class WidgetInfoLayout2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout infoWidgetData;

  @NonNull
  public final GridLayout widgetInfoGrid;

  @NonNull
  public final TextView widgetInfoUpdateText;

  @NonNull
  public final LinearLayout widgetInfoUpdatesWrapper;

  private WidgetInfoLayout2Binding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout infoWidgetData, @NonNull GridLayout widgetInfoGrid,
      @NonNull TextView widgetInfoUpdateText, @NonNull LinearLayout widgetInfoUpdatesWrapper) {
    this.rootView = rootView;
    this.infoWidgetData = infoWidgetData;
    this.widgetInfoGrid = widgetInfoGrid;
    this.widgetInfoUpdateText = widgetInfoUpdateText;
    this.widgetInfoUpdatesWrapper = widgetInfoUpdatesWrapper;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetInfoLayout2Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must add getRoot() to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetInfoLayout2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView afterwards makes inflate return the layout root
    // rather than the parent, which bind needs; parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.widget_info_layout_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetInfoLayout2Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores its id in id before searching, so a break leaves id naming the first view
    // that was not found; later lookups are skipped.
    missingId: {
      id = R.id.info_widget_data;
      LinearLayout infoWidgetData = ViewBindings.findChildViewById(rootView, id);
      if (infoWidgetData == null) {
        break missingId;
      }

      id = R.id.widget_info_grid;
      GridLayout widgetInfoGrid = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoGrid == null) {
        break missingId;
      }

      id = R.id.widget_info_update_text;
      TextView widgetInfoUpdateText = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoUpdateText == null) {
        break missingId;
      }

      id = R.id.widget_info_updates_wrapper;
      LinearLayout widgetInfoUpdatesWrapper = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoUpdatesWrapper == null) {
        break missingId;
      }

      return new WidgetInfoLayout2Binding((LinearLayout) rootView, infoWidgetData, widgetInfoGrid,
          widgetInfoUpdateText, widgetInfoUpdatesWrapper);
    }
    // Turns the integer id into a readable resource name in the form package:id/name, for example
    // the widget_info_grid entry when the grid is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
