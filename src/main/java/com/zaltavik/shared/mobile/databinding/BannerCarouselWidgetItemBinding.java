/*
 * Binds the banner_carousel_widget_item layout, whose root is a BannerCarouselWidgetItemCellImpl
 * holding a single FrameLayout container. inflate creates the tree, and bind resolves the
 * container by id. If the container is absent, bind throws a NullPointerException carrying its
 * resource name.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widgetItem.BannerCarouselWidgetItemCellImpl;

public final class BannerCarouselWidgetItemBinding implements ViewBinding {
  @NonNull
  private final BannerCarouselWidgetItemCellImpl rootView;

  @NonNull
  public final FrameLayout bannerCarouselContainerWidgetItem;

  private BannerCarouselWidgetItemBinding(@NonNull BannerCarouselWidgetItemCellImpl rootView,
      @NonNull FrameLayout bannerCarouselContainerWidgetItem) {
    this.rootView = rootView;
    this.bannerCarouselContainerWidgetItem = bannerCarouselContainerWidgetItem;
  }

  @Override
  @NonNull
  public BannerCarouselWidgetItemCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static BannerCarouselWidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerCarouselWidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind receives the layout root even when a parent is given;
    // attaching happens next if it was requested.
    View root = inflater.inflate(R.layout.banner_carousel_widget_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerCarouselWidgetItemBinding bind(@NonNull View rootView) {
    int id;
    // With only one required child, any failure in this block reports this container's id.
    missingId: {
      id = R.id.banner_carousel_container_widget_item;
      FrameLayout bannerCarouselContainerWidgetItem = ViewBindings.findChildViewById(rootView, id);
      if (bannerCarouselContainerWidgetItem == null) {
        break missingId;
      }

      // The root must be a BannerCarouselWidgetItemCellImpl, or the cast throws a
      // ClassCastException; getRoot then returns the root with that type.
      return new BannerCarouselWidgetItemBinding((BannerCarouselWidgetItemCellImpl) rootView,
          bannerCarouselContainerWidgetItem);
    }
    // Resolves the id into a package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
