/*
 * Binds the url_manager layout: a ConstraintLayout with four MaterialButtons, a TextInputLayout
 * and the TextInputEditText inside it. inflate produces the tree, and bind resolves six ids in
 * field order. It builds the object only when all six are present and otherwise throws a
 * NullPointerException naming the first id not found. The binding holds views only; behaviour for
 * the buttons and field is set up by whoever holds the instance.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lanvaria.tornv2301860.R;

/** ViewBinding implementation for url_manager.xml layout */
public final class UrlManagerBinding implements ViewBinding {
  /**
   * Cast from the view passed to bind and returned by getRoot.
   */
  @NonNull private final ConstraintLayout rootView;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final MaterialButton urlManagerButtonGo;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final MaterialButton urlManagerClose;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final MaterialButton urlManagerCopyLink;

  /**
   * The outer text input container, bound separately from the edit text it holds.
   */
  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final TextInputLayout urlManagerField;

  /**
   * The editable field inside urlManagerField, with its own id; the entered text lives in this
   * view, not in the container.
   */
  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final TextInputEditText urlManagerFieldUrl;

  @NonNull
  @SuppressWarnings("NullableProblems")
  // Views are never null in a binding
  public final MaterialButton urlManagerOpenInNewTab;

  /**
   * Private so that instances come only from bind. The argument order matches both the field order
   * and the order of lookups.
   */
  private UrlManagerBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton urlManagerButtonGo, @NonNull MaterialButton urlManagerClose,
      @NonNull MaterialButton urlManagerCopyLink, @NonNull TextInputLayout urlManagerField,
      @NonNull TextInputEditText urlManagerFieldUrl,
      @NonNull MaterialButton urlManagerOpenInNewTab) {
    this.rootView = rootView;
    this.urlManagerButtonGo = urlManagerButtonGo;
    this.urlManagerClose = urlManagerClose;
    this.urlManagerCopyLink = urlManagerCopyLink;
    this.urlManagerField = urlManagerField;
    this.urlManagerFieldUrl = urlManagerFieldUrl;
    this.urlManagerOpenInNewTab = urlManagerOpenInNewTab;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static UrlManagerBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached root with no parent layout params, for a caller that adds it elsewhere.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the UrlManagerBinding from the layout resource R.layout.url_manager.
   */
  @NonNull
  @SuppressWarnings("ReturnTypeCanBeVoid")
  public static UrlManagerBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // attach false keeps the returned view the layout root that bind casts. parent must be
    // non-null when attachToParent is true.
    final View view = inflater.inflate(R.layout.url_manager, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /** Returns a new UrlManagerBinding with the inflated view. */
  @NonNull
  public static UrlManagerBinding bind(@NonNull View view) {
    // id holds the last looked-up view so a missing one can be reported by name
    int id;
    // Six lookups, each followed by a break on null. For example, if only url_manager_field_url is
    // absent, the first four pass and the exception names url_manager_field_url.
    missingId: {
      id = R.id.url_manager_button_go;
      final MaterialButton urlManagerButtonGo = ViewBindings.findChildViewById(view, id);
      if (urlManagerButtonGo == null) {
        break missingId;
      }

      id = R.id.url_manager_close;
      final MaterialButton urlManagerClose = ViewBindings.findChildViewById(view, id);
      if (urlManagerClose == null) {
        break missingId;
      }

      id = R.id.url_manager_copy_link;
      final MaterialButton urlManagerCopyLink = ViewBindings.findChildViewById(view, id);
      if (urlManagerCopyLink == null) {
        break missingId;
      }

      // The container is looked up before its edit text, and both must exist since either null
      // breaks out.
      id = R.id.url_manager_field;
      final TextInputLayout urlManagerField = ViewBindings.findChildViewById(view, id);
      if (urlManagerField == null) {
        break missingId;
      }

      id = R.id.url_manager_field_url;
      final TextInputEditText urlManagerFieldUrl = ViewBindings.findChildViewById(view, id);
      if (urlManagerFieldUrl == null) {
        break missingId;
      }

      id = R.id.url_manager_open_in_new_tab;
      final MaterialButton urlManagerOpenInNewTab = ViewBindings.findChildViewById(view, id);
      if (urlManagerOpenInNewTab == null) {
        break missingId;
      }

      return new UrlManagerBinding((ConstraintLayout) view, urlManagerButtonGo, urlManagerClose,
          urlManagerCopyLink, urlManagerField, urlManagerFieldUrl, urlManagerOpenInNewTab);
    }
    // id is the last assigned value, the one whose lookup failed.
    final String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
