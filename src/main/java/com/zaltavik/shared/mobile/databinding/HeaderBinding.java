/*
 * Gives typed access to the header layout, rooted at HeaderCellImpl: a divider, a LinearLayout,
 * and title and subtitle text views. inflate creates the tree, and bind resolves each view by id
 * in a fixed order. bind stops at the first absent view and throws an exception that carries its
 * resource name. All four children are required, so a successful bind means every field is
 * non-null.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.divider.MaterialDivider;
import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.header.HeaderCellImpl;

public final class HeaderBinding implements ViewBinding {
  @NonNull
  private final HeaderCellImpl rootView;

  @NonNull
  public final MaterialDivider dividerHeader;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final TextView subTitleHeader;

  @NonNull
  public final TextView titleHeader;

  private HeaderBinding(@NonNull HeaderCellImpl rootView, @NonNull MaterialDivider dividerHeader,
      @NonNull LinearLayout linearLayout, @NonNull TextView subTitleHeader,
      @NonNull TextView titleHeader) {
    this.rootView = rootView;
    this.dividerHeader = dividerHeader;
    this.linearLayout = linearLayout;
    this.subTitleHeader = subTitleHeader;
    this.titleHeader = titleHeader;
  }

  @Override
  @NonNull
  public HeaderCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false so the inflated root, not the parent, reaches bind; attaching is
    // done by hand just below when requested.
    View root = inflater.inflate(R.layout.header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the first missing one is reported below.
    int id;
    // If dividerHeader and linearLayout are found but subTitle_header is not, id still holds
    // R.id.subTitle_header when the block is left, and title_header is never looked up.
    missingId: {
      id = R.id.dividerHeader;
      MaterialDivider dividerHeader = ViewBindings.findChildViewById(rootView, id);
      if (dividerHeader == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.subTitle_header;
      TextView subTitleHeader = ViewBindings.findChildViewById(rootView, id);
      if (subTitleHeader == null) {
        break missingId;
      }

      id = R.id.title_header;
      TextView titleHeader = ViewBindings.findChildViewById(rootView, id);
      if (titleHeader == null) {
        break missingId;
      }

      // The cast requires the header layout's root to be a HeaderCellImpl; any other type throws
      // ClassCastException.
      return new HeaderBinding((HeaderCellImpl) rootView, dividerHeader, linearLayout,
          subTitleHeader, titleHeader);
    }
    // Reached only through a break; id names the view whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
