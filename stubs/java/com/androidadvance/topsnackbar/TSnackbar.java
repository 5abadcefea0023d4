/* Stand-in for TSnackbar (com.androidadvance:topsnackbar), which no registry serves: a message bar shown at the top of the screen. */
package com.androidadvance.topsnackbar;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public final class TSnackbar {
    public static final int LENGTH_INDEFINITE = -2;

    private final ViewGroup parent;
    private final FrameLayout view;
    private final TextView text;
    private int duration;

    private TSnackbar(ViewGroup parent, CharSequence message, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new FrameLayout(parent.getContext());
        text = new TextView(parent.getContext());
        // The library's text view; its id is merged into the app's ids.
        text.setId(com.lanvaria.tornv2301860.R.id.snackbar_text);
        text.setText(message);
        text.setGravity(Gravity.CENTER_VERTICAL);
        view.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The bar goes over the content of the screen that shows the given view. */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        return new TSnackbar((ViewGroup) view.getRootView().findViewById(android.R.id.content), text, duration);
    }

    /** Colours the action button's text; this bar gets no action button from its callers. */
    public TSnackbar setActionTextColor(int color) {
        return this;
    }

    public TSnackbar setIconLeft(int drawableRes, float sizeDp) {
        Drawable icon = ContextCompat.getDrawable(parent.getContext(), drawableRes);
        if (icon != null) {
            int size = Math.round(sizeDp * parent.getResources().getDisplayMetrics().density);
            icon.setBounds(0, 0, size, size);
        }
        text.setCompoundDrawables(icon, null, null, null);
        return this;
    }

    public TSnackbar setIconPadding(int padding) {
        text.setCompoundDrawablePadding(padding);
        return this;
    }

    public View getView() {
        return view;
    }

    /** A duration above 0 is in milliseconds; otherwise the bar stays until dismissed. */
    public TSnackbar setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public void show() {
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (duration > 0) {
            view.postDelayed(this::dismiss, duration);
        }
    }

    public void dismiss() {
        parent.removeView(view);
    }
}
