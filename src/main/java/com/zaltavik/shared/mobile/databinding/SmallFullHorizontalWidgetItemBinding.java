/*
 * Wraps the small full horizontal widget item layout in a holder whose public fields point
 * straight at its child views, so callers skip repeated lookups. Either inflate overload builds
 * the view tree and hands it to bind. bind finds every required child, casts the root to the cell
 * class and fills the final fields through the private constructor. bind can also be run alone on
 * a tree inflated elsewhere, and it fails fast with an exception naming the first absent ID.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.imageview.ShapeableImageView;
import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widgetItem.SmallFullHorizontalWidgetItemCellImpl;

public final class SmallFullHorizontalWidgetItemBinding implements ViewBinding {
  @NonNull
  private final SmallFullHorizontalWidgetItemCellImpl rootView;

  @NonNull
  public final NativeAdView smallFullHorizontalCardAdContainer;

  /**
   * Refers to the root itself, not a child: bind fills it with the same cast of rootView, so this
   * field and getRoot() are the same reference.
   */
  @NonNull
  public final SmallFullHorizontalWidgetItemCellImpl smallFullHorizontalCardContainer;

  @NonNull
  public final LinearLayoutCompat smallFullHorizontalCardViews;

  @NonNull
  public final ImageView smallFullHorizontalEdgeIcon;

  @NonNull
  public final TextView smallFullHorizontalExtra;

  @NonNull
  public final LinearLayout smallFullHorizontalListIcons;

  @NonNull
  public final ShapeableImageView smallFullHorizontalMainIcon;

  @NonNull
  public final TextView smallFullHorizontalSummary;

  @NonNull
  public final TextView smallFullHorizontalTitle;

  /**
   * Only bind calls this, after every lookup has succeeded, which is what backs the non-null
   * annotations on the fields.
   */
  private SmallFullHorizontalWidgetItemBinding(@NonNull SmallFullHorizontalWidgetItemCellImpl rootView,
      @NonNull NativeAdView smallFullHorizontalCardAdContainer,
      @NonNull SmallFullHorizontalWidgetItemCellImpl smallFullHorizontalCardContainer,
      @NonNull LinearLayoutCompat smallFullHorizontalCardViews,
      @NonNull ImageView smallFullHorizontalEdgeIcon, @NonNull TextView smallFullHorizontalExtra,
      @NonNull LinearLayout smallFullHorizontalListIcons,
      @NonNull ShapeableImageView smallFullHorizontalMainIcon,
      @NonNull TextView smallFullHorizontalSummary, @NonNull TextView smallFullHorizontalTitle) {
    this.rootView = rootView;
    this.smallFullHorizontalCardAdContainer = smallFullHorizontalCardAdContainer;
    this.smallFullHorizontalCardContainer = smallFullHorizontalCardContainer;
    this.smallFullHorizontalCardViews = smallFullHorizontalCardViews;
    this.smallFullHorizontalEdgeIcon = smallFullHorizontalEdgeIcon;
    this.smallFullHorizontalExtra = smallFullHorizontalExtra;
    this.smallFullHorizontalListIcons = smallFullHorizontalListIcons;
    this.smallFullHorizontalMainIcon = smallFullHorizontalMainIcon;
    this.smallFullHorizontalSummary = smallFullHorizontalSummary;
    this.smallFullHorizontalTitle = smallFullHorizontalTitle;
  }

  @Override
  @NonNull
  public SmallFullHorizontalWidgetItemCellImpl getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument overload with no parent, so the root gets no layout parameters from
   * a container and is left for the caller to attach.
   */
  @NonNull
  public static SmallFullHorizontalWidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SmallFullHorizontalWidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    @LayoutRes int resId = R.layout.small_full_horizontal_widget_item;
    // Passes false even when the caller asked to attach, so the parent only supplies layout
    // parameters here. Attaching happens on the next step through addView, and root is the
    // inflated layout rather than the parent.
    View root = inflater.inflate(resId, parent, false);
    // parent must be non-null when attachToParent is true, because it is dereferenced here without
    // a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SmallFullHorizontalWidgetItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID just tried,
    // so the code after the block knows which view was absent.
    missingId: {
      id = R.id.small_full_horizontal_card_ad_container;
      NativeAdView smallFullHorizontalCardAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (smallFullHorizontalCardAdContainer == null) {
        break missingId;
      }

      // The card container ID belongs to the root, which a search of rootView's children would not
      // find, so the root is cast instead; a root of another class throws ClassCastException here.
      SmallFullHorizontalWidgetItemCellImpl smallFullHorizontalCardContainer = (SmallFullHorizontalWidgetItemCellImpl) rootView;

      id = R.id.small_full_horizontal_card_views;
      LinearLayoutCompat smallFullHorizontalCardViews = ViewBindings.findChildViewById(rootView, id);
      if (smallFullHorizontalCardViews == null) {
        break missingId;
      }

      id = R.id.small_full_horizontal_edge_icon;
      ImageView smallFullHorizontalEdgeIcon = ViewBindings.findChildViewById(rootView, id);
      if (smallFullHorizontalEdgeIcon == null) {
        break missingId;
      }

      id = R.id.small_full_horizontal_extra;
      TextView smallFullHorizontalExtra = ViewBindings.findChildViewById(rootView, id);
      if (smallFullHorizontalExtra == null) {
        break missingId;
      }

      id = R.id.small_full_horizontal_list_icons;
      LinearLayout smallFullHorizontalListIcons = ViewBindings.findChildViewById(rootView, id);
      if (smallFullHorizontalListIcons == null) {
        break missingId;
      }

      id = R.id.small_full_horizontal_main_icon;
      ShapeableImageView smallFullHorizontalMainIcon = ViewBindings.findChildViewById(rootView, id);
      if (smallFullHorizontalMainIcon == null) {
        break missingId;
      }

      id = R.id.small_full_horizontal_summary;
      TextView smallFullHorizontalSummary = ViewBindings.findChildViewById(rootView, id);
      if (smallFullHorizontalSummary == null) {
        break missingId;
      }

      id = R.id.small_full_horizontal_title;
      TextView smallFullHorizontalTitle = ViewBindings.findChildViewById(rootView, id);
      if (smallFullHorizontalTitle == null) {
        break missingId;
      }

      return new SmallFullHorizontalWidgetItemBinding((SmallFullHorizontalWidgetItemCellImpl) rootView, smallFullHorizontalCardAdContainer, smallFullHorizontalCardContainer, smallFullHorizontalCardViews, smallFullHorizontalEdgeIcon, smallFullHorizontalExtra, smallFullHorizontalListIcons, smallFullHorizontalMainIcon, smallFullHorizontalSummary, smallFullHorizontalTitle);
    }
    // Reached only through a break. For example, if both summary and title were absent, id would
    // hold the summary ID because summary is checked first, and the message would name that one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
