/*
 * Gives typed access to the category_card_widget_item layout: a CategoryCardWidgetItemCellImpl
 * root holding a background image, a favorite CheckBox and a title. inflate creates the tree, and
 * bind finds those three children by id in that order. bind throws a NullPointerException naming
 * the first one missing. widgetItemContainer is the root itself, so it needs no lookup.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widgetItem.CategoryCardWidgetItemCellImpl;

public final class CategoryCardWidgetItemBinding implements ViewBinding {
  @NonNull
  private final CategoryCardWidgetItemCellImpl rootView;

  @NonNull
  public final ShapeableImageView categoryCardBackground;

  @NonNull
  public final CheckBox categoryCardFavoriteIcon;

  @NonNull
  public final TextView categoryCardTitle;

  /**
   * Refers to the same object as rootView.
   */
  @NonNull
  public final CategoryCardWidgetItemCellImpl widgetItemContainer;

  private CategoryCardWidgetItemBinding(@NonNull CategoryCardWidgetItemCellImpl rootView,
      @NonNull ShapeableImageView categoryCardBackground,
      @NonNull CheckBox categoryCardFavoriteIcon, @NonNull TextView categoryCardTitle,
      @NonNull CategoryCardWidgetItemCellImpl widgetItemContainer) {
    this.rootView = rootView;
    this.categoryCardBackground = categoryCardBackground;
    this.categoryCardFavoriteIcon = categoryCardFavoriteIcon;
    this.categoryCardTitle = categoryCardTitle;
    this.widgetItemContainer = widgetItemContainer;
  }

  @Override
  @NonNull
  public CategoryCardWidgetItemCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static CategoryCardWidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CategoryCardWidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind always gets the layout root; attaching, if requested, follows
    // and requires a non-null parent.
    View root = inflater.inflate(R.layout.category_card_widget_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CategoryCardWidgetItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // Lookups run background, favorite icon, then title. If both the icon and the title are
    // absent, only the icon's id appears in the message, because the first break ends the block.
    missingId: {
      id = R.id.category_card_background;
      ShapeableImageView categoryCardBackground = ViewBindings.findChildViewById(rootView, id);
      if (categoryCardBackground == null) {
        break missingId;
      }

      id = R.id.category_card_favorite_icon;
      CheckBox categoryCardFavoriteIcon = ViewBindings.findChildViewById(rootView, id);
      if (categoryCardFavoriteIcon == null) {
        break missingId;
      }

      id = R.id.category_card_title;
      TextView categoryCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (categoryCardTitle == null) {
        break missingId;
      }

      // A cast of the root rather than a lookup; it throws a ClassCastException if the layout root
      // is another type.
      CategoryCardWidgetItemCellImpl widgetItemContainer = (CategoryCardWidgetItemCellImpl) rootView;

      return new CategoryCardWidgetItemBinding((CategoryCardWidgetItemCellImpl) rootView,
          categoryCardBackground, categoryCardFavoriteIcon, categoryCardTitle, widgetItemContainer);
    }
    // getResourceName gives a package:id/entry form, such as a name ending in
    // id/category_card_title when the title is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
