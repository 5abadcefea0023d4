/*
 * Binds a LinearLayout root and five children (an image, a progress bar and three text views) to
 * typed final fields. The inflate overloads inflate the layout, optionally add it to a parent, and
 * then hand the root to bind. bind casts the root first and then finds each child by id, stopping
 * at the first one that is absent. Only a fully resolved set of views reaches the private
 * constructor, so a caller that gets an instance can use every field without null checks.
 */
package com.lanvaria.tornv2301860.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvaria.tornv2301860.R;

public final class WidgetInfoBlockChainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same LinearLayout as rootView, because bind casts the root once and passes it in
   * both positions.
   */
  @NonNull
  public final LinearLayout chainBlock;

  @NonNull
  public final ImageView chainImage;

  @NonNull
  public final ProgressBar chainProgress;

  @NonNull
  public final TextView chainText;

  @NonNull
  public final TextView chainTextMax;

  @NonNull
  public final TextView chainTextSeparator;

  private WidgetInfoBlockChainBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout chainBlock, @NonNull ImageView chainImage,
      @NonNull ProgressBar chainProgress, @NonNull TextView chainText,
      @NonNull TextView chainTextMax, @NonNull TextView chainTextSeparator) {
    this.rootView = rootView;
    this.chainBlock = chainBlock;
    this.chainImage = chainImage;
    this.chainProgress = chainProgress;
    this.chainText = chainText;
    this.chainTextMax = chainTextMax;
    this.chainTextSeparator = chainTextSeparator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetInfoBlockChainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, which leaves the root free for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetInfoBlockChainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the inflated root even when a parent is given. The parent
    // only supplies layout params here.
    View root = inflater.inflate(R.layout.widget_info_block_chain, parent, false);
    // The caller must pass a non-null parent when this is true, since addView is called on it with
    // no null check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetInfoBlockChainBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // Because this cast runs before any lookup, a root of the wrong type fails with
      // ClassCastException before any child is searched. That is unlike the failures below, which
      // report a missing id.
      LinearLayout chainBlock = (LinearLayout) rootView;

      // Each lookup overwrites id before searching, so after a break it names exactly the child
      // that was not found.
      id = R.id.chain_image;
      ImageView chainImage = ViewBindings.findChildViewById(rootView, id);
      if (chainImage == null) {
        break missingId;
      }

      id = R.id.chain_progress;
      ProgressBar chainProgress = ViewBindings.findChildViewById(rootView, id);
      if (chainProgress == null) {
        break missingId;
      }

      id = R.id.chain_text;
      TextView chainText = ViewBindings.findChildViewById(rootView, id);
      if (chainText == null) {
        break missingId;
      }

      id = R.id.chain_text_max;
      TextView chainTextMax = ViewBindings.findChildViewById(rootView, id);
      if (chainTextMax == null) {
        break missingId;
      }

      id = R.id.chain_text_separator;
      TextView chainTextSeparator = ViewBindings.findChildViewById(rootView, id);
      if (chainTextSeparator == null) {
        break missingId;
      }

      return new WidgetInfoBlockChainBinding((LinearLayout) rootView, chainBlock, chainImage,
          chainProgress, chainText, chainTextMax, chainTextSeparator);
    }
    // Resolves the failing id to its resource name, so the exception says which view the layout
    // lacks instead of giving a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
