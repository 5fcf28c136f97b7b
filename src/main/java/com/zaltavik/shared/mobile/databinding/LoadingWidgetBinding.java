/*
 * Binds the loading_widget layout, rooted at LoadingWidgetCellImpl, to its single progress bar.
 * Either inflate overload builds the tree and calls bind. bind looks up the progress bar by id and
 * throws with that id's resource name if it is absent.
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
import com.zaltavik.shared.mobile.screen.cell.widget.LoadingWidgetCellImpl;

public final class LoadingWidgetBinding implements ViewBinding {
  @NonNull
  private final LoadingWidgetCellImpl rootView;

  @NonNull
  public final ProgressBar widgetTempLoadingIndicator;

  private LoadingWidgetBinding(@NonNull LoadingWidgetCellImpl rootView,
      @NonNull ProgressBar widgetTempLoadingIndicator) {
    this.rootView = rootView;
    this.widgetTempLoadingIndicator = widgetTempLoadingIndicator;
  }

  @Override
  @NonNull
  public LoadingWidgetCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the layout root itself is returned; a non-null parent is
    // required only when attachToParent is true.
    View root = inflater.inflate(R.layout.loading_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingWidgetBinding bind(@NonNull View rootView) {
    // With one required view there is no labeled block: the lookup, the check and the error are
    // inline.
    int id = R.id.widget_temp_loading_indicator;
    ProgressBar widgetTempLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
    if (widgetTempLoadingIndicator == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires the layout root to be a LoadingWidgetCellImpl; otherwise it throws
    // ClassCastException.
    return new LoadingWidgetBinding((LoadingWidgetCellImpl) rootView, widgetTempLoadingIndicator);
  }
}
