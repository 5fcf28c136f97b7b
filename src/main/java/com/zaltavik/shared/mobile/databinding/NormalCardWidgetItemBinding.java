/*
 * Maps the normal_card_widget_item layout, rooted at NormalCardWidgetItemCellImpl, to typed fields
 * for its card views: an ad container, background and edge images, a favorite checkbox, text views
 * and the layouts that hold them. The inflate overloads create the tree, and bind resolves ten
 * children by id in a fixed order. bind throws with the resource name of the first missing one.
 * The root is exposed twice, through getRoot and as the public normalCardContainer field, and both
 * refer to the same object.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widgetItem.NormalCardWidgetItemCellImpl;

public final class NormalCardWidgetItemBinding implements ViewBinding {
  @NonNull
  private final NormalCardWidgetItemCellImpl rootView;

  @NonNull
  public final LinearLayout extraContainer;

  /**
   * Required; bind throws if no view with normal_card_ad_container is found under the root.
   */
  @NonNull
  public final NativeAdView normalCardAdContainer;

  @NonNull
  public final ImageView normalCardBackgroundImage;

  /**
   * Same object as rootView: bind fills it by casting the root, not by looking up a child.
   */
  @NonNull
  public final NormalCardWidgetItemCellImpl normalCardContainer;

  @NonNull
  public final ImageView normalCardEdgeIcon;

  @NonNull
  public final TextView normalCardExtra;

  /**
   * Required like the other children, so bind never leaves this checkbox null.
   */
  @NonNull
  public final CheckBox normalCardFavoriteIcon;

  @NonNull
  public final LinearLayout normalCardListIconsBottom;

  @NonNull
  public final TextView normalCardSummary;

  @NonNull
  public final TextView normalCardTitle;

  @NonNull
  public final ConstraintLayout normalCardViews;

  private NormalCardWidgetItemBinding(@NonNull NormalCardWidgetItemCellImpl rootView,
      @NonNull LinearLayout extraContainer, @NonNull NativeAdView normalCardAdContainer,
      @NonNull ImageView normalCardBackgroundImage,
      @NonNull NormalCardWidgetItemCellImpl normalCardContainer,
      @NonNull ImageView normalCardEdgeIcon, @NonNull TextView normalCardExtra,
      @NonNull CheckBox normalCardFavoriteIcon, @NonNull LinearLayout normalCardListIconsBottom,
      @NonNull TextView normalCardSummary, @NonNull TextView normalCardTitle,
      @NonNull ConstraintLayout normalCardViews) {
    this.rootView = rootView;
    this.extraContainer = extraContainer;
    this.normalCardAdContainer = normalCardAdContainer;
    this.normalCardBackgroundImage = normalCardBackgroundImage;
    this.normalCardContainer = normalCardContainer;
    this.normalCardEdgeIcon = normalCardEdgeIcon;
    this.normalCardExtra = normalCardExtra;
    this.normalCardFavoriteIcon = normalCardFavoriteIcon;
    this.normalCardListIconsBottom = normalCardListIconsBottom;
    this.normalCardSummary = normalCardSummary;
    this.normalCardTitle = normalCardTitle;
    this.normalCardViews = normalCardViews;
  }

  @Override
  @NonNull
  public NormalCardWidgetItemCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static NormalCardWidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root unattached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NormalCardWidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the card root itself, which bind casts; attaching
    // happens below only when asked.
    View root = inflater.inflate(R.layout.normal_card_widget_item, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, so parent must then be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NormalCardWidgetItemBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the first missing one is reported below.
    int id;
    // Every break leaves id at the failing lookup. For example, if the edge icon is absent, the
    // checks for extra_container, normal_card_ad_container and normal_card_background_image pass
    // and the root cast runs. id is then left at R.id.normal_card_edge_icon for the message.
    missingId: {
      id = R.id.extra_container;
      LinearLayout extraContainer = ViewBindings.findChildViewById(rootView, id);
      if (extraContainer == null) {
        break missingId;
      }

      id = R.id.normal_card_ad_container;
      NativeAdView normalCardAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (normalCardAdContainer == null) {
        break missingId;
      }

      id = R.id.normal_card_background_image;
      ImageView normalCardBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (normalCardBackgroundImage == null) {
        break missingId;
      }

      // Taken from the root by cast, not by id lookup, so no null check follows. A root of another
      // type throws ClassCastException here, before the remaining lookups run.
      NormalCardWidgetItemCellImpl normalCardContainer = (NormalCardWidgetItemCellImpl) rootView;

      id = R.id.normal_card_edge_icon;
      ImageView normalCardEdgeIcon = ViewBindings.findChildViewById(rootView, id);
      if (normalCardEdgeIcon == null) {
        break missingId;
      }

      id = R.id.normal_card_extra;
      TextView normalCardExtra = ViewBindings.findChildViewById(rootView, id);
      if (normalCardExtra == null) {
        break missingId;
      }

      id = R.id.normal_card_favorite_icon;
      CheckBox normalCardFavoriteIcon = ViewBindings.findChildViewById(rootView, id);
      if (normalCardFavoriteIcon == null) {
        break missingId;
      }

      id = R.id.normal_card_list_icons_bottom;
      LinearLayout normalCardListIconsBottom = ViewBindings.findChildViewById(rootView, id);
      if (normalCardListIconsBottom == null) {
        break missingId;
      }

      id = R.id.normal_card_summary;
      TextView normalCardSummary = ViewBindings.findChildViewById(rootView, id);
      if (normalCardSummary == null) {
        break missingId;
      }

      id = R.id.normal_card_title;
      TextView normalCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (normalCardTitle == null) {
        break missingId;
      }

      // Last lookup; passing it means all ten children were found.
      id = R.id.normal_card_views;
      ConstraintLayout normalCardViews = ViewBindings.findChildViewById(rootView, id);
      if (normalCardViews == null) {
        break missingId;
      }

      // The root is cast again for rootView, giving the same object already stored as
      // normalCardContainer.
      return new NormalCardWidgetItemBinding((NormalCardWidgetItemCellImpl) rootView, extraContainer,
          normalCardAdContainer, normalCardBackgroundImage, normalCardContainer, normalCardEdgeIcon,
          normalCardExtra, normalCardFavoriteIcon, normalCardListIconsBottom, normalCardSummary,
          normalCardTitle, normalCardViews);
    }
    // Reached only through a break; the resource name of id tells which of the ten lookups failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
