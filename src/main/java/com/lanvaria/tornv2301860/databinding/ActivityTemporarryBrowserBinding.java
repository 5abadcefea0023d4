/*
 * Wraps the activity_temporarry_browser layout so callers reach its WebView and Button through
 * typed fields. Both inflate overloads build the view tree and pass it to bind. bind looks up each
 * child by id and calls the private constructor only when every lookup succeeded, so an instance
 * never holds a null view.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvaria.tornv2301860.R;

/** ViewBinding implementation for activity_temporarry_browser.xml layout */
public final class ActivityTemporarryBrowserBinding implements ViewBinding {
    /**
     * Cast from the view given to bind, so a root that is not a ConstraintLayout fails with
     * ClassCastException.
     */
    @NonNull private final ConstraintLayout rootView;

    @NonNull @SuppressWarnings("NullableProblems") // Views are never null in a binding
    public final WebView createAccountWebview;

    @NonNull @SuppressWarnings("NullableProblems") // Views are never null in a binding
    public final Button goToLogin;

    private ActivityTemporarryBrowserBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull WebView createAccountWebview,
            @NonNull Button goToLogin) {
        this.rootView = rootView;
        this.createAccountWebview = createAccountWebview;
        this.goToLogin = goToLogin;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    @SuppressWarnings("ReturnTypeCanBeVoid")
    public static ActivityTemporarryBrowserBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a parent and stays detached until
        // the caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    /** Inflates the ActivityTemporarryBrowserBinding from the layout resource R.layout.activity_temporarry_browser. */
    @NonNull
    @SuppressWarnings("ReturnTypeCanBeVoid")
    public static ActivityTemporarryBrowserBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // Passing false keeps the returned view the layout's own root, which bind needs. A true
        // attachToParent then calls addView on parent, so it needs a non-null parent.
        final View view = inflater.inflate(R.layout.activity_temporarry_browser, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /** Returns a new ActivityTemporarryBrowserBinding with the inflated view. */
    @NonNull
    public static ActivityTemporarryBrowserBinding bind(@NonNull View view) {
        // id holds the last looked-up view so a missing one can be reported by name
        int id;
        // A failed lookup breaks to the error path with id still naming that view. Lookups run in
        // field order, so only the first absent view is reported.
        missingId: {
            id = R.id.create_account_webview;
            final WebView createAccountWebview = ViewBindings.findChildViewById(view, id);
            if (createAccountWebview == null) {
                break missingId;
            }

            id = R.id.go_to_login;
            final Button goToLogin = ViewBindings.findChildViewById(view, id);
            if (goToLogin == null) {
                break missingId;
            }

            return new ActivityTemporarryBrowserBinding((ConstraintLayout) view, createAccountWebview, goToLogin);
        }
        // getResourceName gives the full name, such as com.lanvaria.tornv2301860:id/go_to_login,
        // for the exception text.
        final String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
