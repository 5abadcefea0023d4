package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvaria.tornv2301860.R;

/** ViewBinding implementation for tab_item.xml layout */
public final class TabItemBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final View dividerEnd;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final View dividerStart;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final ConstraintLayout navTab;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final AppCompatTextView tabLabel;

  /**
   * Private: only bind builds instances; navTab and rootView are the same object.
   */
  private TabItemBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull View dividerEnd,
      @NonNull View dividerStart,
      @NonNull ConstraintLayout navTab,
      @NonNull AppCompatTextView tabLabel) {
    this.rootView = rootView;
    this.dividerEnd = dividerEnd;
    this.dividerStart = dividerStart;
    this.navTab = navTab;
    this.tabLabel = tabLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached, with no parent.
   */
  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static TabItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the TabItemBinding from the layout resource R.layout.tab_item.
   */
  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static TabItemBinding inflate(
      @NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent,
      final boolean attachToParent) {
    // attach false returns the layout root, which bind casts; parent only supplies layout params
    // until addView. attachToParent true needs a non-null parent.
    final View view = inflater.inflate(R.layout.tab_item, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /** Returns a new TabItemBinding with the inflated view. */
  @NonNull
  public static TabItemBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name
    int id;
    // Lookup order is divider_end, divider_start, tab_label; the first missing one is the id
    // reported.
    missingId: {
      id = R.id.divider_end;
      final View dividerEnd = ViewBindings.findChildViewById(rootView, id);
      if (dividerEnd == null) {
        break missingId;
      }

      id = R.id.divider_start;
      final View dividerStart = ViewBindings.findChildViewById(rootView, id);
      if (dividerStart == null) {
        break missingId;
      }

      // navTab is the root itself, so it gets no lookup and can never be missing; a
      // non-ConstraintLayout root throws ClassCastException here.
      final ConstraintLayout navTab = (ConstraintLayout) rootView;

      id = R.id.tab_label;
      final AppCompatTextView tabLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabLabel == null) {
        break missingId;
      }

      // Passes the same ConstraintLayout as both root and navTab.
      return new TabItemBinding((ConstraintLayout) rootView, dividerEnd, dividerStart, navTab,
          tabLabel);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
