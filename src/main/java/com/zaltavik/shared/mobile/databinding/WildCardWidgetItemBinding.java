/*
 * Resolves the button, title and main image of the wild card widget item layout and keeps them in
 * final fields, together with the root cast to the wild card cell. Both inflate overloads end in
 * bind, which a caller can also run on an existing view tree.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widgetItem.WildCardWidgetItemCellImpl;

public final class WildCardWidgetItemBinding implements ViewBinding {
  @NonNull
  private final WildCardWidgetItemCellImpl rootView;

  @NonNull
  public final Button wildCardButton;

  @NonNull
  public final TextView wildCardTitle;

  @NonNull
  public final ShapeableImageView wildFullHorizontalCardMainImage;

  private WildCardWidgetItemBinding(@NonNull WildCardWidgetItemCellImpl rootView,
      @NonNull Button wildCardButton, @NonNull TextView wildCardTitle,
      @NonNull ShapeableImageView wildFullHorizontalCardMainImage) {
    this.rootView = rootView;
    this.wildCardButton = wildCardButton;
    this.wildCardTitle = wildCardTitle;
    this.wildFullHorizontalCardMainImage = wildFullHorizontalCardMainImage;
  }

  @Override
  @NonNull
  public WildCardWidgetItemCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static WildCardWidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root keeps no parent-derived layout parameters and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WildCardWidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    @LayoutRes int resId = R.layout.wild_card_widget_item;
    View root = inflater.inflate(resId, parent, false);
    // Requires a non-null parent, which is dereferenced without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WildCardWidgetItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order button, title, main image, and a break leaves id at the first
    // absent one. For example, a layout with a button and main image but no title ends with id
    // equal to the title ID.
    missingId: {
      id = R.id.wild_card_button;
      Button wildCardButton = ViewBindings.findChildViewById(rootView, id);
      if (wildCardButton == null) {
        break missingId;
      }

      id = R.id.wild_card_title;
      TextView wildCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (wildCardTitle == null) {
        break missingId;
      }

      id = R.id.wild_full_horizontal_card_main_image;
      ShapeableImageView wildFullHorizontalCardMainImage = ViewBindings.findChildViewById(rootView, id);
      if (wildFullHorizontalCardMainImage == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a WildCardWidgetItemCellImpl.
      return new WildCardWidgetItemBinding((WildCardWidgetItemCellImpl) rootView, wildCardButton,
          wildCardTitle, wildFullHorizontalCardMainImage);
    }
    // getResourceName turns the numeric ID into a readable package:type/name string for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
