/*
 * Binds the compact_widget_item layout, a CompactWidgetItemCellImpl root holding a background
 * image, a summary and a title. inflate creates the tree, and bind resolves the three children by
 * id in that order. If any child is absent, bind throws a NullPointerException naming the first
 * one missing; otherwise getRoot returns the root with its own type.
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
import com.zaltavik.shared.mobile.screen.cell.widgetItem.CompactWidgetItemCellImpl;

public final class CompactWidgetItemBinding implements ViewBinding {
  @NonNull
  private final CompactWidgetItemCellImpl rootView;

  @NonNull
  public final ShapeableImageView compactBackgroundImage;

  @NonNull
  public final TextView compactSummary;

  @NonNull
  public final TextView compactTitle;

  private CompactWidgetItemBinding(@NonNull CompactWidgetItemCellImpl rootView,
      @NonNull ShapeableImageView compactBackgroundImage, @NonNull TextView compactSummary,
      @NonNull TextView compactTitle) {
    this.rootView = rootView;
    this.compactBackgroundImage = compactBackgroundImage;
    this.compactSummary = compactSummary;
    this.compactTitle = compactTitle;
  }

  @Override
  @NonNull
  public CompactWidgetItemCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static CompactWidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CompactWidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the view given to bind is the layout root and not the parent.
    View root = inflater.inflate(R.layout.compact_widget_item, parent, false);
    // A true value needs a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CompactWidgetItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // Each break leaves id at the failing lookup. If the summary and the title are both missing,
    // only the summary is named.
    missingId: {
      id = R.id.compact_background_image;
      ShapeableImageView compactBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (compactBackgroundImage == null) {
        break missingId;
      }

      id = R.id.compact_summary;
      TextView compactSummary = ViewBindings.findChildViewById(rootView, id);
      if (compactSummary == null) {
        break missingId;
      }

      id = R.id.compact_title;
      TextView compactTitle = ViewBindings.findChildViewById(rootView, id);
      if (compactTitle == null) {
        break missingId;
      }

      // Throws a ClassCastException if the layout root is not a CompactWidgetItemCellImpl, even
      // after all three children were found.
      return new CompactWidgetItemBinding((CompactWidgetItemCellImpl) rootView,
          compactBackgroundImage, compactSummary, compactTitle);
    }
    // Turns the numeric id into a package:id/entry name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
