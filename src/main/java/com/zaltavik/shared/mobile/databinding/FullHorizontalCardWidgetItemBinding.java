/*
 * Binds the full_horizontal_card_widget_item layout, whose root is the cell class
 * FullHorizontalCardWidgetItemCellImpl, to three typed fields: a background image and two text
 * views. The inflate overloads produce the view tree and pass its root to bind. bind looks up each
 * child by id in a fixed order and either builds the binding or throws, naming the first view it
 * did not find. getRoot returns the root typed as the cell, so callers can reach cell methods
 * without casting.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widgetItem.FullHorizontalCardWidgetItemCellImpl;

public final class FullHorizontalCardWidgetItemBinding implements ViewBinding {
  @NonNull
  private final FullHorizontalCardWidgetItemCellImpl rootView;

  @NonNull
  public final ShapeableImageView fullHorizontalCardBackground;

  @NonNull
  public final TextView fullHorizontalCardSummary;

  @NonNull
  public final TextView fullHorizontalCardTitle;

  private FullHorizontalCardWidgetItemBinding(@NonNull FullHorizontalCardWidgetItemCellImpl rootView,
      @NonNull ShapeableImageView fullHorizontalCardBackground,
      @NonNull TextView fullHorizontalCardSummary, @NonNull TextView fullHorizontalCardTitle) {
    this.rootView = rootView;
    this.fullHorizontalCardBackground = fullHorizontalCardBackground;
    this.fullHorizontalCardSummary = fullHorizontalCardSummary;
    this.fullHorizontalCardTitle = fullHorizontalCardTitle;
  }

  @Override
  @NonNull
  public FullHorizontalCardWidgetItemCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static FullHorizontalCardWidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root unattached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullHorizontalCardWidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the layout root itself; parent, when given, only
    // supplies layout params.
    View root = inflater.inflate(R.layout.full_horizontal_card_widget_item, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullHorizontalCardWidgetItemBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the first missing one is reported below.
    int id;
    // All three views are required. The break leaves id at the failing lookup: a missing summary,
    // for example, yields a message for full_horizontal_card_summary and skips the title lookup.
    missingId: {
      id = R.id.full_horizontal_card_background;
      ShapeableImageView fullHorizontalCardBackground = ViewBindings.findChildViewById(rootView, id);
      if (fullHorizontalCardBackground == null) {
        break missingId;
      }

      id = R.id.full_horizontal_card_summary;
      TextView fullHorizontalCardSummary = ViewBindings.findChildViewById(rootView, id);
      if (fullHorizontalCardSummary == null) {
        break missingId;
      }

      id = R.id.full_horizontal_card_title;
      TextView fullHorizontalCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (fullHorizontalCardTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FullHorizontalCardWidgetItemCellImpl; otherwise
      // it throws ClassCastException.
      return new FullHorizontalCardWidgetItemBinding((FullHorizontalCardWidgetItemCellImpl) rootView,
          fullHorizontalCardBackground, fullHorizontalCardSummary, fullHorizontalCardTitle);
    }
    // The resource name of the last id tried identifies the absent view in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
