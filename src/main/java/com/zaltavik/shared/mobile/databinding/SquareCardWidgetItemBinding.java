/*
 * Gives typed access to the four views of the square card widget item layout. inflate builds the
 * tree from that layout, and bind resolves the background image, summary, title and title
 * container, then stores them with the root in final fields.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widgetItem.SquareCardWidgetItemCellImpl;

public final class SquareCardWidgetItemBinding implements ViewBinding {
  @NonNull
  private final SquareCardWidgetItemCellImpl rootView;

  @NonNull
  public final ShapeableImageView squareCardBackground;

  @NonNull
  public final TextView squareCardSummary;

  @NonNull
  public final TextView squareCardTitle;

  @NonNull
  public final LinearLayout squareCardTitleContainer;

  private SquareCardWidgetItemBinding(@NonNull SquareCardWidgetItemCellImpl rootView,
      @NonNull ShapeableImageView squareCardBackground, @NonNull TextView squareCardSummary,
      @NonNull TextView squareCardTitle, @NonNull LinearLayout squareCardTitleContainer) {
    this.rootView = rootView;
    this.squareCardBackground = squareCardBackground;
    this.squareCardSummary = squareCardSummary;
    this.squareCardTitle = squareCardTitle;
    this.squareCardTitleContainer = squareCardTitleContainer;
  }

  @Override
  @NonNull
  public SquareCardWidgetItemCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static SquareCardWidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SquareCardWidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    @LayoutRes int resId = R.layout.square_card_widget_item;
    // Passing false keeps the inflater from attaching, so addView below is the single place where
    // the root joins the parent.
    View root = inflater.inflate(resId, parent, false);
    // A null parent with attachToParent set to true would throw here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SquareCardWidgetItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.square_card_background;
      // Searches only beneath rootView's children; a view with this ID but a class other than
      // ShapeableImageView fails the implicit cast with ClassCastException.
      ShapeableImageView squareCardBackground = ViewBindings.findChildViewById(rootView, id);
      if (squareCardBackground == null) {
        break missingId;
      }

      id = R.id.square_card_summary;
      TextView squareCardSummary = ViewBindings.findChildViewById(rootView, id);
      if (squareCardSummary == null) {
        break missingId;
      }

      id = R.id.square_card_title;
      TextView squareCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (squareCardTitle == null) {
        break missingId;
      }

      id = R.id.square_card_title_container;
      LinearLayout squareCardTitleContainer = ViewBindings.findChildViewById(rootView, id);
      if (squareCardTitleContainer == null) {
        break missingId;
      }

      // rootView must really be a SquareCardWidgetItemCellImpl; the cast runs only after all four
      // lookups pass, so a missing child is reported before a wrong root type.
      return new SquareCardWidgetItemBinding((SquareCardWidgetItemCellImpl) rootView,
          squareCardBackground, squareCardSummary, squareCardTitle, squareCardTitleContainer);
    }
    // For example, a layout lacking only the title container reaches this point with id set to
    // that ID, and the message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
