/*
 * Binds the scrollable_widget layout, whose root ScrollableWidgetCellImpl is also the view exposed
 * as scrollableWidgetRecyclerView. inflate builds the tree, and bind only checks the root for null
 * before storing it in both fields. No child lookups take place, so the one failure modes are a
 * null root or a root of another type.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widget.ScrollableWidgetCellImpl;

public final class ScrollableWidgetBinding implements ViewBinding {
  @NonNull
  private final ScrollableWidgetCellImpl rootView;

  /**
   * Holds the same object as rootView, not a child found by id.
   */
  @NonNull
  public final ScrollableWidgetCellImpl scrollableWidgetRecyclerView;

  private ScrollableWidgetBinding(@NonNull ScrollableWidgetCellImpl rootView,
      @NonNull ScrollableWidgetCellImpl scrollableWidgetRecyclerView) {
    this.rootView = rootView;
    this.scrollableWidgetRecyclerView = scrollableWidgetRecyclerView;
  }

  @Override
  @NonNull
  public ScrollableWidgetCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollableWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScrollableWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the cell root itself reaches bind; parent must be
    // non-null only when attachToParent is true.
    View root = inflater.inflate(R.layout.scrollable_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollableWidgetBinding bind(@NonNull View rootView) {
    // Casting null would succeed silently, so this check is what makes a null root fail at bind
    // time.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }


    // The same cast root fills both fields; a root that is not a ScrollableWidgetCellImpl throws
    // ClassCastException.
    return new ScrollableWidgetBinding((ScrollableWidgetCellImpl) rootView,
        ((ScrollableWidgetCellImpl) rootView));
  }
}
