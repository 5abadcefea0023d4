/*
 * Binds the admin_bottom_sheet layout, a LinearLayout holding a ListView and a title TextView, to
 * typed fields. inflate builds the tree and hands it to bind. bind must find admin_list and then
 * admin_title by id before the private constructor runs, and otherwise throws a
 * NullPointerException naming the first id it could not find.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvaria.tornv2301860.R;

/** ViewBinding implementation for admin_bottom_sheet.xml layout */
public final class AdminBottomSheetBinding implements ViewBinding {
    /**
     * The same object as the view passed to bind, cast to LinearLayout; getRoot returns it.
     */
    @NonNull private final LinearLayout rootView;

    /**
     * Found by R.id.admin_list and assigned only after a successful lookup, so callers need no
     * null check.
     */
    @NonNull @SuppressWarnings("NullableProblems") // Views are never null in a binding
    public final ListView adminList;

    @NonNull @SuppressWarnings("NullableProblems") // Views are never null in a binding
    public final TextView adminTitle;

    private AdminBottomSheetBinding(
            @NonNull LinearLayout rootView, @NonNull ListView adminList, @NonNull TextView adminTitle) {
        this.rootView = rootView;
        this.adminList = adminList;
        this.adminTitle = adminTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    @SuppressWarnings("ReturnTypeCanBeVoid")
    public static AdminBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attachment, leaving the caller to place getRoot()
        // itself.
        return inflate(inflater, null, false);
    }

    /** Inflates the AdminBottomSheetBinding from the layout resource R.layout.admin_bottom_sheet. */
    @NonNull
    @SuppressWarnings("ReturnTypeCanBeVoid")
    public static AdminBottomSheetBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // Inflating with attach false returns the layout root rather than parent. Attaching
        // afterwards with addView needs parent to be non-null.
        final View view = inflater.inflate(R.layout.admin_bottom_sheet, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /** Returns a new AdminBottomSheetBinding with the inflated view. */
    @NonNull
    public static AdminBottomSheetBinding bind(@NonNull View view) {
        // id holds the last looked-up view so a missing one can be reported by name
        int id;
        // If admin_list is absent, the block breaks with id equal to R.id.admin_list, and
        // admin_title is never looked up.
        missingId: {
            id = R.id.admin_list;
            final ListView adminList = ViewBindings.findChildViewById(view, id);
            if (adminList == null) {
                break missingId;
            }

            id = R.id.admin_title;
            final TextView adminTitle = ViewBindings.findChildViewById(view, id);
            if (adminTitle == null) {
                break missingId;
            }

            return new AdminBottomSheetBinding((LinearLayout) view, adminList, adminTitle);
        }
        // The id left by the last assignment is turned into its resource name for the exception
        // text.
        final String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
