/*
 * Binds the admin_go_to_user layout, a LinearLayout with a MaterialButton and an EditText, to
 * typed fields. bind checks the button first and the text field second, and only when both are
 * found does it reach the private constructor. The inflate overloads inflate the layout without
 * attaching it and then optionally add it to the given parent.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanvaria.tornv2301860.R;

/** ViewBinding implementation for admin_go_to_user.xml layout */
public final class AdminGoToUserBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;

    @NonNull @SuppressWarnings("NullableProblems") // Views are never null in a binding
    public final MaterialButton adminGoToUserGo;

    /**
     * Text field found by R.id.admin_go_to_user_id. The binding exposes only the view, so reading
     * and parsing its text is left to callers.
     */
    @NonNull @SuppressWarnings("NullableProblems") // Views are never null in a binding
    public final EditText adminGoToUserId;

    private AdminGoToUserBinding(
            @NonNull LinearLayout rootView,
            @NonNull MaterialButton adminGoToUserGo,
            @NonNull EditText adminGoToUserId) {
        this.rootView = rootView;
        this.adminGoToUserGo = adminGoToUserGo;
        this.adminGoToUserId = adminGoToUserId;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    @SuppressWarnings("ReturnTypeCanBeVoid")
    public static AdminGoToUserBinding inflate(@NonNull LayoutInflater inflater) {
        // Returns a detached root; the caller must add getRoot() to a hierarchy itself.
        return inflate(inflater, null, false);
    }

    /** Inflates the AdminGoToUserBinding from the layout resource R.layout.admin_go_to_user. */
    @NonNull
    @SuppressWarnings("ReturnTypeCanBeVoid")
    public static AdminGoToUserBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // A true attachToParent calls addView on parent, so it must come with a non-null parent or
        // a NullPointerException follows.
        final View view = inflater.inflate(R.layout.admin_go_to_user, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /** Returns a new AdminGoToUserBinding with the inflated view. */
    @NonNull
    public static AdminGoToUserBinding bind(@NonNull View view) {
        // id holds the last looked-up view so a missing one can be reported by name
        int id;
        // The button is checked first, so a layout without either view reports
        // admin_go_to_user_go.
        missingId: {
            id = R.id.admin_go_to_user_go;
            final MaterialButton adminGoToUserGo = ViewBindings.findChildViewById(view, id);
            if (adminGoToUserGo == null) {
                break missingId;
            }

            id = R.id.admin_go_to_user_id;
            final EditText adminGoToUserId = ViewBindings.findChildViewById(view, id);
            if (adminGoToUserId == null) {
                break missingId;
            }

            return new AdminGoToUserBinding((LinearLayout) view, adminGoToUserGo, adminGoToUserId);
        }
        // Resolves the numeric id to its resource name, for instance
        // com.lanvaria.tornv2301860:id/admin_go_to_user_id.
        final String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
