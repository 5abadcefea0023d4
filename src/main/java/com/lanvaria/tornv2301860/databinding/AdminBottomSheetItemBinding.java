/*
 * Binds one admin_bottom_sheet_item row: a LinearLayout root with a divider LinearLayout, an icon
 * and two TextViews. bind resolves the four children in a fixed order and builds the object only
 * if all of them exist. A row layout lacking any of them therefore fails at once with that id's
 * name instead of producing a half-filled binding. The two inflate overloads differ only in
 * whether a parent is supplied.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvaria.tornv2301860.R;

/** ViewBinding implementation for admin_bottom_sheet_item.xml layout */
public final class AdminBottomSheetItemBinding implements ViewBinding {
    /**
     * Root of the row, returned by getRoot; it is the view bind was given, cast to LinearLayout.
     */
    @NonNull private final LinearLayout rootView;

    /**
     * A child LinearLayout found by its own id, distinct from rootView.
     */
    @NonNull @SuppressWarnings("NullableProblems") // Views are never null in a binding
    public final LinearLayout adminItemDivider;

    @NonNull @SuppressWarnings("NullableProblems") // Views are never null in a binding
    public final ImageView adminItemIcon;

    @NonNull @SuppressWarnings("NullableProblems") // Views are never null in a binding
    public final TextView adminItemName;

    /**
     * Second text view, looked up after adminItemName, so it is searched only when the first three
     * were found.
     */
    @NonNull @SuppressWarnings("NullableProblems") // Views are never null in a binding
    public final TextView adminItemNameDetails;

    private AdminBottomSheetItemBinding(
            @NonNull LinearLayout rootView,
            @NonNull LinearLayout adminItemDivider,
            @NonNull ImageView adminItemIcon,
            @NonNull TextView adminItemName,
            @NonNull TextView adminItemNameDetails) {
        this.rootView = rootView;
        this.adminItemDivider = adminItemDivider;
        this.adminItemIcon = adminItemIcon;
        this.adminItemName = adminItemName;
        this.adminItemNameDetails = adminItemNameDetails;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    @SuppressWarnings("ReturnTypeCanBeVoid")
    public static AdminBottomSheetItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the layout params written in the row's XML are not applied until the
        // root is added to some ViewGroup.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the AdminBottomSheetItemBinding from the layout resource R.layout.admin_bottom_sheet_item.
     */
    @NonNull
    @SuppressWarnings("ReturnTypeCanBeVoid")
    public static AdminBottomSheetItemBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // parent is still passed so the root gets layout params from it, while false keeps the
        // returned view the row's own root.
        final View view = inflater.inflate(R.layout.admin_bottom_sheet_item, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /** Returns a new AdminBottomSheetItemBinding with the inflated view. */
    @NonNull
    public static AdminBottomSheetItemBinding bind(@NonNull View view) {
        // id holds the last looked-up view so a missing one can be reported by name
        int id;
        // Lookup order is divider, icon, name, details. For a layout lacking both icon and
        // details, the break happens at the icon and the message names admin_item_icon.
        missingId: {
            id = R.id.admin_item_divider;
            final LinearLayout adminItemDivider = ViewBindings.findChildViewById(view, id);
            if (adminItemDivider == null) {
                break missingId;
            }

            id = R.id.admin_item_icon;
            final ImageView adminItemIcon = ViewBindings.findChildViewById(view, id);
            if (adminItemIcon == null) {
                break missingId;
            }

            id = R.id.admin_item_name;
            final TextView adminItemName = ViewBindings.findChildViewById(view, id);
            if (adminItemName == null) {
                break missingId;
            }

            id = R.id.admin_item_name_details;
            final TextView adminItemNameDetails = ViewBindings.findChildViewById(view, id);
            if (adminItemNameDetails == null) {
                break missingId;
            }

            return new AdminBottomSheetItemBinding((LinearLayout) view, adminItemDivider, adminItemIcon,
                    adminItemName, adminItemNameDetails);
        }
        // Each break follows its own assignment, so id here is the id of the lookup that failed.
        final String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
