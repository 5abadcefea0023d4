/*
 * Wraps the list_popup_window_item layout, whose root is itself a TextView with no child views to
 * find. bind does no id lookups and only casts the given view, so getRoot is the sole accessor.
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

/** ViewBinding implementation for list_popup_window_item.xml layout */
public final class ListPopupWindowItemBinding implements ViewBinding {
  /**
   * The whole item; there are no other fields because nothing else in the layout is bound.
   */
  @NonNull private final TextView rootView;

  private ListPopupWindowItemBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static ListPopupWindowItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the ListPopupWindowItemBinding from the layout resource R.layout.list_popup_window_item.
   */
  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static ListPopupWindowItemBinding inflate(
      @NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent,
      final boolean attachToParent) {
    final View view = inflater.inflate(R.layout.list_popup_window_item, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /** Returns a new ListPopupWindowItemBinding with the inflated view. */
  @NonNull
  public static ListPopupWindowItemBinding bind(@NonNull View rootView) {
    // The check is explicit despite @NonNull, because the annotation alone does not stop a null
    // argument at run time.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A view that is not a TextView fails here with ClassCastException.
    return new ListPopupWindowItemBinding((TextView) rootView);
  }
}
