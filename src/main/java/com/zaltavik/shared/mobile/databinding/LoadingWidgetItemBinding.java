/*
 * Binds the loading_widget_item layout, rooted at LoadingWidgetItemCellImpl, to its one progress
 * bar. The inflate overloads create the tree and pass its root to bind. bind resolves the progress
 * bar by id, failing with the id's resource name when it is absent.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widgetItem.LoadingWidgetItemCellImpl;

public final class LoadingWidgetItemBinding implements ViewBinding {
  @NonNull
  private final LoadingWidgetItemCellImpl rootView;

  @NonNull
  public final ProgressBar widgetItemTempLoadingIndicator;

  private LoadingWidgetItemBinding(@NonNull LoadingWidgetItemCellImpl rootView,
      @NonNull ProgressBar widgetItemTempLoadingIndicator) {
    this.rootView = rootView;
    this.widgetItemTempLoadingIndicator = widgetItemTempLoadingIndicator;
  }

  @Override
  @NonNull
  public LoadingWidgetItemCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingWidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root stays unattached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingWidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root that bind expects; the parent is
    // joined afterwards only if requested.
    View root = inflater.inflate(R.layout.loading_widget_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingWidgetItemBinding bind(@NonNull View rootView) {
    // The single required view is checked inline, so no labeled block is needed to track which
    // lookup failed.
    int id = R.id.widget_item_temp_loading_indicator;
    ProgressBar widgetItemTempLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
    if (widgetItemTempLoadingIndicator == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires the root to be a LoadingWidgetItemCellImpl; any other type throws
    // ClassCastException.
    return new LoadingWidgetItemBinding((LoadingWidgetItemCellImpl) rootView,
        widgetItemTempLoadingIndicator);
  }
}
