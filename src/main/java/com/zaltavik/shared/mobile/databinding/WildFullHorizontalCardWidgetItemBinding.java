/*
 * Wraps the wild full horizontal card widget item layout. Below the root it holds a gradient view,
 * a native ad view, left and right edge icons and extra texts, a main image, a summary, a title
 * and a constraint layout of card views, and it holds the root itself as the card container.
 * inflate produces the tree and passes it to bind, which looks each child up in declared order and
 * stops at the first absent one with an exception naming it. Only then does bind build the binding
 * through the private constructor. The fields are final, so one binding maps one view tree.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.imageview.ShapeableImageView;
import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widgetItem.WildFullHorizontalCardWidgetItemCellImpl;

public final class WildFullHorizontalCardWidgetItemBinding implements ViewBinding {
  @NonNull
  private final WildFullHorizontalCardWidgetItemCellImpl rootView;

  /**
   * Typed only as View, so a view of any class under gradient_view passes the lookup.
   */
  @NonNull
  public final View gradientView;

  @NonNull
  public final NativeAdView wildFullHorizontalCardAdContainer;

  /**
   * Same reference as getRoot(): bind assigns the cast root here rather than searching for it.
   */
  @NonNull
  public final WildFullHorizontalCardWidgetItemCellImpl wildFullHorizontalCardContainer;

  @NonNull
  public final ImageView wildFullHorizontalCardEdgeIconLeft;

  @NonNull
  public final ImageView wildFullHorizontalCardEdgeIconRight;

  @NonNull
  public final TextView wildFullHorizontalCardExtraLeft;

  @NonNull
  public final TextView wildFullHorizontalCardExtraRight;

  @NonNull
  public final ShapeableImageView wildFullHorizontalCardMainImage;

  @NonNull
  public final TextView wildFullHorizontalCardSummary;

  @NonNull
  public final TextView wildFullHorizontalCardTitle;

  @NonNull
  public final ConstraintLayout wildFullHorizontalCardViews;

  /**
   * Called only from bind, once every argument has been found, which backs the non-null
   * annotations on the fields.
   */
  private WildFullHorizontalCardWidgetItemBinding(
      @NonNull WildFullHorizontalCardWidgetItemCellImpl rootView, @NonNull View gradientView,
      @NonNull NativeAdView wildFullHorizontalCardAdContainer,
      @NonNull WildFullHorizontalCardWidgetItemCellImpl wildFullHorizontalCardContainer,
      @NonNull ImageView wildFullHorizontalCardEdgeIconLeft,
      @NonNull ImageView wildFullHorizontalCardEdgeIconRight,
      @NonNull TextView wildFullHorizontalCardExtraLeft,
      @NonNull TextView wildFullHorizontalCardExtraRight,
      @NonNull ShapeableImageView wildFullHorizontalCardMainImage,
      @NonNull TextView wildFullHorizontalCardSummary, @NonNull TextView wildFullHorizontalCardTitle,
      @NonNull ConstraintLayout wildFullHorizontalCardViews) {
    this.rootView = rootView;
    this.gradientView = gradientView;
    this.wildFullHorizontalCardAdContainer = wildFullHorizontalCardAdContainer;
    this.wildFullHorizontalCardContainer = wildFullHorizontalCardContainer;
    this.wildFullHorizontalCardEdgeIconLeft = wildFullHorizontalCardEdgeIconLeft;
    this.wildFullHorizontalCardEdgeIconRight = wildFullHorizontalCardEdgeIconRight;
    this.wildFullHorizontalCardExtraLeft = wildFullHorizontalCardExtraLeft;
    this.wildFullHorizontalCardExtraRight = wildFullHorizontalCardExtraRight;
    this.wildFullHorizontalCardMainImage = wildFullHorizontalCardMainImage;
    this.wildFullHorizontalCardSummary = wildFullHorizontalCardSummary;
    this.wildFullHorizontalCardTitle = wildFullHorizontalCardTitle;
    this.wildFullHorizontalCardViews = wildFullHorizontalCardViews;
  }

  @Override
  @NonNull
  public WildFullHorizontalCardWidgetItemCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static WildFullHorizontalCardWidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false), so the caller must place getRoot() into a
    // parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WildFullHorizontalCardWidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    @LayoutRes int resId = R.layout.wild_full_horizontal_card_widget_item;
    // false stops the inflater from attaching; the view returned is the layout root itself, and
    // attachment is left to addView below.
    View root = inflater.inflate(resId, parent, false);
    // parent must not be null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WildFullHorizontalCardWidgetItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each check leaves id at the ID being tried, so a break carries that ID out of the block to
    // the error step.
    missingId: {
      id = R.id.gradient_view;
      // Only the subtrees of rootView's children are searched, so an ID on the root itself is
      // never found this way. A view of the wrong class for its field fails the implicit cast.
      View gradientView = ViewBindings.findChildViewById(rootView, id);
      if (gradientView == null) {
        break missingId;
      }

      id = R.id.wild_full_horizontal_card_ad_container;
      NativeAdView wildFullHorizontalCardAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (wildFullHorizontalCardAdContainer == null) {
        break missingId;
      }

      // Unlike the other fields, the container is the root, so it is cast rather than looked up. A
      // root of another class throws ClassCastException here, after the gradient and ad checks
      // have passed.
      WildFullHorizontalCardWidgetItemCellImpl wildFullHorizontalCardContainer = (WildFullHorizontalCardWidgetItemCellImpl) rootView;

      id = R.id.wild_full_horizontal_card_edge_icon_left;
      ImageView wildFullHorizontalCardEdgeIconLeft = ViewBindings.findChildViewById(rootView, id);
      if (wildFullHorizontalCardEdgeIconLeft == null) {
        break missingId;
      }

      id = R.id.wild_full_horizontal_card_edge_icon_right;
      ImageView wildFullHorizontalCardEdgeIconRight = ViewBindings.findChildViewById(rootView, id);
      if (wildFullHorizontalCardEdgeIconRight == null) {
        break missingId;
      }

      id = R.id.wild_full_horizontal_card_extra_left;
      TextView wildFullHorizontalCardExtraLeft = ViewBindings.findChildViewById(rootView, id);
      if (wildFullHorizontalCardExtraLeft == null) {
        break missingId;
      }

      id = R.id.wild_full_horizontal_card_extra_right;
      TextView wildFullHorizontalCardExtraRight = ViewBindings.findChildViewById(rootView, id);
      if (wildFullHorizontalCardExtraRight == null) {
        break missingId;
      }

      id = R.id.wild_full_horizontal_card_main_image;
      ShapeableImageView wildFullHorizontalCardMainImage = ViewBindings.findChildViewById(rootView, id);
      if (wildFullHorizontalCardMainImage == null) {
        break missingId;
      }

      id = R.id.wild_full_horizontal_card_summary;
      TextView wildFullHorizontalCardSummary = ViewBindings.findChildViewById(rootView, id);
      if (wildFullHorizontalCardSummary == null) {
        break missingId;
      }

      id = R.id.wild_full_horizontal_card_title;
      TextView wildFullHorizontalCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (wildFullHorizontalCardTitle == null) {
        break missingId;
      }

      id = R.id.wild_full_horizontal_card_views;
      ConstraintLayout wildFullHorizontalCardViews = ViewBindings.findChildViewById(rootView, id);
      if (wildFullHorizontalCardViews == null) {
        break missingId;
      }

      // Reached only when all ten child lookups have succeeded.
      return new WildFullHorizontalCardWidgetItemBinding((WildFullHorizontalCardWidgetItemCellImpl) rootView, gradientView, wildFullHorizontalCardAdContainer, wildFullHorizontalCardContainer, wildFullHorizontalCardEdgeIconLeft, wildFullHorizontalCardEdgeIconRight, wildFullHorizontalCardExtraLeft, wildFullHorizontalCardExtraRight, wildFullHorizontalCardMainImage, wildFullHorizontalCardSummary, wildFullHorizontalCardTitle, wildFullHorizontalCardViews);
    }
    // Example: if the layout has the left edge icon but lacks the right one and both extra texts,
    // id holds the right edge icon ID, since that one is checked first among the missing views.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
