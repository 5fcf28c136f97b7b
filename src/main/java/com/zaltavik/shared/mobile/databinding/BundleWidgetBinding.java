/*
 * Wraps the bundle_widget layout, whose root is a BundleWidgetCellImpl. The same view is exposed
 * both by getRoot and as bundleWidgetRecyclerView, so bind needs no id lookup. It only checks the
 * root for null and casts it.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widget.BundleWidgetCellImpl;

public final class BundleWidgetBinding implements ViewBinding {
  @NonNull
  private final BundleWidgetCellImpl rootView;

  /**
   * Refers to the same object as rootView.
   */
  @NonNull
  public final BundleWidgetCellImpl bundleWidgetRecyclerView;

  private BundleWidgetBinding(@NonNull BundleWidgetCellImpl rootView,
      @NonNull BundleWidgetCellImpl bundleWidgetRecyclerView) {
    this.rootView = rootView;
    this.bundleWidgetRecyclerView = bundleWidgetRecyclerView;
  }

  @Override
  @NonNull
  public BundleWidgetCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static BundleWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BundleWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the layout root even when a parent is given.
    View root = inflater.inflate(R.layout.bundle_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BundleWidgetBinding bind(@NonNull View rootView) {
    // No id lookup exists to report, so a null root fails with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view is itself the recycler view.
    BundleWidgetCellImpl bundleWidgetRecyclerView = (BundleWidgetCellImpl) rootView;

    // Throws a ClassCastException if the layout root is not a BundleWidgetCellImpl.
    return new BundleWidgetBinding((BundleWidgetCellImpl) rootView, bundleWidgetRecyclerView);
  }
}
