/*
 * Wraps the blank_widget layout, whose root is a BlankWidgetCellImpl with no child views bound.
 * bind therefore only checks the root for null and casts it, and getRoot returns it.
 */
package com.zaltavik.shared.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.screen.cell.widget.BlankWidgetCellImpl;

public final class BlankWidgetBinding implements ViewBinding {
  @NonNull
  private final BlankWidgetCellImpl rootView;

  private BlankWidgetBinding(@NonNull BlankWidgetCellImpl rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public BlankWidgetCellImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static BlankWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlankWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the view handed to bind is the layout root, not the parent.
    View root = inflater.inflate(R.layout.blank_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlankWidgetBinding bind(@NonNull View rootView) {
    // With no child lookup there is no id to name, so a null root is reported by its parameter
    // name instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws a ClassCastException if the layout root is not a BlankWidgetCellImpl.
    return new BlankWidgetBinding((BlankWidgetCellImpl) rootView);
  }
}
